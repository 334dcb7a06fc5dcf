/*
 * Writes log messages to rotating files through java.util.logging. log() builds a record on the
 * caller's thread with its time and thread. It hands the record to a single background thread,
 * which passes it to a logger whose only handler is an MRGSFilesHandler. That handler writes into
 * a persistent app directory and moves finished files to the cache directory when sending is
 * enabled. getFirstCompletedLog and deleteLogFile let a sender take those files and remove them
 * afterwards.
 */
package games.my.mrgs.internal.logger;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.utils.MRGSFileManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Класс сохраняет сообщения в файл
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MRGSFileLogger implements MRGSLogger {

    /**
     * Level ALL lets every record through to the handler, which applies its own level.
     */
    private final Logger logger = Logger.getLogger("MRGSLogger");
    /**
     * A single thread writes every record, so file contents keep the order of log() calls.
     */
    private final Executor worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "MRGSFileLoggerThread");
        }
    });
    @NonNull
    private final MRGSFilesHandler fileHandler;

    public MRGSFileLogger(@NonNull Context context) throws Exception {
        logger.setLevel(Level.ALL);

        // Build the log directory paths
        String persistentPath = MRGSFileManager.getWritableAppPath(context) + "mrgservice/logs/";
        // Completed logs live under the cache directory; the handler moves finished files there
        // from the persistent path.
        String cachePath = context.getCacheDir() + File.separator + "mrgservice/logs/";

        fileHandler = new MRGSFilesHandler(persistentPath, cachePath);
        fileHandler.setFormatter(new MRGSLogBufferFormatter());
        logger.addHandler(fileHandler);
        // Keeps records away from parent handlers so they are written only to the files.
        logger.setUseParentHandlers(false);
    }

    /**
     * Returns null instead of throwing when the directories or the first log file cannot be set
     * up; callers must check for null.
     */
    @Nullable
    public static MRGSLogger newInstance(@NonNull Context context) {
        try {
            return new MRGSFileLogger(context);
        } catch (Exception e) {
            Log.e("MRGService", "Couldn't create a logger.", e);
        }
        return null;
    }

    @Override
    public void setSendingEnabled(boolean isSendingEnabled) {
        fileHandler.setSendingEnabled(isSendingEnabled);
    }


    @Override
    @Nullable
    public File getFirstCompletedLog() {
        return fileHandler.getFirstCompletedLog();
    }

    @Override
    public boolean deleteLogFile(@NonNull String fileName) {
        return fileHandler.deleteLog(fileName);
    }

    @Override
    public void log(final String message) {
        try {
            // The record is built on the caller's thread, so its timestamp and thread info
            // describe the call rather than the worker.
            final LogRecord record = new MRGSLogRecord(Level.INFO, message);
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    logger.log(record);
                }
            });
        } catch (Exception e) {
            // Also catches a rejected submission to the worker, in which case the message goes to
            // logcat instead of the file.
            Log.e("MRGService", "Couldn't log message: " + message, e);
        }
    }

    /**
     * Класс форматирования сообщений
     */
    private static class MRGSLogBufferFormatter extends Formatter {

        /**
         * Used only inside the handler's synchronized publish, so one record is formatted at a
         * time.
         */
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

        MRGSLogBufferFormatter() {
        }

        @Override
        public String format(LogRecord record) {
            Date date = new Date(record.getMillis());
            // Each line is the timestamp, a space, the thread as name(id), a colon and the
            // message, ending in a newline, e.g. "<timestamp> main(2): started".
            return new StringBuffer(1000)
                    .append(dateFormat.format(date))
                    .append(" ")
                    .append(currentThreadInfo(record))
                    .append(": ")
                    .append(record.getMessage())
                    .append("\n")
                    .toString();
        }

        private String currentThreadInfo(LogRecord record) {
            long threadId;
            String threadName;
            // MRGSLogRecord carries the thread that called log(); other records fall back to the
            // current thread, which here would be the worker.
            if (record instanceof MRGSLogRecord) {
                MRGSLogRecord mrgsRecord = (MRGSLogRecord) record;
                threadId = mrgsRecord.threadId;
                threadName = mrgsRecord.threadName;
            } else {
                Thread currentThread = Thread.currentThread();
                threadId = currentThread.getId();
                threadName = currentThread.getName();
            }
            return new StringBuffer(threadName).append("(").append(threadId).append(")").toString();
        }
    }

    /**
     * Класс записи сообщений {@link LogRecord} c информацией о текущем потоке
     */
    private static class MRGSLogRecord extends LogRecord {

        /**
         * Captured in the constructor, so they name the thread that created the record.
         */
        final long threadId;
        final String threadName;

        public MRGSLogRecord(Level level, String msg) {
            super(level, msg);
            Thread currentThread = Thread.currentThread();
            this.threadId = currentThread.getId();
            this.threadName = currentThread.getName();
        }

    }
}
