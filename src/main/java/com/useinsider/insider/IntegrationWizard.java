package com.useinsider.insider;

/**
 * Holds the bearer token of RequestType.WIZARD requests, which the caller sets.
 */
public class IntegrationWizard {
    /**
     * Static and mutable; null until the caller sets it.
     */
    public static String token;
}
