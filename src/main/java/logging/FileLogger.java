/*
 * Writes timestamped log lines into a series of files in one directory of a storage area, starting
 * a new file once the current one reaches 50 KiB and keeping only the last four files. openLogFile
 * must run before log, because it assigns the shared stream that log writes to. log formats each
 * line on the calling thread and hands the write to the MainThread.low executor. exportLogs joins
 * every file into one shareable file and then reopens the stream through resumeLog. The static
 * stream and byte count are shared state, guarded by the class lock in log and exportLogs.
 */
package logging;

import android.content.Context;

import app.task.MainThread;
import storage.StorageArea;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class FileLogger {

    /**
     * Size of the current file, seeded from the existing file in openLogFile and reset to 0 on
     * rollover.
     */
    public static int bytesWritten = 0;
    public static StorageArea fileStore=StorageArea.cache;
    /**
     * SimpleDateFormat is not thread-safe; it is used only inside the class lock in log.
     */
    public static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy MMM dd HH:mm:ss.SSS",Locale.getDefault());
    /**
     * Null until openLogFile or resumeLog assigns it.
     */
    public static OutputStream currentStream;

    /**
     * A non-null remainder is written to the last listed file, and an empty listing throws there;
     * null opens a new file, named by the current time. Both run on the calling thread, so the
     * stream is open again when it returns.
     */
    public static void resumeLog(final byte[] remainder){
        if (remainder!=null) {
            try {
                final File[] files = fileStore.list("_______");
                // The last entry of the listing is taken as the file to continue.
                final File lastFile = files[files.length - 1];
                currentStream = fileStore.openWrite("_______/"+lastFile.getName());
                currentStream.write(remainder);
            }
            catch (Exception e){
                throw new RuntimeException(e);
            }
        }
        else{
            try{
                // A new file is named by milliseconds since the epoch.
                currentStream = fileStore.openWrite("_______/" + System.currentTimeMillis());
            }
            catch (IOException | GeneralSecurityException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void openLogFile(){
        try {
            final File[] files = fileStore.list("_______");
            String filename;
            // A last file of 30000 bytes is reused, so rollover comes after 21200 more bytes
            // (51200 - 30000); one of 51200 bytes or more starts a new file.
            if (files.length > 0 && (files[files.length - 1].length() < 50 * 1024)) {
                filename = files[files.length - 1].getName();
                // The cast cannot overflow here, because this branch only runs when the length is
                // below 51200.
                bytesWritten = (int) files[files.length - 1].length();
            } else {
                filename = "" + System.currentTimeMillis();
            }
            currentStream = fileStore.openAppend("_______/" + filename);
            // These lines are queued through the executor like any other log call.
            log("FileLogger", "--------------------");
            log("FileLogger", "init logging");
        }
        catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Holds the class lock from closing the stream until it is open again, so no log write finds
     * it closed.
     */
    public static synchronized File exportLogs(Context context){
        // Each export overwrites the same file.
        final File sharedFile = new File(context.getCacheDir() + "/shared_files", "exampleLogs.txt");
        sharedFile.getParentFile().mkdirs();
        try(OutputStream outputStream = new FileOutputStream(sharedFile)) {
            // The stream stays closed while the files are read; resumeLog reopens it after the
            // loop.
            currentStream.close();
            final File[] files = fileStore.list("_______");
            byte [] backup = null;
            // Reads that hit the class lock cannot interleave with log writes.
            for (File f : files) {
                try {
                    backup = StorageArea.cache.read("_______/" + f.getName());
                    try {
                        outputStream.write(backup);
                        // On success, skip the error line below.
                        continue;
                    }
                    catch (Exception ignored){}
                }
                catch (Exception e) {
                    // Null here makes resumeLog start a new file if this was the last file.
                    backup = null;
                }
                // Reached when either the read or the write failed, with no newline added.
                outputStream.write(("could not get logs from file "+f.getName()).getBytes());
            }
            // backup holds the last file's bytes, or null if that read failed or no files were
            // listed, which chooses the branch in resumeLog.
            resumeLog(backup);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        return sharedFile;
    }

    public static void log(String tag, String string) {
        // Built on the caller's thread, so the name is the caller's and not the executor's.
        final String s = Thread.currentThread().getName() + ": " + tag + ", " + string;
        if (MainThread.class.getSimpleName().equals(tag)) {
            return;
        }

        // Captured now, so the timestamp is the call time rather than the time the queued task
        // runs.
        final long time= System.currentTimeMillis();
        MainThread.low.execute(()->{
            synchronized (FileLogger.class) {
                try {
                    final byte [] bytes = (timestampFormat.format(time) + ":\t" + s + "\n").getBytes();
                    currentStream.write(bytes);
                    // Counts encoded bytes, not characters.
                    bytesWritten+=bytes.length;
                    // Start a new file after 50 KiB and delete all but the last four files
                    if (bytesWritten >= 50 * 1024) {
                        currentStream.close();
                        currentStream = fileStore.openAppend("_______/" + System.currentTimeMillis());
                        bytesWritten = 0;
                        final File[] files = fileStore.list("_______");
                        // With six files listed, i runs over 0 and 1, so the first two listed
                        // files are deleted.
                        if (files.length > 4) {
                            for (int i = 0; i < files.length - 4; i++) {
                                files[i].delete();
                            }
                        }
                    }
                }
                catch (Exception e){
                    // This is thrown on the executor thread, not to the caller of log.
                    throw new RuntimeException(e);
                }
            }
        });
    }

}
