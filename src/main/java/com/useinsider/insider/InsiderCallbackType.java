package com.useinsider.insider;

/**
 * The kind of callback handed to InsiderCallback.
 */
public enum InsiderCallbackType {
    /**
     * Used when a notification is opened through InsiderActivity.
     */
    NOTIFICATION_OPEN
}
