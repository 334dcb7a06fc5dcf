package games.my.mrgs.authentication.internal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;

import com.safedk.android.utils.Logger;

import games.my.mrgs.MRGSLog;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class CustomTab {

	@NonNull
	private final Uri uri;
	private final String browserPackage;

	public CustomTab(@NonNull String url, @NonNull String browserPackage) {
		this.uri = Uri.parse(url);
		this.browserPackage = browserPackage;
	}

	/**
	 * Returns false only when no activity can handle the intent; the caller must then fall back on
	 * its own.
	 */
	public boolean openCustomTabForResult(@NonNull Activity activity, int requestCode) {
		final CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
		// Get its underlying Intent.
		Intent intent = customTabsIntent.intent;

		// Change the data.
		intent.setData(uri);

		// Verify that the selected package is not the system choice sentinel string.
		if (!browserPackage.equals("games.my.mrgs.BROWSER_SYSTEM_CHOICE")) {
			// Set the CustomTabs package to the one designated by the user.
			intent.setPackage(browserPackage);
		}

		try {
			startActivityForResultLogged(activity, intent, requestCode, customTabsIntent.startAnimationBundle);
			return true;
		} catch (ActivityNotFoundException e) {
			MRGSLog.error("MRGSAuthentication#openCustomTabForResult failed: " + e.getMessage(), e);
			return false;
		}
	}

	// Logs the call and skips it when there is no intent.
	public static void startActivityForResultLogged(Activity activity, Intent intent, int requestCode, Bundle options) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/core/app/ActivityCompat;->startActivityForResult(Landroid/app/Activity;Landroid/content/Intent;ILandroid/os/Bundle;)V");
		if (intent == null) {
			return;
		}
		ActivityCompat.startActivityForResult(activity, intent, requestCode, options);
	}
}
