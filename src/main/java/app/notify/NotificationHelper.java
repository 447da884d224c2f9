package app.notify;

/**
 * Type of TrackingManager's notification helper slot; ServiceMain builds the notification.
 */
public class NotificationHelper
{
}
