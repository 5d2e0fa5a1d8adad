/*
 * Turns reminder broadcasts into high-importance notifications on their own channel. Each
 * broadcast first makes sure the channel exists, returns silently without the notification
 * permission on API 33 and later, and then builds the notification from the intent's title, body
 * and notificationId extras, falling back to defaults. Tapping the notification brings
 * NativeActivity forward.
 */
package ir.garverix.app;

import resources.ResourceIds;
import resources.SoundResources;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import channels.ChannelFactory;

public class ReminderReceiver extends BroadcastReceiver {
    /**
     * Public so other code can create the channel early. It does nothing below Android O, and a
     * later call cannot change the sound, vibration or light settings of a channel that already
     * exists.
     */
    public static void createReminderChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager manager =
                context.getSystemService(NotificationManager.class);

        Uri soundUri = Uri.parse(
                "android.resource://" +
                context.getPackageName() +
                "/" +
                SoundResources.notificationSound
        );

        AudioAttributes attrs =
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .setContentType(
                                AudioAttributes.CONTENT_TYPE_SONIFICATION
                        )
                        .build();

        NotificationChannel channel =
                ChannelFactory.create(
                        "amlaak_visit_reminders_v1",
                        "یادآوری بازدیدها",
                        NotificationManager.IMPORTANCE_HIGH
                );

        channel.setDescription(
                "یادآوری بازدیدهای ثبت‌شده در برنامه نمونه"
        );

        channel.enableVibration(true);
        channel.enableLights(true);
        channel.setLightColor(Color.rgb(30, 144, 255));
        channel.setSound(soundUri, attrs);

        manager.createNotificationChannel(channel);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The channel must exist before posting on Android O and later, and it is created even if
        // the permission check below drops the notification.
        createReminderChannel(context);

        if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                        context,
                        android.Manifest.permission.POST_NOTIFICATIONS
                ) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            return;
        }

        Intent openIntent =
                new Intent(context, NativeActivity.class)
                        .addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                        );

        // The fixed request code 91 and identical intent mean every reminder shares one
        // PendingIntent; it only opens the activity, so the sharing does no harm.
        PendingIntent contentIntent =
                PendingIntent.getActivity(
                        context,
                        91,
                        openIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE
                );

        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        // A missing extra gives ID 9001, so reminders without their own ID replace one another,
        // while distinct IDs appear side by side.
        int notificationId =
                intent.getIntExtra("notificationId", 9001);

        Uri soundUri = Uri.parse(
                "android.resource://" +
                context.getPackageName() +
                "/" +
                SoundResources.notificationSound
        );

        // A null or empty title or body falls back to default text, and the same fallback body is
        // used for both the collapsed and the expanded text.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(
                        context,
                        "amlaak_visit_reminders_v1"
                )
                .setSmallIcon(ResourceIds.iconResId)
                .setContentTitle(
                        title == null || title.isEmpty()
                                ? "یادآوری بازدید"
                                : title
                )
                .setContentText(
                        body == null || body.isEmpty()
                                ? "بازدید شما تا ۳۰ دقیقه دیگر آغاز می‌شود."
                                : body
                )
                .setStyle(
                        new NotificationCompat.BigTextStyle().bigText(
                                body == null || body.isEmpty()
                                        ? "بازدید شما تا ۳۰ دقیقه دیگر آغاز می‌شود."
                                        : body
                        )
                )
                .setSound(soundUri)
                .setPriority(
                        NotificationCompat.PRIORITY_HIGH
                )
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        NotificationManagerCompat.from(context).notify(
                notificationId,
                builder.build()
                );
    }
}
