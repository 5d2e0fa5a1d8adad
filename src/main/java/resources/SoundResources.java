package resources;

/**
 * Holds the raw notification sound's resource id, read as android.resource://package/id.
 */
public abstract class SoundResources {
    public static int notificationSound = ir.garverix.app.R.raw.notification_sound;
}
