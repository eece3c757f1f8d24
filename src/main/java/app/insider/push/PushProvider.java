package app.insider.push;

/**
 * The push service a device can use.
 */
public enum PushProvider {
    /**
     * Any push service but Google's is OTHER.
     */
    GOOGLE, OTHER
}
