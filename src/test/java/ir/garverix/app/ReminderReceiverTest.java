package ir.garverix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
    private final ShadowNotificationManager notifications = shadowOf(notificationManager);

    private void send(Intent intent) {
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reminderBroadcastPostsVisitNotification() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        send(new Intent(context, ReminderReceiver.class)
                .putExtra("title", "بازدید واحد ۱۲")
                .putExtra("body", "ساعت ۱۷ در خیابان آزادی")
                .putExtra("notificationId", 42));

        Notification reminder = notifications.getNotification(42);
        assertEquals("amlaak_visit_reminders_v1", reminder.getChannelId());
        assertEquals(2131230799, reminder.getSmallIcon().getResId());
        assertEquals("بازدید واحد ۱۲", reminder.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ساعت ۱۷ در خیابان آزادی", reminder.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(NativeActivity.class.getName(),
                shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());

        NotificationChannel channel = notificationManager.getNotificationChannel("amlaak_visit_reminders_v1");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue(channel.shouldShowLights());
        try (InputStream sound = context.getContentResolver().openInputStream(channel.getSound())) {
            assertTrue(sound.read() >= 0);
        }
    }

    @Test
    public void reminderNeedsPermissionAndFallsBackToDefaults() {
        send(new Intent(context, ReminderReceiver.class).putExtra("title", "بازدید"));
        assertTrue(notifications.getAllNotifications().isEmpty());
        assertNotNull(notificationManager.getNotificationChannel("amlaak_visit_reminders_v1"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        send(new Intent(context, ReminderReceiver.class).putExtra("title", ""));

        Notification reminder = notifications.getNotification(9001);
        assertEquals("یادآوری بازدید", reminder.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("بازدید شما تا ۳۰ دقیقه دیگر آغاز می‌شود.", reminder.extras.getString(Notification.EXTRA_TEXT));
    }
}
