package ir.garverix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.customtabs.trusted.ITrustedWebActivityService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DelegationServiceTest {
    @Test
    public void refusesUnverifiedCallerAndPostsSiteNotificationsWithAppIcon() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("android.support.customtabs.trusted.TRUSTED_WEB_ACTIVITY_SERVICE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setPackage("ir.garverix.app");
        assertEquals(DelegationService.class.getName(),
                context.getPackageManager().resolveService(bind, 0).serviceInfo.name);

        DelegationService service = Robolectric.buildService(DelegationService.class, bind).create().get();
        try {
            ITrustedWebActivityService.Stub.asInterface(service.onBind(bind)).getSmallIconId();
            fail("an unverified caller was served");
        } catch (SecurityException expected) {
        }

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Notification site = new Notification.Builder(context, "site")
                .setSmallIcon(service.onGetSmallIconId())
                .setContentTitle("example.com")
                .build();
        assertTrue(service.onNotifyNotificationWithChannel("example.com", 7, site, "Site"));

        Notification posted = shadowOf(context.getSystemService(NotificationManager.class)).getNotification("example.com", 7);
        assertEquals(2131230799, posted.getSmallIcon().getResId());
    }
}
