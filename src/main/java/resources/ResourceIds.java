/*
 * Holds the drawable ID used as the notifications' small icon.
 */
package resources;

public abstract class ResourceIds {
    public static int iconResId = ir.garverix.app.R.drawable.ic_notification;
}
