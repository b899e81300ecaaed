/*
 * Supplies fixed default title, body text and icon name strings for the location plugin's
 * background-service notification.
 */
package app.flutter.location;

/**
 * Default notification strings of the location plugin.
 */
public final class LocationNotificationStrings {
    public static final String NOTIFICATION_TITLE = "Location background service";
    public static final String NOTIFICATION_TEXT = "Location background service running";
    public static final String NOTIFICATION_ICON = "navigation_empty_icon";
}
