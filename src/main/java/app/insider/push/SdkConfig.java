package app.insider.push;

/**
 * Settings of the SDK: partnerName is set by Insider.init, the others by the host app.
 */
public class SdkConfig {
    /** The partner name given to Insider.init. */
    public static String partnerName;
    /** Prefix of notification channel ids; null by default. */
    public static String channelPrefix;
    /** Appended to the SDK version; null by default. */
    public static String versionSuffix;
    /** Where LogSendTask posts its logs; no default address. */
    public static String logUrl;
}
