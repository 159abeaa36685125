package co.uk.selvono.homeswitch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: opens the app as the phone's launcher does, under Robolectric, and prints the
 * text that the user then sees and the Intent that the app started. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void open() {
        Context context = RuntimeEnvironment.getApplication();
        // This is the Intent the phone's launcher sends. It is null if the manifest declares no
        // launcher activity, and then building the activity fails.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Work the activity posts, such as starting another activity or showing a Snackbar, runs
        // only when the main looper idles. Without this it would be missing from the output.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("On screen:");
        printVisibleText(activity.findViewById(android.R.id.content));
        // This prints null when the app started nothing.
        System.out.println("Started: " + shadowOf(activity).getNextStartedActivity());
    }

    private static void printVisibleText(View view) {
        // Returning here skips a hidden view's whole subtree, so text inside a gone container is
        // not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printVisibleText(group.getChildAt(i));
            }
        }
    }
}
