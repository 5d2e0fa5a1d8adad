package ir.garverix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class EngagementNotificationsTest {
    private static final String REFERRAL = "ir.garverix.app.REFERRAL";
    private static final String RETURN = "ir.garverix.app.RETURN";
    private static final long DAY = 24L * 60L * 60L * 1000L;

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs =
            context.getSharedPreferences("amlaak_local_notifications_v1", Context.MODE_PRIVATE);
    private final AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
    private final ShadowAlarmManager alarms = shadowOf(alarmManager);
    private final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
    private final ShadowNotificationManager notifications = shadowOf(notificationManager);

    @Before
    public void optInWithPermission() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        prefs.edit().putBoolean("engagementOptIn", true).apply();
    }

    private ScheduledAlarm alarm(String action) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
        }
        return null;
    }

    private void fire(String action) {
        alarms.fireAlarm(alarm(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pass(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private String title(int id) {
        return notifications.getNotification(id).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void recordActivityArmsReferralAndReturnAlarms() {
        long now = ShadowSystem.currentTimeMillis();
        EngagementNotifications.updateEngagementState(context, -3);

        assertEquals(now, prefs.getLong("lastActive", 0L));
        assertEquals(0, prefs.getInt("propertyCount", -1));
        assertEquals(now + 4 * DAY, alarm(REFERRAL).triggerAtTime);
        assertEquals(now + 5 * DAY, alarm(RETURN).triggerAtTime);
    }

    @Test
    public void withoutOptInNothingIsArmedOrShown() {
        prefs.edit().putBoolean("engagementOptIn", false).apply();
        EngagementNotifications.updateEngagementState(context, 1);
        pass(Duration.ofDays(6));
        context.sendBroadcast(new Intent(context, EngagementNotifications.class).setAction(RETURN));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void referralShowsFirstMessageToActiveUser() {
        EngagementNotifications.updateEngagementState(context, 0);
        long referralAt = alarm(REFERRAL).triggerAtTime;
        pass(Duration.ofDays(4).minusHours(1));
        EngagementNotifications.updateEngagementState(context, 0);
        assertEquals(referralAt, alarm(REFERRAL).triggerAtTime);

        pass(Duration.ofHours(1));
        fire(REFERRAL);

        assertEquals("برنامه نمونه را به اشتراک بگذارید", title(9201));
        assertEquals(1, prefs.getInt("messageIndex", 0));
        assertEquals(ShadowSystem.currentTimeMillis() + 4 * DAY, alarm(REFERRAL).triggerAtTime);
    }

    @Test
    public void earlyFiringsRearmWithoutShowing() {
        long now = ShadowSystem.currentTimeMillis();
        EngagementNotifications.updateEngagementState(context, 0);
        pass(Duration.ofDays(1));
        fire(REFERRAL);
        fire(RETURN);

        assertTrue(notifications.getAllNotifications().isEmpty());
        assertEquals(now + 4 * DAY, alarm(REFERRAL).triggerAtTime);
        assertEquals(now + 5 * DAY, alarm(RETURN).triggerAtTime);
    }

    @Test
    public void referralSkipsInactiveUsersAndWrapsAfterThirdMessage() {
        EngagementNotifications.updateEngagementState(context, 0);
        prefs.edit().putInt("messageIndex", 2).apply();
        pass(Duration.ofDays(4));
        fire(REFERRAL);
        assertEquals("پیگیری منظم، کار آسان‌تر", title(9201));
        assertEquals(3, prefs.getInt("messageIndex", 0));

        notificationManager.cancelAll();
        pass(Duration.ofDays(4));
        fire(REFERRAL);
        assertNull(notifications.getNotification(9201));
        assertEquals(ShadowSystem.currentTimeMillis() + 4 * DAY, alarm(REFERRAL).triggerAtTime);

        EngagementNotifications.updateEngagementState(context, 0);
        pass(Duration.ofDays(4));
        fire(REFERRAL);
        assertEquals("برنامه نمونه را به اشتراک بگذارید", title(9201));
        assertEquals(1, prefs.getInt("messageIndex", 0));
    }

    @Test
    public void returnShowsOnceAfterFiveDaysWithPersianCount() {
        EngagementNotifications.updateEngagementState(context, 12);
        pass(Duration.ofDays(5));
        fire(RETURN);

        assertEquals("زمان مرور کارهاست", title(9202));
        assertTrue(notifications.getNotification(9202).extras.getString(Notification.EXTRA_TEXT).startsWith("دست‌کم ۱۲ فایل"));

        notificationManager.cancelAll();
        context.sendBroadcast(new Intent(context, EngagementNotifications.class).setAction(RETURN));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification(9202));
    }

    @Test
    public void bootRearmsAlarmsFromStoredTimes() {
        long now = ShadowSystem.currentTimeMillis();
        EngagementNotifications.updateEngagementState(context, 0);
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) alarmManager.cancel(alarm.operation);
        pass(Duration.ofDays(1));

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(now + 4 * DAY, alarm(REFERRAL).triggerAtTime);
        assertEquals(now + 5 * DAY, alarm(RETURN).triggerAtTime);

        alarmManager.cancel(alarm(RETURN).operation);
        prefs.edit().putBoolean("returnShown", true).apply();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarm(RETURN));
    }

    @Test
    public void syncRunningShowsPersianPercent() {
        EngagementNotifications.showSyncProgress(context, 8, 3, "running");

        Notification sync = notifications.getNotification(9203);
        assertEquals("amlaak_sync_v1", sync.getChannelId());
        assertEquals("۳۸٪ از تغییرات همگام‌سازی شد", sync.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void syncCompleteStoppedAndRemoved() {
        EngagementNotifications.showSyncProgress(context, 8, 8, "complete");
        assertEquals("همگام‌سازی کامل شد", title(9203));
        assertEquals(0, notifications.getNotification(9203).flags & Notification.FLAG_ONGOING_EVENT);

        EngagementNotifications.showSyncProgress(context, 8, 3, null);
        assertEquals("همگام‌سازی متوقف شد", title(9203));

        EngagementNotifications.showSyncProgress(context, 0, 0, "running");
        assertNull(notifications.getNotification(9203));
    }
}
