/*
 * Downloads the files of one advert campaign in an AsyncTask and reports a single result to a
 * delegate on the main thread. Each Job names a link, a target file and an expected MD5; the task
 * first checks the cached file with a HEAD request and downloads only when that check fails. The
 * first failed download ends the loop, and its LoadingStatus becomes the result. ZipLoadingTask
 * runs the same loop and then unpacks each .zip into its own folder. Hash and unzip failures are
 * also reported to AdvertisingMetrics.
 */
package games.my.mrgs.advertising.internal;

import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.api.NoSslTrustingFactory;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Holds no state and only groups the loader's types.
 */
public final class FileLoader {

    /**
     * The campaign id given to the task comes back in both callbacks, so one delegate can tell
     * several tasks apart.
     */
    public interface FileLoadingDelegate {
        void onContentLoaded(String campaignIdAsString);

        void onContentLoadingFailed(String campaignIdAsString, LoadingStatus loadingStatus);
    }

    public static class Job {
        final String link;
        final File data;
        final String hash;
        /**
         * When true, an existing file is kept without any request, and a downloaded file is
         * accepted without comparing hashes.
         */
        final boolean isCheckHasDisabled;

        /**
         * This constructor leaves hash checking on.
         */
        public Job(String urlLink, File filePath, String md5Hash) {
            this.link = urlLink;
            this.data = filePath;
            this.hash = md5Hash;
            this.isCheckHasDisabled = false;
        }

        public Job(String urlLink, File filePath, String md5Hash, boolean disableHashCheck) {
            this.link = urlLink;
            this.data = filePath;
            this.hash = md5Hash;
            this.isCheckHasDisabled = disableHashCheck;
        }
    }

    public enum LoadingStatus {
        OK,
        INCORRECT_PARAMS,
        STORAGE_ERROR,
        NO_CONNECTION,
        INVALID_REQUEST,
        SERVER_ERROR,
        BROKEN_FILE,
        INVALID_LINK
    }

    /**
     * AsyncTask runs doInBackground off the main thread and onPostExecute on it, and an instance
     * can be executed only once.
     */
    public static class LoadingTask extends AsyncTask<Void, Void, LoadingStatus> {
        private static final String TAG = "FileLoader$LoadingTask";
        protected final String _campaignId;
        /**
         * Protected so ZipLoadingTask can walk the same jobs after the downloads.
         */
        protected final List<Job> _data;

        private final FileLoadingDelegate _delegate;

        public LoadingTask(String campaignIdAsString, List<Job> data, FileLoadingDelegate delegate) {
            this._data = data;
            this._campaignId = campaignIdAsString;
            this._delegate = delegate;
        }

        @Override
        protected LoadingStatus doInBackground(Void... voids) {
            // With no jobs, the loop never runs and the delegate gets onContentLoaded.
            LoadingStatus status = LoadingStatus.OK;
            for (Job j : this._data) {
                // Any status other than OK from exists, even NO_CONNECTION from the HEAD request,
                // leads to a full download, whose status then decides.
                status = exists(j.link, j.data, j.hash, j.isCheckHasDisabled);
                if (status != LoadingStatus.OK) {
                    status = downloadFile(j.link, j.data, j.hash, j.isCheckHasDisabled);
                    if (status != LoadingStatus.OK) {
                        // The failed job's status is kept, and the later jobs aren't tried.
                        break;
                    }
                } else {
                    // file is already present, go on with the remaining jobs
                    continue;
                }
            }
            return status;
        }

        @NonNull
        private HttpURLConnection openConnection(String link) throws IOException {
            URL url;
            MRGServiceImpl api = (MRGServiceImpl) MRGService.getInstance();
            // Links that fail validateLink are treated as relative and appended to the MRGS host
            // from MRGServiceImpl.
            if (MRGSAdvertisingUtils.validateLink(link)) {
                url = new URL(link);
            } else {
                url = new URL(api.getHost().getMRGSHost() + link);
            }
            // Opening the connection doesn't contact the server; the first getResponseCode call
            // does.
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            NoSslTrustingFactory sslSocketFactory = NoSslTrustingFactory.provide();
            if (sslSocketFactory != null && conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
            }
            return conn;
        }


        private LoadingStatus exists(String link, File filePath, String hashResult, boolean isHashCheckDisabled) {
            try {
                // A missing file needs no request, and BROKEN_FILE sends the loop straight to a
                // download.
                if (!filePath.exists()) {
                    String message = "file is not exist for link: " + link + " at path " + filePath.getAbsolutePath();
                    MRGSLog.d(TAG + "#exists failed, cause: " + message);
                    return LoadingStatus.BROKEN_FILE;
                }

                if (isHashCheckDisabled) {
                    MRGSLog.d(TAG + "#exists - checking hashes is disabled. Consider that file is correct.");
                    return LoadingStatus.OK;
                }

                HttpURLConnection connection = openConnection(link);
                // HEAD returns only headers, so the ETag is read without fetching the body.
                connection.setRequestMethod("HEAD");
                MRGSLog.d(TAG + "#exists request hash by url: " + connection.getURL());
                if (connection.getResponseCode() == 200) {
                    // The local MD5 is compared with the ETag when that is a valid MD5, otherwise
                    // with the job's hash.
                    if (checkFileHash(filePath, hashResult,
                        extractHash(connection))) {
                        MRGSLog.d(TAG + "#exists skip downloading cause, file is already downloaded and hashes are equals.");
                        return LoadingStatus.OK;
                    } else {
                        // The mismatching file isn't removed here; the download that follows
                        // overwrites it.
                        AdvertisingMetrics.localHashCheckingError(_campaignId);
                        MRGSLog.d(TAG + "#exists failed, cause: file is broken, hashes are not equals.");
                        return LoadingStatus.BROKEN_FILE;
                    }
                } else {
                    String message = "http error - " + connection.getResponseMessage();
                    MRGSLog.d(TAG + "#exists failed, cause: " + message);
                    // Any answer other than 200 counts as a failure, yet the caller still tries a
                    // full download.
                    return LoadingStatus.INVALID_REQUEST;
                }
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                return LoadingStatus.STORAGE_ERROR;
            } catch (IOException ex2) {
                ex2.printStackTrace();
                return LoadingStatus.NO_CONNECTION;
            }
        }

        @NonNull
        protected LoadingStatus downloadFile(String link, File filePath, String hashResult, boolean isHashCheckDisabled) {
            try {
                MRGSLog.d(TAG + "#dowload - loading content from url: " + link + " at path " + filePath.getAbsolutePath());
                HttpURLConnection connection = openConnection(link);
                // A non-200 answer stops before anything is written, leaving any older file in
                // place.
                if (connection.getResponseCode() != 200) {
                    MRGSLog.d(TAG + " cannot download file cause: " + connection.getResponseMessage());
                    return LoadingStatus.INVALID_REQUEST;
                }
                String responceHashResult = null;
                // The ETag is read from the GET answer only when it will be compared.
                if (!isHashCheckDisabled)
                    responceHashResult = extractHash(connection);

                // Overwrites the target file. On a copy error, extractFile deletes the partial
                // file and rethrows, which ends in NO_CONNECTION.
                extractFile(connection, filePath);
                MRGSLog.d(TAG + " saved content from url: " + connection.getURL() + " at path " + filePath.getAbsolutePath());

                // A file that fails the check stays on disk, and a later exists call compares it
                // again before it is reused.
                if (isHashCheckDisabled || checkFileHash(filePath, hashResult, responceHashResult)) {
                    MRGSLog.d(TAG + "#dowload success: file has been downloaded successfully.");
                    return LoadingStatus.OK;
                } else {
                    String message = "hashes are not equals.";
                    AdvertisingMetrics.hashCheckingError(_campaignId);
                    MRGSLog.d(TAG + "#dowload failed, cause: " + message);
                    return LoadingStatus.BROKEN_FILE;
                }
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                return LoadingStatus.STORAGE_ERROR;
            } catch (IOException ex2) {
                ex2.printStackTrace();
                return LoadingStatus.NO_CONNECTION;
            }
        }

        @Nullable
        private String extractHash(@NonNull HttpURLConnection connection) {
            // getHeaderField returns null when the answer has no ETag.
            String hash = connection.getHeaderField("ETag");
            if (MRGSStringUtils.isEmpty(hash)) {
                MRGSLog.d(TAG + " cannot extract hash cause ETag is null");
                return null;
            } else {
                MRGSLog.d(TAG + " ETag: " + hash);

                int length = hash.length();
                int start = hash.startsWith("\"") ? 1 : 0;
                // A quoted ETag loses its two quote marks here; a weak W/ prefix is kept and then
                // fails isMd5Hash below.
                int end = hash.endsWith("\"") ? length - 1 : length;

                try {
                    hash = hash.substring(start, end);
                } catch (IndexOutOfBoundsException e) {
                    MRGSLog.d(TAG + " hash substring failed: " + hash);
                    return null;
                }

                // A non-MD5 ETag yields null, so checkFileHash falls back to the job's own hash.
                if (MRGS.isMd5Hash(hash)) {
                    MRGSLog.d(TAG + " hash from ETag: " + hash);
                    return hash;
                } else {
                    MRGSLog.d(TAG + " ETag is broken: " + hash);
                    return null;
                }
            }
        }

        private void extractFile(@NonNull HttpURLConnection connection, @NonNull File filePath) throws IOException {
            // Creates the cache folders first and ignores the result; a folder that can't be made
            // shows up as FileNotFoundException, and so as STORAGE_ERROR.
            filePath.getParentFile().mkdirs();

            InputStream in = connection.getInputStream();
            OutputStream out = new BufferedOutputStream(new FileOutputStream(filePath));

            try {
                MRGSStreamUtils.copy(in, out);

                // Flushing inside the try makes a failed buffered write reach the catch, which
                // deletes the file.
                out.flush();
            } catch (IOException e) {
                filePath.delete();
                out.close();
                throw e;
            }
            out.close();
            in.close();
        }

        private boolean checkFileHash(@NonNull File file,
                                      @NonNull String requiredHash,
                                      @Nullable String hashFromHead) {
            String fileHash = MRGS.md5File(file.getAbsolutePath());
            // A non-empty ETag hash takes precedence over the job's hash, and the "" that md5File
            // returns on a read error matches neither.
            return fileHash.equals(MRGSStringUtils.isNotEmpty(hashFromHead) ? hashFromHead : requiredHash);
        }

        @Override
        protected void onPostExecute(LoadingStatus result) {
            // Without a delegate, the result is dropped.
            if (this._delegate != null) {
                if (result == LoadingStatus.OK) {
                    this._delegate.onContentLoaded(this._campaignId);
                } else {
                    this._delegate.onContentLoadingFailed(this._campaignId, result);
                }
            }
        }
    }

    public static class ZipLoadingTask extends LoadingTask {
        public ZipLoadingTask(String campaignIdAsString, List<Job> data, FileLoadingDelegate delegate) {
            super(campaignIdAsString, data, delegate);
        }

        @Override
        protected LoadingStatus doInBackground(Void... voids) {
            // All downloads and checks finish before any unzipping, and a failure there is
            // returned unchanged.
            LoadingStatus loadingStatus = super.doInBackground(voids);
            if (loadingStatus != LoadingStatus.OK) {
                return loadingStatus;
            }
            boolean unzipSucceed = true;
            for (Job d : this._data) {
                if (d.data.getName().endsWith(".zip")) {
                    // &= still tries every archive after one fails, and the result is false if any
                    // of them failed.
                    unzipSucceed &= ZipExtractor.unpackZip(d.data.getParentFile().getAbsolutePath(), d.data);
                }
            }
            if (unzipSucceed) {
                return LoadingStatus.OK;
            }
            // One metric is sent per task, however many archives failed.
            AdvertisingMetrics.zipExtractError(this._campaignId);
            return LoadingStatus.BROKEN_FILE;
        }
    }
}
