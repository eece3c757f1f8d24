package app.insider.push;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends logs off the calling thread. All senders share one background thread.
 */
public class LogSender {
    /**
     * One thread for all senders: logs go out one at a time, in the order they were queued.
     */
    private static final ExecutorService SHARED_EXECUTOR = Executors.newSingleThreadExecutor();

    public final Context context;
    public final ExecutorService executor = SHARED_EXECUTOR;

    public LogSender(Context context) {
        this.context = context;
    }
}
