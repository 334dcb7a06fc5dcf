package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.logger.MRGSLogger;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSJson;

import java.io.File;
import java.io.IOException;

/**
 * The sender, that sends requests with completed log files.
 *
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MRGSLogSender {

    /**
     * Set while a queued log request awaits its answer, so the same file is not queued again.
     */
    private boolean isWaitingResult = false;

    @Nullable
    private final MRGSLogger logger;

    public MRGSLogSender(@Nullable MRGSLogger logger) {
        this.logger = logger;
    }

    /***
     * Tries to send the oldest completed log file to the server.
     */
    public synchronized void sendIfReady() {
        // With no logger, sending and response handling both do nothing.
        if (logger == null || isWaitingResult) {
            return;
        }

        // Only one file is queued per call, and none while its answer is awaited.
        final File logFile = logger.getFirstCompletedLog();
        if (logFile == null) {
            return;
        }

        try {
            MRGSMap request = MRGSLogRequest.createRequest(logFile.getName(), MRGSFileManager.fileToString(logFile));
            MRGSTransferManager.addToSendingBuffer(request);
            isWaitingResult = true;
        } catch (IOException e) {
           // A failed read leaves the file in place, so it is retried on the next call.
           e.printStackTrace();
        }
    }

    public void onRequestSuccess(final String response, final MRGSMap request) {
        if (logger == null) {
            return;
        }

        // Only a response whose action is "LogToServer" is handled. Other responses leave the file
        // untouched.
        final MRGSMap info = MRGSJson.mapWithString(response);
        if (info != null && info.valueForKey("action") != null) {
            if ("LogToServer".equals(info.valueForKey("action").toString())) {
                boolean isLogDeleted = false;
                // The file name comes from the request's sending parameters, set in createRequest
                // under "log_name".
                final Object logName = request.getFromPath("SENDING_PARAMS", "log_name");
                if (logName instanceof String) {
                    isLogDeleted = logger.deleteLogFile(logName.toString());
                }
                if (isLogDeleted) {
                    isWaitingResult = false;
                }
            }
        }
    }

    static class MRGSLogRequest extends MRGSRequest {

        private MRGSLogRequest() {
            super();
            mGet.put("action", "LogToServer");
        }

        /**
         * Creates <code>MRGSMap<code/> that contains all necessary data and fields for correct processing by the logs server.
         * @param logName The system name of log file.
         * @param logData The string representation of log data.
         * @return Prepared <code>MRGSMap<code/> with POST fields data and special sending parameters that can be processed by {@link MRGSTransferManager}.
         */
        public static MRGSMap createRequest(@NonNull final String logName, @NonNull final String logData) {
            MRGSRequest request = new MRGSLogRequest();
            request.mPost.put("log", logData);
            // NOT_STORE and log_name are read by MRGSTransferManager and by onRequestSuccess.
            // Renaming either key breaks file deletion after success.
            request.mSendingParams.put("NOT_STORE", Boolean.TRUE);
            request.mSendingParams.put("log_name", logName);
            return request.build();
        }
    }
}
