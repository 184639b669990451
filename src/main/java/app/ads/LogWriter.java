/*
 * Appends timestamped lines to logs.txt in the app's external cache folder from a dedicated
 * background thread. init creates the shared instance, which must then be started, because run
 * creates the Looper, the Handler that sendMessage relies on, and the file stream; until then
 * handler is null. Lines queued by sendMessage are handled in order on that thread by
 * dispatchMessage and writeLine, so file writes stay off the caller's thread.
 */
package app.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class LogWriter extends Thread {
    private static final String TAG = LogWriter.class.getSimpleName();

    private static LogWriter instance;
    private Handler handler;
    private Context context;
    private FileOutputStream logStream;

    enum MessageType {
        SendMessage,
    }

    public LogWriter(Context context) {
        this.context = context;
    }

    /**
     * A null or empty line gets no timestamp and is written as a bare line, and null becomes the
     * text "null"; other lines are prefixed with date, time and four spaces.
     */
    private void writeLine(String s) {
        try {
            if (!TextUtils.isEmpty(s)) {
                Calendar calendar = Calendar.getInstance();
                // SimpleDateFormat is not thread-safe; building one per line keeps it local to
                // this call.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.ENGLISH);

                s = sdf.format(calendar.getTime()) + "    " + s;
            }

            logStream.write((s + "\n").getBytes());
            logStream.flush();
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }

    public static LogWriter getInstance() {
        return instance;
    }

    /**
     * Queues one line for the writer thread, which stamps it with the time and appends it to the
     * log file.
     */
    public void sendMessage(String s) {
        handler.obtainMessage(MessageType.SendMessage.ordinal(), s).sendToTarget();
    }

    private void dispatchMessage(Message message) {
        // Nothing is written when the log file could not be opened.
        if(message.what == MessageType.SendMessage.ordinal() && logStream != null) {
            writeLine((String)message.obj);
        }
    }

    public static void init(Context context) {
        instance = new LogWriter(context);
    }

    private void openLogFile() {
        try {
            String fileName = context.getExternalCacheDir() + "/logs.txt";
            File logFile = new File(fileName);

            // start a new file once the log grows past 1 MB
            boolean append = (logFile.length() <= 1024 * 1024);

            logStream = new FileOutputStream(fileName, append);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        Looper.prepare();

        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message message) {
                LogWriter.this.dispatchMessage(message);
            }
        };

        // Opened before Looper.loop, so every message the loop handles finds the stream either
        // ready or null when opening failed.
        openLogFile();

        Looper.loop();
    }
}
