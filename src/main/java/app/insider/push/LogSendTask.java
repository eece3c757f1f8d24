/*
 * Runs on LogSender's shared background thread, keeping the blocking request off the caller; the
 * target URL is read when run, not when constructed.
 */
package app.insider.push;

import org.json.JSONObject;

/**
 * Posts one log to SdkConfig.logUrl.
 */
public class LogSendTask implements Runnable {
    private final LogSender sender;
    private final JSONObject json;

    public LogSendTask(LogSender sender, JSONObject json) {
        this.sender = sender;
        this.json = json;
    }

    @Override
    public void run() {
        InsiderPushHelper.sendRequest(SdkConfig.logUrl, json, sender.context, false,
                RequestType.LOGGING);
    }
}
