package ir.garverix.app;

import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric: the host creates Application from the manifest and opens
 * NativeActivity, whose screen is printed. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        NativeActivity activity = Robolectric.setupActivity(NativeActivity.class);
        CheckBox optIn = activity.findViewById(R.id.engagement_opt_in);
        System.out.println(activity.getApplication().getClass().getName() + " opened " + activity.getTitle()
                + ": [" + (optIn.isChecked() ? "x" : " ") + "] " + optIn.getText());
    }
}
