/*
 * Drives MainActivity under Robolectric and checks what it does when opened: swapping the two
 * launcher aliases and opening the home chooser, rate limiting repeat opens, showing the
 * changelog, the messages shown on every fifth failure, vendor settings routes, and the uninstall
 * and report buttons. Each test seeds the preference file and the package manager, opens an
 * activity through open(), then reads back the started intents, views, dialogs and stored
 * counters. Phone subclasses the activity so that property lookups answer from a static map.
 * Preference and package state carry over between the activities opened within one test, so the
 * order of steps inside a test matters.
 */
package co.uk.selvono.homeswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Package name of the app; used to build both alias components and to check the uninstall
     * intent's data.
     */
    private static final String P = "co.uk.selvono.homeswitch";
    /**
     * Class name the vendor test expects as the component of the intent that gets started; the
     * test registers it with the package manager so it can resolve.
     */
    private static final String PREFERRED_LIST = "com.android.settings.Settings$PreferredListSettingsActivity";
    private final Context context = RuntimeEnvironment.getApplication();
    private final PackageManager pm = context.getPackageManager();
    /**
     * Same file and keys the tests expect the activity to read; writes go through commit() so they
     * are stored before the next open.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("hsPrefs", Context.MODE_PRIVATE);
    /**
     * The opening test expects each allowed open to flip which of these two aliases is enabled.
     */
    private final ComponentName alias1 = new ComponentName(P, P + ".LauncherAlias1");
    private final ComponentName alias2 = new ComponentName(P, P + ".LauncherAlias2");

    /** Stands in for a phone: answers getprop with the properties set here. */
    public static class Phone extends MainActivity {
        /**
         * Static so it can be filled before Robolectric constructs the activity; phone() clears it
         * each time, so only one property is set at once.
         */
        static final Map<String, String> props = new HashMap<>();

        @Override
        public String getPropValue(String propName) {
            // Any property not in the map answers an empty string rather than null.
            return props.containsKey(propName) ? props.get(propName) : "";
        }
    }

    /**
     * setup() runs create, start, resume and visible; idling the main looper then runs work posted
     * during those steps before any assertion.
     */
    private static <T extends MainActivity> T open(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Marks the last use as now, so the next open falls inside the rate limit; the count seeds the
     * failure counter, e.g. 4 makes the next open the fifth failure.
     */
    private void openedMomentsAgo(int failsSinceSuccess) {
        prefs.edit().putLong("LAST_USED", System.currentTimeMillis())
                .putInt("FAILS_SINCE_SUCCESS", failsSinceSuccess).commit();
    }

    /**
     * findViewsWithText matches case-insensitively on contained text; the first match is clicked,
     * and an empty result throws IndexOutOfBoundsException.
     */
    private static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the Snackbars shown so far, from this activity or an earlier one, slide in and out. */
    private static <T extends View> T snackbar(Activity activity, int id) {
        // Advancing the clock one second lets the slide-in animation finish before the view is
        // looked up by id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity.findViewById(id);
    }

    private static String snackbarText(Activity activity) {
        TextView text = snackbar(activity, R.id.snackbar_text);
        return text.getText().toString();
    }

    private static void snackbarAction(Activity activity) {
        snackbar(activity, R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A last use of 0 puts the previous open far in the past, so the rate limit cannot stop the
     * vendor check.
     */
    private Phone phone(String propName, String propValue) {
        Phone.props.clear();
        Phone.props.put(propName, propValue);
        prefs.edit().putLong("LAST_USED", 0).commit();
        return open(Phone.class);
    }

    /**
     * Each call consumes one started intent, so repeated calls return them in order and null once
     * none are left.
     */
    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void openingOnStockAndroidSwapsTheHomeAliasesAndOpensTheHomeChooser() {
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        // Registers a preferred home so the test can check that opening clears it.
        pm.addPreferredActivity(home, 0, null, alias1);

        MainActivity activity = open(MainActivity.class);

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias1));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias2));
        assertEquals(0, pm.getPreferredActivities(new ArrayList<>(), new ArrayList<>(), P));
        Intent chooser = started(activity);
        assertEquals(Intent.ACTION_MAIN, chooser.getAction());
        assertTrue(chooser.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());

        // Six seconds back lets the second open through the limit, and the aliases flip back.
        prefs.edit().putLong("LAST_USED", System.currentTimeMillis() - 6000).commit();
        open(MainActivity.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias1));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias2));
    }

    @Test
    public void changelogShowsFromTheMenuAndOnceForANewVersion() {
        // A recent use keeps the activity open on the rate-limit card instead of finishing.
        openedMomentsAgo(0);
        MainActivity activity = open(MainActivity.class);
        // The one dialog is the changelog for a version not yet seen; trying again from the
        // snackbar must not show it again.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        snackbarAction(activity);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        shadowOf(activity).clickMenuItem(R.id.action_changelog);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.changelog_text), message.getText().toString());
    }

    @Test
    public void rateLimitCountsFailuresAndBothTryAgainsCheckAgain() {
        openedMomentsAgo(0);
        MainActivity activity = open(MainActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cvRateLimit).getVisibility());
        assertEquals("Not enough time has passed since the last attempt.", snackbarText(activity));
        assertEquals(1, activity.getPrefFailsSinceSuccess());

        // The snackbar's action counts as another blocked attempt, taking the counter from 1 to 2.
        snackbarAction(activity);
        assertEquals(2, activity.getPrefFailsSinceSuccess());

        // Moving the last use back lets the card's button pass the check, reset the counter to 0,
        // open the home chooser and finish.
        prefs.edit().putLong("LAST_USED", System.currentTimeMillis() - 6000).commit();
        click(activity, "Try again");
        assertEquals(0, activity.getPrefFailsSinceSuccess());
        assertTrue(started(activity).hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void everyFifthFailureThanksDonorsAndTestersOrShowsTheAd() {
        PackageInfo donateKey = new PackageInfo();
        donateKey.packageName = MainActivity.DONATE_KEY_PACKAGE;
        // An installed package under this name is what the test uses to mark a donor.
        shadowOf(pm).installPackage(donateKey);
        // Four earlier failures make this open the fifth, so the donor thanks appear with an icon
        // at the start of the text.
        openedMomentsAgo(4);
        MainActivity activity = open(MainActivity.class);
        assertEquals("Thanks for donating and help to make Home Switch better!", snackbarText(activity));
        assertNotNull(((TextView) activity.findViewById(R.id.snackbar_text)).getCompoundDrawables()[0]);

        shadowOf(pm).deletePackage(MainActivity.DONATE_KEY_PACKAGE);
        prefs.edit().putBoolean("HAS_TESTED", true).commit();
        openedMomentsAgo(4);
        activity = open(MainActivity.class);
        assertEquals("Thanks for testing and help to make Home Switch better!", snackbarText(activity));

        prefs.edit().putBoolean("HAS_TESTED", false).commit();
        // Three failures: the open makes the fourth and the snackbar action the fifth, which with
        // neither donor nor tester flag shows the ad.
        openedMomentsAgo(3);
        activity = open(MainActivity.class);
        // An array lets the anonymous listener record the close.
        final boolean[] closed = {false};
        assertTrue(activity.mPublisherInterstitialAd.isLoaded());
        activity.mPublisherInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                closed[0] = true;
            }
        });
        snackbarAction(activity);
        assertTrue(closed[0]);
    }

    @Test
    public void vendorSystemsOpenTheirOwnSettingsOrSayWhatToDo() {
        ComponentName preferredList = new ComponentName("com.android.settings", PREFERRED_LIST);
        // Registers the preferred-list screen so an explicit intent to it resolves.
        shadowOf(pm).addActivityIfNotPresent(preferredList);
        // This vendor is expected to go straight to that screen and finish.
        Phone phone = phone(MainActivity.propNameMiui, "V14");
        assertEquals(PREFERRED_LIST, started(phone).getComponent().getClassName());
        assertTrue(phone.isFinishing());

        // This vendor shows the unsupported card with its own title, still starts the preferred
        // list, and its button opens home settings.
        phone = phone(MainActivity.propNameEmui, "EmotionUI_9.1");
        assertEquals(View.VISIBLE, phone.findViewById(R.id.cvUnsupported).getVisibility());
        assertEquals(phone.getString(R.string.emui_title), phone.mTvUnsupportedTitle.getText().toString());
        assertEquals(PREFERRED_LIST, started(phone).getComponent().getClassName());
        click(phone, "Open home settings");
        assertEquals(Settings.ACTION_HOME_SETTINGS, started(phone).getAction());

        shadowOf(pm).removeActivity(preferredList);
        ComponentName homeSettings = new ComponentName("com.android.settings", "com.android.settings.HomeSettings");
        shadowOf(pm).addActivityIfNotPresent(homeSettings);
        IntentFilter filter = new IntentFilter(Settings.ACTION_HOME_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Implicit intents only resolve to activities whose filter has CATEGORY_DEFAULT, so the
        // filter needs it for home settings to be found.
        shadowOf(pm).addIntentFilterForActivity(homeSettings, filter);
        phone = phone(MainActivity.propNameColorOs, "V13");
        assertEquals(Settings.ACTION_HOME_SETTINGS, started(phone).getAction());

        shadowOf(pm).removeActivity(homeSettings);
        // With neither settings screen available, this vendor starts nothing and counts a failure;
        // its button falls back to general settings.
        phone = phone(MainActivity.propNameFlyme, "Flyme_OS 8");
        assertEquals(phone.getString(R.string.flyme_text), phone.mTvUnsupportedBody.getText().toString());
        assertEquals(1, phone.getPrefFailsSinceSuccess());
        assertNull(started(phone));
        click(phone, "Open home settings");
        assertEquals(Settings.ACTION_SETTINGS, started(phone).getAction());

        // This vendor shows its text plus a snackbar whose action opens general settings.
        phone = phone(MainActivity.propNameFireOs, "7.3");
        assertEquals(phone.getString(R.string.fireos_text), phone.mTvUnsupportedBody.getText().toString());
        assertEquals("Unable to launch preferred application picker.", snackbarText(phone));
        snackbarAction(phone);
        assertEquals(Settings.ACTION_SETTINGS, started(phone).getAction());
    }

    @Test
    public void uninstallAndReportIssueButtons() {
        openedMomentsAgo(0);
        MainActivity activity = open(MainActivity.class);
        click(activity, "Uninstall");
        Intent delete = started(activity);
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + P, delete.getDataString());

        click(activity, "Report issue");
        // The report button starts a chooser that wraps the mail intent in EXTRA_INTENT; its body
        // carries the app version.
        Intent mail = started(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("support@homeswitch.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Home Switch: Report Issue", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App Version: 10025"));

        // With activity checks on, starting an intent nothing resolves throws, so the report
        // button shows a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(activity, "Report issue");
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }
}
