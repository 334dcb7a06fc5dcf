/*
 * Downloads the showcase title image into a fixed cache file on a single background thread and
 * decodes it from that file on request. loadTitleImageFile builds the request URL from the app id,
 * a language code and the title image width, and passes the current file's MD5 to the loader; the
 * callback only logs the outcome. getTitleImage reads whatever is on disk, so it returns null
 * until a download has written a decodable file.
 */
package games.my.mrgs.showcase.internal.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.showcase.internal.utils.AdsUtils;
import games.my.mrgs.utils.MRGSFileManager;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import kotlin.Unit;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class TitleManager {

    private final String titleUrl;
    private final Executor executor;

    public TitleManager(@NonNull String titleUrl) {
        this.titleUrl = titleUrl;
        this.executor = Executors.newSingleThreadExecutor();
    }

    @Nullable
    public Bitmap getTitleImage() {
        return BitmapFactory.decodeFile(getTitleFile().getAbsolutePath());
    }

    public void loadTitleImageFile() {
        // For example, a device language of "ru" gives locale=ru, and any other language gives
        // locale=en.
        String title = titleUrl + "?appId=" + MRGSApplication.getInstance().getAppId() + "&locale=" + getLanguage() + "&size=" + AdsUtils.getTitleImageWidth();
        MRGSLog.d("Title Load by url: " + title);

        // The single-thread executor runs repeated calls one after another.
        FileLoader.loadFile("0", new FileLoader.Job(title, getTitleFile(), getTitleHash()), titleFileLoadingDelegate).executeOnExecutor(executor, new Unit[0]);
    }

    private final FileLoader.OnLoadingCallback titleFileLoadingDelegate = new FileLoader.OnLoadingCallback() {
        @Override
        public void onContentLoaded(@NonNull String id) {
            MRGSLog.d("Showcase title image file loading successful");
        }
        @Override
        public void onContentLoadingFailed(@NonNull String id, @NonNull FileLoader.LoadingStatus status) {
            MRGSLog.d("Showcase title image file loading failed with status: " + status);
        }
        @Override
        public void onContentLoadingCanceled(@NonNull String id) {
            MRGSLog.d("Showcase title image file loading canceled");
        }
    };

    private File getTitleFile() {
        // mkdirs runs on every call, so the directory exists before the loader writes to it or a
        // decode reads from it.
        File dir = new File(AdsUtils.getCacheDir(MRGService.getAppContext()), "0");
        dir.mkdirs();
        return new File(dir, "logo_title");
    }

    /**
     * An empty string stands for no existing file; otherwise the hash of the file on disk is
     * passed along with the job.
     */
    private String getTitleHash() {
        File file = getTitleFile();
        if (!MRGSFileManager.existFile(file.getAbsolutePath())) {
            return "";
        }
        return MRGS.md5File(file.getAbsolutePath());
    }

    /**
     * Any language other than "ru" maps to "en".
     */
    private String getLanguage() {
        return MRGSDevice.getInstance().getLanguage().equals("ru")
            ? MRGSDevice.getInstance().getLanguage()
            : "en";
    }
}
