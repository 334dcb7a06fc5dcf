/*
 * Saves the current user's avatar as a PNG file and reports the file's absolute path or an error
 * through BitmapStorageCallback. It chains three asynchronous steps: getCurrentUser, then
 * getUserAvatar at the requested size, then a background write. An error at any step goes straight
 * to the callback and ends the chain.
 */
package games.my.mrgs.authentication.internal;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class BitmapStorage {

	public void saveAvatarToFile(@NonNull final MRGSAuthentication authentication, final int width, final int height, @NonNull final BitmapStorageCallback callback) {
		authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {
			@Override
			public void onSuccess(@NonNull MRGSUser user) {
				// Passes the user that was just resolved to the private overload, which requests
				// that user's avatar at the same width and height.
				saveAvatarToFile(authentication, user, width, height, callback);
			}

			@Override
			public void onError(@NonNull MRGSError error) {
				callback.onError(error);
			}
		});
	}

	private void saveAvatarToFile(MRGSAuthentication authentication, MRGSUser user, int width, int height, BitmapStorageCallback callback) {
		authentication.getUserAvatar(user, width, height, new MRGSAvatarCallback() {
			@Override
			public void onSuccess(@NonNull Bitmap bitmap) {
				saveBitmapToFileAsync(bitmap, callback);
			}

			@Override
			public void onError(@NonNull MRGSError error) {
				callback.onError(error);
			}
		});
	}

	private void saveBitmapToFileAsync(final Bitmap bitmap, final BitmapStorageCallback callback) {
		ThreadUtils.invokeInBackground(() -> {
			// Every save writes to the same avatar.png, so each call replaces the file left by the
			// previous one.
			File authDir = new File(MRGSFileManager.getAuthPath());
			final File avatar = new File(authDir, "avatar.png");

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The callback fires on the background thread used by ThreadUtils, not on the caller's
			// thread.
			try {
				// 0 is a reference to PNG quality parameter (ignored).
				bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
				byte[] bytes = stream.toByteArray();

				FileOutputStream oStream = new FileOutputStream(avatar);
				oStream.write(bytes);
				oStream.flush();
				oStream.close();
				callback.onSuccess(avatar.getAbsolutePath());
			} catch (IOException e) {
				String message = e.getMessage();
				// A null or empty exception message is reported as "Unknown error.".
				callback.onError(AuthErrors.apiError(MRGSStringUtils.isEmpty(message) ? "Unknown error." : message));
			}
		});
	}

	/**
	 * onSuccess receives the absolute path of the written PNG file.
	 */
	public interface BitmapStorageCallback {
		void onSuccess(String s);

		void onError(MRGSError error);
	}
}
