package channels;

import android.app.NotificationChannel;

/**
 * Creates the platform channel; callers set its sound, lights and description.
 */
public abstract class ChannelFactory {
    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
