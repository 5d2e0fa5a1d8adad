package ir.garverix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeActivityTest {
    @Test
    public void launcherOpensActivityThatRecordsVisitAndArmsAlarmsOnOptIn() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage("ir.garverix.app");
        NativeActivity activity = Robolectric.buildActivity(NativeActivity.class, launch).setup().get();
        SharedPreferences prefs = context.getSharedPreferences("amlaak_local_notifications_v1", Context.MODE_PRIVATE);

        assertTrue(activity.getApplication() instanceof Application);
        assertTrue(prefs.getLong("lastActive", 0L) > 0L);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ((CheckBox) activity.findViewById(R.id.engagement_opt_in)).performClick();

        assertTrue(prefs.getBoolean("engagementOptIn", false));
        assertEquals(2, shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }
}
