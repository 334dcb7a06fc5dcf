/*
 * Writes formatted records to a file in the persistent directory and rotates it once its byte
 * count reaches a limit of 64 KB by default. Closed files queue as active logs, at most 3 with the
 * oldest first. At rotation with 3 queued, the oldest is moved to the cache directory as a
 * completed log (at most 40) if sending is enabled, or deleted otherwise. On construction,
 * existing .log files in both directories are reloaded in timestamp order and surplus old ones
 * deleted, then a new file is opened. MeteredStream counts the bytes.
 */
package games.my.mrgs.internal.logger;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.utils.MRGSFileManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.ErrorManager;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * Класс для записи логов в файл с ротацией. Ротация настроена на 3 активных файла и 40 завершенных
 * Этот класс использует {@link BufferedOutputStream} для записи логов.
 */
final class MRGSFilesHandler extends StreamHandler {
    /**
     * Ограничение на размер лога в байтах
     */
    private final int limit;
    /**
     * Файл активного лога
     */
    private File logFile;
    /**
     * Класс контроля количества записанных байтов в файл активного лога
     *
     * @see MeteredStream
     */
    private MeteredStream meter;
    /**
     * Путь к сохраненным логам
     */
    private final String persistentDir;
    /**
     * Путь к завершенным логам, которые ожидают отправки
     */
    private final String cacheDir;

    /**
     * Decides at rotation whether the oldest active log is moved for sending or deleted, and
     * whether getFirstCompletedLog may return an active log.
     */
    private boolean isSendingEnabled = false;

    /**
     * Closed logs still in the persistent directory, oldest at the head; the file being written is
     * never here, since logFile is added only after it is closed.
     */
    private final LinkedBlockingQueue<File> activeLogs = new LinkedBlockingQueue<>(3);
    /**
     * Logs moved to the cache directory and waiting to be sent, oldest at the head.
     */
    private final LinkedBlockingQueue<File> completedLogs = new LinkedBlockingQueue<>(40);

    /**
     * Конструктор по-умолчанию с лимитом на размер лога в 64кб
     *
     * @throws IOException   файл логов не удалось открыть
     * @throws SecurityException недостаточно прав для чтения/записи
     */
    public MRGSFilesHandler(String persistentDir, String cacheDir) throws IOException, SecurityException {
        this(persistentDir, cacheDir, 65536);
    }

    /**
     * Конструктор
     *
     * @throws IOException   файл логов не удалось открыть
     * @throws SecurityException недостаточно прав для чтения/записи
     */
    public MRGSFilesHandler(String toPersistentDir, String toCacheDir, int limit) throws IOException, SecurityException {
        // A limit of 0 passes this check and turns off rotation, because publish rotates only when
        // limit > 0.
        if (toPersistentDir.length() < 1 || limit < 0) {
            throw new IllegalArgumentException();
        }

        this.persistentDir = toPersistentDir;
        this.cacheDir = toCacheDir;
        this.limit = limit;

        // Restoring first keeps the file that startLogging creates out of the reloaded queues.
        restoreLogs();
        startLogging();
    }

    /**
     * Открытие лог-файла
     *
     * @param fout   файл для записи логов
     * @param append true - возможна дозапись в файл, false - нет
     * @throws IOException файл не удалось открыть
     */
    private void open(File fout, boolean append) throws IOException {
        // When appending, the count starts at the file's current size, so existing content counts
        // toward the limit.
        int len = 0;
        if (append) {
            len = (int) fout.length();
        }
        FileOutputStream fout2 = new FileOutputStream(fout.toString(), append);
        BufferedOutputStream bout = new BufferedOutputStream(fout2);
        // Every write passes through the meter, so meter.written tracks the bytes in the current
        // file.
        meter = new MeteredStream(bout, len);
        setOutputStream(meter);
    }

    private void restoreLogs() {
        File files = new File(persistentDir);
        if (files.exists() && files.isDirectory()) {
            // Only names ending in .log are considered; other files in the directory are left
            // alone.
            FilenameFilter filenameFilter = (dir, name) -> name.endsWith(".log");
            File[] activeLogs = files.listFiles(filenameFilter);

            // Sorted oldest first by numeric name, so walking from the end visits the newest files
            // first.
            sortLogs(activeLogs);
            if (activeLogs != null && activeLogs.length > 0) {
                List<File> list = new ArrayList(Math.min(activeLogs.length, 3));
                // Keeps the 3 newest in ascending order by inserting at index 0 while walking
                // backwards, and deletes the rest: from 1.log to 5.log, 3, 4 and 5 are kept and 1
                // and 2 deleted.
                for (long index = (long) (activeLogs.length - 1), i = 0; (long) index >= 0; --index, ++i) {
                    if (i < 3) {
                        list.add(0, activeLogs[(int) index]);
                    } else {
                        MRGSFileManager.deleteFileSilently(activeLogs[(int) index]);
                    }
                }

                this.activeLogs.addAll(list);
            }
        }

        File cachedFiles = new File(cacheDir);
        if (cachedFiles.exists() && cachedFiles.isDirectory()) {
            FilenameFilter cachedFilesFilter = (dir, name) -> name.endsWith(".log");
            File[] cachedLogs = cachedFiles.listFiles(cachedFilesFilter);

            sortLogs(cachedLogs);
            if (cachedLogs != null && cachedLogs.length > 0) {
                List<File> list = new ArrayList(Math.min(cachedLogs.length, 40));
                // Same trimming for completed logs, with a cap of 40.
                for (long index = (long) (cachedLogs.length - 1), i = 0; (long) index >= 0; --index, ++i) {
                    if (i < 40) {
                        list.add(0, cachedLogs[(int) index]);
                    } else {
                        MRGSFileManager.deleteFileSilently(cachedLogs[(int) index]);
                    }
                }

                this.completedLogs.addAll(list);
            }
        }
    }

    private void sortLogs(File[] logs) {
        if (logs != null && logs.length > 0) {
            // Compares the text before the first dot as a long, so 999.log sorts before 1000.log;
            // a name that fails to parse makes that comparison return 0.
            Arrays.sort(logs, (lhs, rhs) -> {
                try {
                    String[] leftSegments = lhs.getName().split("\\.");
                    String[] rightSegments = rhs.getName().split("\\.");
                    return Long.compare(Long.parseLong(leftSegments[0]), Long.parseLong(rightSegments[0]));
                } catch (Exception e) {
                    Log.e("MRGService", "Couldn't sort logs, cause " + e);
                    return 0;
                }
            });
        }
    }

    private void startLogging() throws IOException, SecurityException {
        logFile = createLogFile(persistentDir);
        // Appending matters only if a file with the same millisecond name already exists;
        // otherwise the count starts at 0.
        open(logFile, true);
    }

    private File createLogFile(String filePath) throws IOException {
        File folder = new File(filePath);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        // The creation time in milliseconds names the file, and sortLogs orders files by it.
        String timeTag = System.currentTimeMillis() + ".log";
        File newLogFile = new File(folder, timeTag);
        if (!newLogFile.exists()) {
            newLogFile.createNewFile();
        }

        return newLogFile;
    }

    /**
     * Смена лог-файла
     */
    synchronized void changeLogFile() {
        // With the level OFF, isLoggable rejects records while the stream is swapped; the old
        // level is restored at the end even if rotation fails.
        Level oldLevel = getLevel();
        setLevel(Level.OFF);
        // Closes the current stream so the file is complete before it is queued, moved or deleted.
        super.close();
        try {
            // Room is made first: with 3 active logs the oldest leaves the queue, so the add below
            // stays within the queue's capacity of 3.
            if (activeLogs.size() >= 3) {
                if (isSendingEnabled) {
                    // At 40 completed logs the oldest is deleted to make room.
                    if (completedLogs.size() >= 40) {
                        MRGSFileManager.deleteFileSilently(completedLogs.poll());
                    }

                    File toBeClosed = activeLogs.poll();
                    if (toBeClosed != null) {
                        File movedLog = MRGSFileManager.moveFile(toBeClosed, new File(cacheDir));
                        // If the move returns null, the file is tracked by neither queue.
                        if (movedLog != null) {
                            completedLogs.add(movedLog);
                        }
                    }
                } else {
                    MRGSFileManager.deleteFileSilently(activeLogs.poll());
                }
            }

            activeLogs.add(logFile);

            logFile = createLogFile(persistentDir);
            // The new file is opened without append, so its byte count starts at 0.
            open(logFile, false);
        } catch (Exception e) {
            // Failures go to the handler's ErrorManager instead of reaching the caller of publish.
            reportError(null, e, ErrorManager.OPEN_FAILURE);
        }

        setLevel(oldLevel);
    }

    public void setSendingEnabled(boolean isSendingEnabled) {
        this.isSendingEnabled = isSendingEnabled;
    }

    @Nullable
    public File getFirstCompletedLog() {
        // Completed logs are served oldest first; active logs are offered only when sending is
        // enabled and no completed log exists.
        if (!completedLogs.isEmpty()) {
            return completedLogs.peek();
        }

        if (isSendingEnabled && !activeLogs.isEmpty()) {
            return activeLogs.peek();
        }

        return null;
    }

    /**
     * Searches completed logs first, then active ones, and acts only on the first name match.
     */
    public boolean deleteLog(@NonNull String filename) {
        for (File activeLog : completedLogs) {
            if (activeLog.getName().equals(filename)) {
                // The non-short-circuit & removes the entry even when deletion fails; the result
                // is true only if both succeed.
                return MRGSFileManager.deleteFileSilently(activeLog) & completedLogs.remove(activeLog);
            }
        }

        // Active logs are matched by name in the same way.
        for (File activeLog : activeLogs) {
            if (activeLog.getName().equals(filename)) {
                return MRGSFileManager.deleteFileSilently(activeLog) & activeLogs.remove(activeLog);
            }
        }

        return false;
    }

    /**
     * Публикация лога
     *
     * @param record новое сообщение для записи в лог
     */
    @Override
    public synchronized void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        super.publish(record);
        // StreamHandler writes through a character writer that buffers, so meter.written only
        // counts a record's bytes after this flush.
        flush();
        int len = meter.written;
        // The limit is checked after writing, so a file can pass it: at 65500 bytes, a 100-byte
        // record brings it to 65600 and then triggers rotation.
        if (limit > 0 && len >= limit) {
            changeLogFile();
        }
    }

    /**
     * Класс {@link OutputStream} c контролем количества записанных байтов
     */
    private static class MeteredStream extends OutputStream {

        final private OutputStream out;
        /**
         * Starts at the length given by open and grows with every byte passed through any write
         * overload.
         */
        private int written;

        MeteredStream(OutputStream out, int written) {
            this.out = out;
            this.written = written;
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            written++;
        }

        @Override
        public void write(byte buff[]) throws IOException {
            out.write(buff);
            written += buff.length;
        }

        @Override
        public void write(byte buff[], int off, int len) throws IOException {
            out.write(buff, off, len);
            written += len;
        }

        @Override
        public void flush() throws IOException {
            out.flush();
        }

        @Override
        public void close() throws IOException {
            out.close();
        }
    }
}
