/*
 * Keeps local engagement reminders and a sync-progress notification for the app.
 * updateEngagementState records the latest activity in private shared preferences and, when the
 * stored opt-in flag is set and notifications are allowed, arms two one-shot wake-up alarms: a
 * referral reminder every four days and a return reminder five days after the last activity.
 * onReceive handles those alarms and boot completion, rechecks the stored times, then either posts
 * a notification or re-arms the alarm. showSyncProgress posts, updates or cancels one progress
 * notification, and channels are created just before anything is posted.
 */
package ir.garverix.app;

import resources.ResourceIds;
import resources.SoundResources;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.text.NumberFormat;
import java.util.Locale;

import channels.ChannelFactory;

public class EngagementNotifications extends BroadcastReceiver {
    /**
     * The two alarm actions tell onReceive which reminder fired, and they keep the two
     * PendingIntents apart.
     */
    private static final String ACTION_REFERRAL = "ir.garverix.app.REFERRAL";
    private static final String ACTION_RETURN = "ir.garverix.app.RETURN";
    private static final long ONE_DAY = 24L * 60L * 60L * 1000L;
    private static final long REFERRAL_INTERVAL = 4L * ONE_DAY;
    private static final long RETURN_DELAY = 5L * ONE_DAY;
    /**
     * Each ID is both the notification ID and the PendingIntent request code, so the three
     * notifications and two alarms never overwrite one another.
     */
    private static final int ID_REFERRAL = 9201;
    private static final int ID_RETURN = 9202;
    private static final int ID_SYNC = 9203;

    /**
     * The intent is explicit and its action and request code are fixed, so every call returns the
     * same PendingIntent; AlarmManager.set therefore replaces the earlier alarm for that action
     * instead of adding another.
     */
    private static PendingIntent createActionIntent(Context context, String action, int requestCode) {
        return PendingIntent.getBroadcast(
                context,
                requestCode,
                new Intent(context, EngagementNotifications.class).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Below API 33 there is no runtime notification permission, so posting counts as allowed.
     */
    private static boolean hasNotificationPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Does nothing below Android O. Re-creating an existing channel ID only updates its name and
     * description, so the sound and light settings take effect only when the channel is first
     * made.
     */
    private static void createChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;

        Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + SoundResources.notificationSound);
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        NotificationChannel engagement = ChannelFactory.create("amlaak_engagement_v1", "یادآوری‌های برنامه نمونه", NotificationManager.IMPORTANCE_DEFAULT);
        engagement.setDescription("یادآوری‌های کم‌تعداد برای پیگیری کارها و معرفی برنامه");
        engagement.setSound(soundUri, attrs);
        engagement.enableLights(true);
        engagement.setLightColor(Color.rgb(30, 144, 255));
        manager.createNotificationChannel(engagement);

        NotificationChannel sync = ChannelFactory.create("amlaak_sync_v1", "پیشرفت همگام‌سازی", NotificationManager.IMPORTANCE_LOW);
        sync.setDescription("وضعیت همگام‌سازی تغییرات ذخیره‌شده در حالت آفلاین");
        sync.setSound(null, null);
        manager.createNotificationChannel(sync);
    }

    /**
     * Call on each activity with the current item count; a negative count is stored as 0.
     */
    public static void updateEngagementState(Context context, int propertyCount) {
        SharedPreferences prefs = context.getSharedPreferences("amlaak_local_notifications_v1", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long nextReferral = prefs.getLong("nextReferral", 0L);
        // A future referral time is kept, so repeated activity does not keep delaying it. A
        // missing (0) or past time becomes four days from now.
        if (nextReferral <= now) nextReferral = now + REFERRAL_INTERVAL;

        prefs.edit()
                .putLong("lastActive", now)
                .putLong("nextReferral", nextReferral)
                .putInt("propertyCount", Math.max(0, propertyCount))
                .putBoolean("returnShown", false)
                .apply();

        // The state is saved even when the alarms are not armed, so the boot handler can use it
        // later.
        if (prefs.getBoolean("engagementOptIn", false) && hasNotificationPermission(context)) {
            scheduleAlarm(context, ACTION_REFERRAL, ID_REFERRAL, nextReferral);
            // Because the PendingIntent is shared, each activity moves the single return alarm to
            // five days after now.
            scheduleAlarm(context, ACTION_RETURN, ID_RETURN, now + RETURN_DELAY);
        }
    }

    private static void scheduleAlarm(Context context, String action, int requestCode, long triggerAt) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        // A trigger time in the past becomes one second from now, so a stale stored time fires
        // soon and no alarm is lost.
        long safeTime = Math.max(System.currentTimeMillis() + 1000L, triggerAt);
        PendingIntent pending = createActionIntent(context, action, requestCode);
        // On API 19 and later, set is inexact, so delivery can come later than safeTime; onReceive
        // allows for early or late firing.
        manager.set(AlarmManager.RTC_WAKEUP, safeTime, pending);
    }

    private static void showNotification(Context context, int id, String title, String body) {
        createChannels(context);

        // Opens the existing NativeActivity instead of stacking a new copy, and the request code
        // id keeps separate PendingIntents for the referral and return taps.
        Intent openIntent = new Intent(context, NativeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                id,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + SoundResources.notificationSound);

        // On Android O and later the channel's sound and importance apply; the builder's sound and
        // priority only matter on older versions.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "amlaak_engagement_v1")
                .setSmallIcon(ResourceIds.iconResId)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setSound(soundUri)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        NotificationManagerCompat.from(context).notify(id, builder.build());
    }

    /**
     * total <= 0 removes the notification. The flag "running" gives an ongoing, silent and sticky
     * notification, "complete" gives the finished text, and any other value, including null, gives
     * the stopped text.
     */
    public static void showSyncProgress(Context context, int total, int saved, String flag) {
        if (!hasNotificationPermission(context)) return;
        createChannels(context);
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        if (total <= 0) {
            manager.cancel(ID_SYNC);
            return;
        }

        // Double arithmetic avoids integer truncation; for example saved 3 of total 8 gives 37.5,
        // which rounds to 38, and saved above total is clamped to 100.
        int percent = Math.max(0, Math.min(100, (int) Math.round((saved * 100.0) / total)));
        // The Persian locale formats the percentage with Persian digits.
        String percentText = NumberFormat.getIntegerInstance(new Locale("fa", "IR")).format(percent);
        boolean running = "running".equals(flag);
        String title = running ? "همگام‌سازی تغییرات" : "complete".equals(flag) ? "همگام‌سازی کامل شد" : "همگام‌سازی متوقف شد";
        String body = running
                ? percentText + "٪ از تغییرات همگام‌سازی شد"
                : "complete".equals(flag) ? "تغییرات آفلاین شما به‌روز شد." : "تغییرات باقی‌مانده با اتصال بعدی همگام می‌شود.";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "amlaak_sync_v1")
                .setSmallIcon(ResourceIds.iconResId)
                .setContentTitle(title)
                .setContentText(body)
                .setProgress(100, percent, false)
                .setOngoing(running)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setSilent(running)
                .setAutoCancel(!running);
        manager.notify(ID_SYNC, builder.build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        SharedPreferences prefs = context.getSharedPreferences("amlaak_local_notifications_v1", Context.MODE_PRIVATE);
        String action = intent.getAction();

        // Alarms are cleared on reboot, so they are re-armed from stored times, but only if
        // updateEngagementState has run at least once (lastActive > 0). The return alarm is
        // restored only if it has not yet been shown.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            if (prefs.getBoolean("engagementOptIn", false) && hasNotificationPermission(context) && prefs.getLong("lastActive", 0L) > 0L) {
                scheduleAlarm(context, ACTION_REFERRAL, ID_REFERRAL, prefs.getLong("nextReferral", System.currentTimeMillis() + REFERRAL_INTERVAL));
                if (!prefs.getBoolean("returnShown", false)) {
                    scheduleAlarm(context, ACTION_RETURN, ID_RETURN, prefs.getLong("lastActive", System.currentTimeMillis()) + RETURN_DELAY);
                }
            }
            return;
        }

        // If opt-in or permission is gone, the alarm is dropped and not re-armed, which ends the
        // chain until the next activity update.
        if (!prefs.getBoolean("engagementOptIn", false) || !hasNotificationPermission(context)) return;
        long now = System.currentTimeMillis();
        long lastActive = prefs.getLong("lastActive", 0L);
        if (lastActive <= 0L) return;

        if (ACTION_REFERRAL.equals(action)) {
            long scheduledAt = prefs.getLong("nextReferral", 0L);
            // An alarm arriving more than a minute before the stored time is re-armed for that
            // time; for example, firing at day 3 for a day-4 target waits the extra day.
            if (now + 60000L < scheduledAt) {
                scheduleAlarm(context, ACTION_REFERRAL, ID_REFERRAL, scheduledAt);
                return;
            }
            // The referral is shown only if the user was active within the last four days;
            // otherwise it is skipped but the schedule still goes on.
            if (now - lastActive <= REFERRAL_INTERVAL) {
                int messageIndex = prefs.getInt("messageIndex", 0);
                String title;
                String body;
                // The stored index cycles through the three messages: saved values go 1, 2, 3, and
                // 3 % 3 returns to the first message.
                int safeIndex = messageIndex % 3;
                if (safeIndex == 0) {
                    title = "برنامه نمونه را به اشتراک بگذارید";
                    body = "اگر این ابزار برایتان مفید بوده، آن را به دوستان و همکاران معرفی کنید.";
                } else if (safeIndex == 1) {
                    title = "کارهایتان در یک جا";
                    body = "فایل‌ها و پیگیری‌های خود را در یک جا مرور کنید.";
                } else {
                    title = "پیگیری منظم، کار آسان‌تر";
                    body = "برای مرور کارهای امروز، سری به فهرست پیگیری‌ها بزنید.";
                }
                showNotification(context, ID_REFERRAL, title, body);
                prefs.edit().putInt("messageIndex", safeIndex + 1).apply();
            }
            // The next referral is always four days after this firing, whether or not a message
            // was shown.
            long nextScheduledAt = now + REFERRAL_INTERVAL;
            prefs.edit().putLong("nextReferral", nextScheduledAt).apply();
            scheduleAlarm(context, ACTION_REFERRAL, ID_REFERRAL, nextScheduledAt);
            return;
        }

        // The return reminder shows at most once per activity period, and the next
        // updateEngagementState call clears returnShown.
        if (ACTION_RETURN.equals(action) && !prefs.getBoolean("returnShown", false)) {
            // If activity happened after the alarm was set, it fires early; it is then re-armed to
            // five days after that activity.
            if (now - lastActive < RETURN_DELAY) {
                scheduleAlarm(context, ACTION_RETURN, ID_RETURN, lastActive + RETURN_DELAY);
                return;
            }
            int count = prefs.getInt("propertyCount", 0);
            String title = "زمان مرور کارهاست";
            // The stored item count is formatted with Persian digits, and a count of zero uses the
            // generic text.
            String body = count > 0
                    ? "دست‌کم " + NumberFormat.getIntegerInstance(new Locale("fa", "IR")).format(count) + " فایل در برنامه دارید؛ برای مرور و پیگیری دوباره سر بزنید."
                    : "برای مرور فایل‌ها و پیگیری کارهای خود، دوباره به برنامه سر بزنید.";
            showNotification(context, ID_RETURN, title, body);
            prefs.edit().putBoolean("returnShown", true).apply();
        }
    }
}
