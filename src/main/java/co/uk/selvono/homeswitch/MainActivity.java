package co.uk.selvono.homeswitch;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {
    private static final int ADS_ON_FAIL_COUNT = 5;
    private static final String TAG = MainActivity.class.getName();
    private static final int TIME_SINCE_LAST = 5;
    private static final String PREF_LAST_USED = "LAST_USED";
    private static final String PREF_FAILS_SINCE_SUCCESS = "FAILS_SINCE_SUCCESS";
    private static final String PREFS_FILE = "hsPrefs";
    private static final boolean IS_TEST_RELEASE = false;
    private static final String LAUNCHER_ALIAS_1 = ".LauncherAlias1";
    private static final String LAUNCHER_ALIAS_2 = ".LauncherAlias2";
    static final String propNameMiui = "ro.miui.ui.version.name";
    static final String propNameEmui = "ro.build.version.emui";
    static final String propNameColorOs = "ro.build.version.opporom";
    static final String propNameFireOs = "ro.build.version.fireos";
    static final String propNameFlyme = "ro.custom.build.version";
    private static boolean isUnsupportedOS = false;
    private static boolean isMiui = false;
    private static boolean isEmui = false;
    private static boolean isColorOs = false;
    private static boolean isFireOs = false;
    private static boolean isFlyme = false;
    static String DONATE_KEY_PACKAGE = "example.donate.key";
    public static boolean hasTested = false;
    private static final String PREFS_HAS_TESTED = "HAS_TESTED";
    private static int sLastRunVersion = 0;

            CardView mCvUnsupported, mCvRateLimit;
            TextView mTvUnsupportedTitle, mTvUnsupportedBody;
    PublisherInterstitialAd mPublisherInterstitialAd;
    private View parentView;
    static SharedPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        settings = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        sLastRunVersion = settings.getInt("LAST_RUN_VERSION", 0);
        hasTested = getHasTested();
        if (!hasTested) {
        } else {
            setHasTested(true);
        }
        parentView = findViewById(R.id.layout_activity_main);
        mCvUnsupported = (CardView) findViewById(R.id.cvUnsupported);
        mCvRateLimit = (CardView) findViewById(R.id.cvRateLimit);
        mTvUnsupportedTitle = (TextView) findViewById(R.id.tvUnsupportedTitle);
        mTvUnsupportedBody = (TextView) findViewById(R.id.tvUnsupportedBody);
        mPublisherInterstitialAd = new PublisherInterstitialAd(this);
        mPublisherInterstitialAd.setAdUnitId(getString(R.string.inter_ad_unit_id));
        requestNewInterstitial();
        mPublisherInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        checkFirstNew();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_changelog:
                showChangelog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void requestNewInterstitial() {
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("9076F2A0FC655F1A06CE9CFDE7B57E26")
                .addTestDevice("D7D9161BE488DCCD0CBB57A0A4C6C989")
                .addTestDevice("AFC653267A87878C20FF86F5E5A53310")
                .build();

        mPublisherInterstitialAd.loadAd(adRequest);
    }

    public boolean getHasTested() {
        return settings.getBoolean(PREFS_HAS_TESTED, false);
    }

    public void setHasTested(boolean mHasTested) {
        hasTested = mHasTested;
        settings.edit().putBoolean(PREFS_HAS_TESTED, mHasTested).commit();
    }

    public long getPrefLastUsed() {
        return settings.getLong(PREF_LAST_USED, 0);
    }

    public void setPrefLastUsed(Long time) {
        settings.edit().putLong(PREF_LAST_USED, time).commit();
    }

    public int getPrefFailsSinceSuccess() {
        return settings.getInt(PREF_FAILS_SINCE_SUCCESS, 0);
    }

    public void setPrefFailsSinceSuccess(int fails) {
        settings.edit().putInt(PREF_FAILS_SINCE_SUCCESS, fails).commit();
        if (fails % ADS_ON_FAIL_COUNT == 0 && fails > 0) {
            showAdOnFail();
        }
    }

    public void showAdOnFail() {
        boolean donated = isPackageInstalled(MainActivity.DONATE_KEY_PACKAGE, this);
        if (donated) {
            thanksSnackbar("Thanks for donating and help to make Home Switch better!");
        } else if (hasTested) {
            thanksSnackbar("Thanks for testing and help to make Home Switch better!");
        } else if (mPublisherInterstitialAd.isLoaded() && !donated) {
            mPublisherInterstitialAd.show();
        }
    }

    public void thanksSnackbar(String mMessage) {
        Snackbar snackbar = Snackbar.make(parentView, mMessage, Snackbar.LENGTH_LONG);
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_accent_24dp, 0, 0, 0);
        textView.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.snackbar_icon_padding));
        snackbar.show();
    }

    public void checkFirstNew() {
        mCvUnsupported.setVisibility(View.GONE);
        mCvRateLimit.setVisibility(View.GONE);
        if (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - getPrefLastUsed()) > TIME_SINCE_LAST) {
            setPrefLastUsed(System.currentTimeMillis());
            setPrefFailsSinceSuccess(0);
            if (getMIUI() || getColorOS() || (getFlyme() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                if (canCallPreferredList()) {
                    launchPreferredPicker();
                } else if (canCallActionHomeSettings()) {
                    launchHomeSettings();
                } else {
                    isUnsupportedOS = true;
                    mCvUnsupported.setVisibility(View.VISIBLE);
                    if (isMiui) {
                        mTvUnsupportedTitle.setText(R.string.miui_title);
                        mTvUnsupportedBody.setText(R.string.miui_text);
                        setPrefFailsSinceSuccess(getPrefFailsSinceSuccess() + 1);
                    }
                    if (isColorOs) {
                        mTvUnsupportedTitle.setText(R.string.coloros_title);
                        mTvUnsupportedBody.setText(R.string.coloros_text);
                        setPrefFailsSinceSuccess(getPrefFailsSinceSuccess() + 1);
                    }
                    if (isFireOs) {
                        mTvUnsupportedTitle.setText(R.string.fireos_title);
                        mTvUnsupportedBody.setText(R.string.fireos_text);
                        setPrefFailsSinceSuccess(getPrefFailsSinceSuccess() + 1);
                    }
                    if (isFlyme) {
                        mTvUnsupportedTitle.setText(R.string.flyme_title);
                        mTvUnsupportedBody.setText(R.string.flyme_text);
                        setPrefFailsSinceSuccess(getPrefFailsSinceSuccess() + 1);
                    }
                }
            } else {
                setHome();
            }
        } else {
            mCvRateLimit.setVisibility(View.VISIBLE);
            alertNewVersion();
            Snackbar.make(parentView, "Not enough time has passed since the last attempt.",
                    Snackbar.LENGTH_LONG).
                    setAction("Try again", tryAgain()).show();
            setPrefFailsSinceSuccess(getPrefFailsSinceSuccess() + 1);
        }
    }

    public void checkFirst(View v) {
        checkFirstNew();
    }

    public void checkFirst() {
        mCvUnsupported.setVisibility(View.GONE);
        mCvRateLimit.setVisibility(View.GONE);
        if ((getMIUI() || getColorOS() || getFireOS() || (getFlyme() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP))) {
            isUnsupportedOS = true;
            mCvUnsupported.setVisibility(View.VISIBLE);
            if (isMiui) {
                mTvUnsupportedTitle.setText(R.string.miui_title);
                mTvUnsupportedBody.setText(R.string.miui_text);
                setPrefFailsSinceSuccess(getPrefFailsSinceSuccess() + 1);
            }
            if (isColorOs) {
                mTvUnsupportedTitle.setText(R.string.coloros_title);
                mTvUnsupportedBody.setText(R.string.coloros_text);
                setPrefFailsSinceSuccess(getPrefFailsSinceSuccess() + 1);
            }
            if (isFireOs) {
                mTvUnsupportedTitle.setText(R.string.fireos_title);
                mTvUnsupportedBody.setText(R.string.fireos_text);
                setPrefFailsSinceSuccess(getPrefFailsSinceSuccess() + 1);
            }
        } else if (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - getPrefLastUsed()) > TIME_SINCE_LAST) {
            try {
                setPrefLastUsed(System.currentTimeMillis());
                setPrefFailsSinceSuccess(0);
                setHome();
            } catch (SecurityException e) {
                Toast.makeText(this, "SecurityException", Toast.LENGTH_SHORT).show();
            }
        } else {
            mCvRateLimit.setVisibility(View.VISIBLE);
            alertNewVersion();
            setPrefFailsSinceSuccess(getPrefFailsSinceSuccess() + 1);
            Snackbar.make(parentView, "Not long enough has passed since the last attempt. (" + Long.toString(TIME_SINCE_LAST - TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - settings.getLong(PREF_LAST_USED, 0))) + ")",
                    Snackbar.LENGTH_LONG).
                    setAction("Try again", tryAgain()).show();
        }
    }

    private void setHome() {
        if (getEMUI()) {
            mCvUnsupported.setVisibility(View.VISIBLE);
            mTvUnsupportedTitle.setText(R.string.emui_title);
            mTvUnsupportedBody.setText(R.string.emui_text);
            launchPreferredPicker();
        } else if (getFireOS()) {
            mCvUnsupported.setVisibility(View.VISIBLE);
            mTvUnsupportedTitle.setText(R.string.fireos_title);
            mTvUnsupportedBody.setText(R.string.fireos_text);
            launchPreferredPicker();
        } else if (getFlyme()) {
            mCvUnsupported.setVisibility(View.VISIBLE);
            mTvUnsupportedTitle.setText(R.string.flyme_title);
            mTvUnsupportedBody.setText(R.string.flyme_text);
            launchPreferredPicker();
        } else {
            String p = getPackageName();
            PackageManager pm = getPackageManager();
            ComponentName alias1 = new ComponentName(p, p + LAUNCHER_ALIAS_1);
            ComponentName alias2 = new ComponentName(p, p + LAUNCHER_ALIAS_2);
            // Swap which launcher alias is enabled so the system forgets the default home app
            int alias1State;
            if (pm.getComponentEnabledSetting(alias1) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                alias1State = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            } else {
                alias1State = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            }

            pm.setComponentEnabledSetting(alias1, alias1State, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(alias2, PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    + PackageManager.COMPONENT_ENABLED_STATE_DISABLED - alias1State, PackageManager.DONT_KILL_APP);
            pm.clearPackagePreferredActivities(p);
            Intent i = new Intent();
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
            finish();
        }
    }

    public void launchPreferredPicker() {
        if (canCallPreferredList()) {
            Intent i = new Intent();
            i.setClassName("com.android.settings", "com.android.settings.Settings$PreferredListSettingsActivity");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
        } else {
            Snackbar.make(parentView,
                    "Unable to launch preferred application picker.",
                    Snackbar.LENGTH_LONG)
                    .setAction("Open system settings", mOclHomeSettings()).show();
        }
    }

    public void launchHomeSettings(View v) {
        launchHomeSettings();
    }

    public void launchHomeSettings() {
        Intent i;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isUnsupportedOS) {
            i = new Intent(Settings.ACTION_HOME_SETTINGS);
        } else {
            i = new Intent(Settings.ACTION_SETTINGS);
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    public View.OnClickListener mOclHomeSettings() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchHomeSettings();
            }
        };
    }

    public View.OnClickListener startIntent(final Intent i) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(i);
            }
        };
    }

    public View.OnClickListener tryAgain() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkFirstNew();
            }
        };
    }

    public void uninstall(View v) {
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:co.uk.selvono.homeswitch"));
        startActivity(intent);
    }

    public void reportIssue(View v) {
        StringBuilder emailText = new StringBuilder();
        emailText.append(System.getProperty("line.separator") + System.getProperty("line.separator"))
                .append(System.getProperty("line.separator") + "----- PLEASE DO NOT EDIT BELOW THIS LINE -----")
                .append(System.getProperty("line.separator") + "App Version: " + String.valueOf(getCurrentVersion()))
                .append(System.getProperty("line.separator") + "Device: " + Build.DEVICE)
                .append(System.getProperty("line.separator") + "OS Level: " + String.valueOf(Build.VERSION.SDK_INT))
                .append(System.getProperty("line.separator") + "Locale: " + Locale.getDefault().getLanguage());
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@homeswitch.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, "Home Switch: Report Issue");
        i.putExtra(Intent.EXTRA_TEXT, emailText.toString());
        try {
            startActivity(Intent.createChooser(i, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isPackageInstalled(String packagename, Context context) {
        PackageManager packageManager = context.getPackageManager();
        boolean installed = true;
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    private void alertNewVersion() {
        int appVersion = getCurrentVersion();
        if (appVersion > sLastRunVersion) {
            showChangelog();
        }
        sLastRunVersion = appVersion;
        settings.edit().putInt("LAST_RUN_VERSION", getCurrentVersion()).commit();
    }

    private void showChangelog() {
        FragmentManager fm = getSupportFragmentManager();
        ChangelogFragment fragment = new ChangelogFragment();
        fragment.show(fm, "changelogFragment");

    }

    private void showAbout() {

        FragmentManager fm = getSupportFragmentManager();
        ChangelogFragment fragment = new ChangelogFragment();
        fragment.show(fm, "changelogFragment");

    }

    private int getCurrentVersion() {
        // Hard-coded version code
        return 10025;
    }

    private boolean getEMUI() {
        String propValue = getPropValue(propNameEmui);
        isEmui = (propValue.length() > 0);
        return isEmui;
    }

    private boolean getMIUI() {
        String propValue = getPropValue(propNameMiui);
        isMiui = (propValue.length() > 0);
        return isMiui;
    }

    private boolean getColorOS() {
        String propValue = getPropValue(propNameColorOs);
        isColorOs = (propValue.length() > 0);
        return isColorOs;
    }

    private boolean getFireOS() {
        String propValue = getPropValue(propNameFireOs);
        isFireOs = (propValue.length() > 0);
        return isFireOs;
    }

    private boolean getFlyme() {
        String propValue = getPropValue(propNameFlyme);
        isFlyme = propValue.contains("Flyme_OS");
        return isFlyme;
    }

    public String getPropValue(String propName) {
        String line;
        String propValue = "";
        BufferedReader br = null;
        try {
            Process p = new ProcessBuilder("/system/bin/getprop", propName).redirectErrorStream(true).start();
            br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            while ((line = br.readLine()) != null) {
                propValue = line;
            }
            p.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return propValue;
    }

    private boolean isIntentCallable(Intent intent) {
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return (list.size() > 0);
    }

    private boolean canCallPreferredList() {
        Intent i = new Intent();
        i.setClassName("com.android.settings", "com.android.settings.Settings$PreferredListSettingsActivity");
        return isIntentCallable(i);
    }

    private boolean canCallActionHomeSettings() {
        Intent i = new Intent(Settings.ACTION_HOME_SETTINGS);
        return isIntentCallable(i);
    }
}
