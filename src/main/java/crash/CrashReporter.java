/*
 * Saves an uncaught exception's stack trace to crash-report.txt in the app's files directory, so a
 * later launch can tell a crash happened and share the report. The file's existence is the crash
 * flag, which setCrashed and sendReport create or delete. install replaces the static reporter on
 * every call but chains the default handler only once.
 */
package crash;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Records an uncaught exception for the next launch, which may then send the report on.
 */
public class CrashReporter {

    /**
     * The installed handler reads this when a crash occurs, so it writes through the reporter of
     * the latest install.
     */
    public static CrashReporter reporter;

    private static boolean handlerInstalled;

    private final Context context;

    private CrashReporter(Context context) {
        this.context = context;
    }

    /** Makes the app's reporter; the first call also catches uncaught exceptions for it. */
    public static synchronized void install(Context context) {
        reporter = new CrashReporter(context);
        if (!handlerInstalled) {
            handlerInstalled = true;
            // The earlier handler is kept and runs after the report is written, so the usual crash
            // handling still happens.
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                reporter.write(Log.getStackTraceString(error));
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            });
        }
    }

    public boolean hasCrashed() {
        return reportFile().exists();
    }

    public void setCrashed(boolean crashed) {
        if (!crashed) {
            reportFile().delete();
        } else if (!hasCrashed()) {
            write("");
        }
    }

    /** Hands the saved report on to an app that sends text, and clears it. */
    public void sendReport() {
        String report;
        try {
            report = new String(Files.readAllBytes(reportFile().toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing or unreadable report is sent as empty text.
            report = "";
        }
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Crash report")
                .putExtra(Intent.EXTRA_TEXT, report);
        // NEW_TASK is needed because the context need not be an activity.
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // The report is deleted as soon as the chooser starts, not once it is sent.
        setCrashed(false);
    }

    private void write(String report) {
        try (FileOutputStream out = new FileOutputStream(reportFile())) {
            out.write(report.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("CrashReporter", "Could not record the crash", e);
        }
    }

    private File reportFile() {
        return new File(context.getFilesDir(), "crash-report.txt");
    }
}
