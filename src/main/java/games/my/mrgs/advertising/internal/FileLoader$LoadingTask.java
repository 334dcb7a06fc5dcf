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

public class FileLoader$LoadingTask extends AsyncTask<Void, Void, FileLoader$LoadingStatus> {
    private static final String TAG = "FileLoader$LoadingTask";
    protected final String _campaignId;
    protected final List<FileLoader$Job> _data;

    private final FileLoader$FileLoadingDelegate _delegate;

    public FileLoader$LoadingTask(String campaignIdAsString, List<FileLoader$Job> data, FileLoader$FileLoadingDelegate delegate) {
        this._data = data;
        this._campaignId = campaignIdAsString;
        this._delegate = delegate;
    }

    @Override
    protected FileLoader$LoadingStatus doInBackground(Void... voids) {
        FileLoader$LoadingStatus status = FileLoader$LoadingStatus.OK;
        for (FileLoader$Job j : this._data) {
            status = exists(j.link, j.data, j.hash, j.isCheckHasDisabled);
            if (status != FileLoader$LoadingStatus.OK) {
                status = downloadFile(j.link, j.data, j.hash, j.isCheckHasDisabled);
                if (status != FileLoader$LoadingStatus.OK) {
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
        if (MRGSAdvertisingUtils.validateLink(link)) {
            url = new URL(link);
        } else {
            url = new URL(api.getHost().getMRGSHost() + link);
        }
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        NoSslTrustingFactory sslSocketFactory = NoSslTrustingFactory.provide();
        if (sslSocketFactory != null && conn instanceof HttpsURLConnection) {
            ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
        }
        return conn;
    }


    private FileLoader$LoadingStatus exists(String link, File filePath, String hashResult, boolean isHashCheckDisabled) {
        try {
            if (!filePath.exists()) {
                String message = "file is not exist for link: " + link + " at path " + filePath.getAbsolutePath();
                MRGSLog.d(TAG + "#exists failed, cause: " + message);
                return FileLoader$LoadingStatus.BROKEN_FILE;
            }

            if (isHashCheckDisabled) {
                MRGSLog.d(TAG + "#exists - checking hashes is disabled. Consider that file is correct.");
                return FileLoader$LoadingStatus.OK;
            }

            HttpURLConnection connection = openConnection(link);
            connection.setRequestMethod("HEAD");
            MRGSLog.d(TAG + "#exists request hash by url: " + connection.getURL());
            if (connection.getResponseCode() == 200) {
                if (checkFileHash(filePath, hashResult,
                    extractHash(connection))) {
                    MRGSLog.d(TAG + "#exists skip downloading cause, file is already downloaded and hashes are equals.");
                    return FileLoader$LoadingStatus.OK;
                } else {
                    AdvertisingMetrics.localHashCheckingError(_campaignId);
                    MRGSLog.d(TAG + "#exists failed, cause: file is broken, hashes are not equals.");
                    return FileLoader$LoadingStatus.BROKEN_FILE;
                }
            } else {
                String message = "http error - " + connection.getResponseMessage();
                MRGSLog.d(TAG + "#exists failed, cause: " + message);
                return FileLoader$LoadingStatus.INVALID_REQUEST;
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            return FileLoader$LoadingStatus.STORAGE_ERROR;
        } catch (IOException ex2) {
            ex2.printStackTrace();
            return FileLoader$LoadingStatus.NO_CONNECTION;
        }
    }

    @NonNull
    protected FileLoader$LoadingStatus downloadFile(String link, File filePath, String hashResult, boolean isHashCheckDisabled) {
        try {
            MRGSLog.d(TAG + "#dowload - loading content from url: " + link + " at path " + filePath.getAbsolutePath());
            HttpURLConnection connection = openConnection(link);
            if (connection.getResponseCode() != 200) {
                MRGSLog.d(TAG + " cannot download file cause: " + connection.getResponseMessage());
                return FileLoader$LoadingStatus.INVALID_REQUEST;
            }
            String responceHashResult = null;
            if (!isHashCheckDisabled)
                responceHashResult = extractHash(connection);

            extractFile(connection, filePath);
            MRGSLog.d(TAG + " saved content from url: " + connection.getURL() + " at path " + filePath.getAbsolutePath());

            if (isHashCheckDisabled || checkFileHash(filePath, hashResult, responceHashResult)) {
                MRGSLog.d(TAG + "#dowload success: file has been downloaded successfully.");
                return FileLoader$LoadingStatus.OK;
            } else {
                String message = "hashes are not equals.";
                AdvertisingMetrics.hashCheckingError(_campaignId);
                MRGSLog.d(TAG + "#dowload failed, cause: " + message);
                return FileLoader$LoadingStatus.BROKEN_FILE;
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            return FileLoader$LoadingStatus.STORAGE_ERROR;
        } catch (IOException ex2) {
            ex2.printStackTrace();
            return FileLoader$LoadingStatus.NO_CONNECTION;
        }
    }

    @Nullable
    private String extractHash(@NonNull HttpURLConnection connection) {
        String hash = connection.getHeaderField("ETag");
        if (MRGSStringUtils.isEmpty(hash)) {
            MRGSLog.d(TAG + " cannot extract hash cause ETag is null");
            return null;
        } else {
            MRGSLog.d(TAG + " ETag: " + hash);

            int length = hash.length();
            int start = hash.startsWith("\"") ? 1 : 0;
            int end = hash.endsWith("\"") ? length - 1 : length;

            try {
                hash = hash.substring(start, end);
            } catch (IndexOutOfBoundsException e) {
                MRGSLog.d(TAG + " hash substring failed: " + hash);
                return null;
            }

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
        filePath.getParentFile().mkdirs();

        OutputStream out = new BufferedOutputStream(new FileOutputStream(filePath));
        InputStream in = connection.getInputStream();

        MRGSStreamUtils.copy(in, out);

        out.flush();
        out.close();
        in.close();
    }

    private boolean checkFileHash(@NonNull File file,
                                  @NonNull String requiredHash,
                                  @Nullable String hashFromHead) {
        String fileHash = MRGS.md5File(file.getAbsolutePath());
        return fileHash.equals(MRGSStringUtils.isNotEmpty(hashFromHead) ? hashFromHead : requiredHash);
    }

    @Override
    protected void onPostExecute(FileLoader$LoadingStatus result) {
        if (this._delegate != null) {
            if (result == FileLoader$LoadingStatus.OK) {
                this._delegate.onContentLoaded(this._campaignId);
            } else {
                this._delegate.onContentLoadingFailed(this._campaignId, result);
            }
        }
    }
}
