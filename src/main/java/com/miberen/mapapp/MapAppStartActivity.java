/*
 * Runs the app's start-up sequence before handing off to the main map screen. On a fresh start it
 * first makes sure the license was accepted, showing the license dialog and, when configured, an
 * ad-consent step, and then asks for a cache root. Once that is done it runs InitTask on a
 * background thread, which reports progress to the bar and returns error bit flags. Billing setup
 * then calls checkPermissionsAndStart, which either launches the map activity or shows a dialog.
 * Dialog and permission callbacks carry integer action codes (1, 2, 3, 5, 17) that decide whether
 * to launch, pick a cache root, request storage permission or finish.
 */
package com.miberen.mapapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.miberen.mapapp.dlg.PermissionRationaleDialog;
import app.waypoint.ui.MessageDialog;
import com.miberen.mapapp.dlg.CacheRootDialogFragment;
import com.miberen.mapapp.tiles.TileProjection;
import app.util.FileUtils;
import com.miberen.mapapp.util.LocaleUtil;
import app.util.MenuFlags;
import com.miberen.mapapp.util.PrefsUtil;
import app.util.Logger;
import app.util.FragmentNavigator;
import app.util.ThemeHelper;
import app.util.PermissionUtils;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.File;

/**
 * Receives results from the message, permission-rationale and cache-root dialogs and from runtime
 * permission requests, so most of the flow after onCreate comes back through the callback methods
 * below.
 */
public class MapAppStartActivity extends FragmentActivity implements MessageDialog.DialogListener, CacheRootCallbacks,
        CacheRootDialogFragment.Listener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Holds no state; it is exposed only as a static member.
     */
    public static final Companion Companion = new Companion(null);

    /**
     * Set only in onCreate on a fresh start; when true, launchMapActivity adds the "frst.strt"
     * extra.
     */
    private boolean licenseNotAccepted;
    /**
     * Set to false by InitTask when the app has an inbox and no pending action; when true,
     * launchMapActivity opens the new-message view.
     */
    private boolean openNewMessages;

    private ProgressBar progressBar;

    private TextView progressStatusTv;

    private SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Does storage checks and one-time setup off the UI thread and returns a bit mask of ERR_*
     * flags; the result goes to showResult on the UI thread.
     */
    private class InitTask extends AsyncTask<Void, Integer, Integer> {

        /**
         * Last progress step published (9); onCreate sets the bar's max to PRG_DONE + 1 = 10.
         */
        private static final int PRG_DONE = 9;

        /**
         * Bit 0 (value 1) is set when the cache root is invalid and bit 1 (value 2) when it is
         * valid but low on space; only one can be set, because the space check runs only for a
         * valid root.
         */
        private static final int ERR_STORAGE_ROOT_NOT_AVAILABLE = 1 << 0;
        private static final int ERR_CACHE_ROOT_AVAILABLE_SPACE_TOO_SMALL = 1 << 1;

        private long layerId;

        private final Context appContext;
        private final MapAppSpecifics specifics;

        /**
         * Collects the ERR_* bits during one doInBackground run and is returned as the task
         * result.
         */
        private int errorFlags = 0;

        public InitTask() {
            Context ctx = getApplicationContext();
            this.appContext = ctx;
            this.specifics = MapAppSpecificsProvider.getInstance(ctx);
        }

        private void checkpoint() {
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // The mask is rebuilt from zero on each run, so flags from an earlier run cannot leak
            // into this one.
            errorFlags = 0;
            try {
                publishProgress(1);
                specifics.preInit();
                publishProgress(3);
                checkpoint();

                File cacheRoot = MapAppUtils.INSTANCE.getCacheRootDir(appContext);

                // With an invalid root, every later step is skipped (initializers, scale,
                // projection, tracking service) and the result is 1.
                if (!FileUtils.INSTANCE.isValidRoot(cacheRoot)) {
                    errorFlags |= ERR_STORAGE_ROOT_NOT_AVAILABLE;
                } else {
                    // The low-space flag needs the directory to already exist and report less than
                    // 1024 * 1024 = 1,048,576 free; a missing directory is not flagged.
                    if (cacheRoot.exists() && FileUtils.INSTANCE.getFreeSpace(cacheRoot) < (1024 * 1024)) {
                        errorFlags |= ERR_CACHE_ROOT_AVAILABLE_SPACE_TOO_SMALL;
                    }

                    // Initializers run in array order with the same cache root; a null or empty
                    // array is skipped.
                    AppStartInitializer[] initializers = specifics.getInitializers(getApplication());
                    if (initializers != null && initializers.length > 0) {
                        for (AppStartInitializer ci : initializers) {
                            ci.initialize(appContext, cacheRoot);
                        }
                    }

                    // compute the initial map scale if we haven't done that yet
                    if (Build.VERSION.SDK_INT >= 11) {
                        SharedPreferences prefs = getPrefs();
                        // "bs.inited" makes this run once per install: the first run stores the
                        // clamped display density as "map.scale", and later runs keep whatever
                        // value is stored.
                        if (!prefs.getBoolean("bs.inited", false)) {
                            Display disp = getWindowManager().getDefaultDisplay();
                            DisplayMetrics dm = new DisplayMetrics();
                            disp.getMetrics(dm);
                            float defDispScaleOffset = MapAppUtils.INSTANCE.clampScale(dm.density, 2);
                            SharedPreferences.Editor edit = getPrefs().edit();
                            edit.putFloat("map.scale", defDispScaleOffset);
                            edit.putBoolean("bs.inited", true);
                            edit.apply();
                        }
                    }
                    checkpoint();

                    publishProgress(4);
                    SharedPreferences prefs = getPrefs();
                    layerId = prefs.getLong("map.layer.id", -1);
                    // A missing preference reads as -1 and is raised to 0, so layerId is never
                    // negative.
                    layerId = Math.max(0, layerId);

                    // initialize the tile projection
                    TileProjection.INSTANCE.init(appContext);
                    publishProgress(5);

                    specifics.postInit(appContext);

                    if (getResources().getBoolean(R.bool.app_has_inbox)) {
                        publishProgress(6);
                        if (specifics.getPendingAction() != null) {
                            getIntent().getExtras();
                            throw null;
                        } else {
                            // Without a pending action the map opens normally rather than on the
                            // message list.
                            MapAppStartActivity.this.openNewMessages = false;
                        }
                    }
                    checkpoint();

                    // start the tracking service
                    publishProgress(7);
                    // The tracking service is started only on the valid-root path, after
                    // post-init.
                    startService(new Intent(MapAppStartActivity.this, TrackingService.class));
                    checkpoint();

                    publishProgress(9);
                }
            } catch (Exception e) {
                // Any exception is logged and swallowed, so the task still returns whatever flags
                // were set before the failure; a failure with no flags set returns 0 and start-up
                // goes on as if it succeeded.
                Logger.e(e);
            }

            return errorFlags;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Only the first value is read; publishProgress is always called here with a single
            // step number.
            int prg = values[0];

            progressBar.setProgress(prg);

            // Only steps 2, 3 and 6 change the status text; other steps just move the bar and
            // leave the last text in place.
            switch (prg) {
                case 2:
                    // fall through
                case 3:
                    progressStatusTv.setText(getString(R.string.checking_cachedir));
                    break;
                case 6:
                    progressStatusTv.setText("Checking for new messages...");
                    break;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            showResult(result);
        }

        protected void showResult(int errorFlags) {
            MapAppStartActivity activity = MapAppStartActivity.this;
            // When LocaleUtil reports the activity as inactive, nothing is shown or launched and
            // the activity stays on the progress screen.
            if (LocaleUtil.INSTANCE.isActive(activity)) {
                IabHelper iabHelper = specifics.getIabHelper(activity.getApplication());
                // The init result is handed to the setup listener, and the permission and launch
                // decision waits until billing setup finishes.
                if (iabHelper.isSupported(activity)) {
                    iabHelper.startSetup(activity.getApplication(), new IabSetupListener(activity, errorFlags));
                } else {
                    // A non-cancelable dialog with no negative button and action 5; confirming it
                    // goes through onDialogResult, which launches the map activity.
                    MessageDialog dlg = new MessageDialog();
                    Bundle args = new Bundle();
                    args.putString("title", activity.getString(R.string.error));
                    args.putString("msg", activity.getString(R.string.mapapp_start_was_shutdown));
                    args.putString("bt.pos.txt", activity.getString(R.string.ok));
                    args.putBoolean("dlg_cnc", false);
                    args.putBoolean("bt.neg.visible", false);
                    args.putInt("action", 5);
                    dlg.setArguments(args);
                    FragmentNavigator.INSTANCE.show(activity.getSupportFragmentManager(), dlg, true, null);
                }
            }
        }
    }

    /**
     * Turns the init result into the next screen: 0 launches the map, 2 shows a low-space warning
     * (action 1), and 1 shows a permission rationale (action 3) or a cache-root message (action
     * 2).
     */
    @SuppressLint("NewApi")
    private void checkPermissionsAndStart(int errorFlags) {
        // Clears the pending-request mark set in startInitTask, since init has finished.
        PermissionUtils.INSTANCE.setRequestPending(this, false);

        boolean shown;

        // For example, flags 2 skip the storage branch and show the warning; either button path
        // there leads to launchMapActivity or finish.
        if (errorFlags == 0) {
            launchMapActivity();
        } else if (MenuFlags.INSTANCE.has(errorFlags, InitTask.ERR_CACHE_ROOT_AVAILABLE_SPACE_TOO_SMALL)) {
            MessageDialog dlg = new MessageDialog();
            Bundle args = new Bundle();
            args.putString("title", getString(R.string.warning));
            args.putString("msg", getString(R.string.msg_low_on_space));
            args.putString("bt.pos.txt", getString(R.string.ok));
            args.putString("bt.neg.txt", getString(R.string.cancel));
            args.putInt("action", 1);
            dlg.setArguments(args);
            FragmentNavigator.INSTANCE.show(getSupportFragmentManager(), dlg, true, null);
        } else if (MenuFlags.INSTANCE.has(errorFlags, InitTask.ERR_STORAGE_ROOT_NOT_AVAILABLE)) {
            shown = false;
            // From KitKat on, the rationale dialog is shown only when a secondary external
            // directory exists; it is added with commitAllowingStateLoss, so it does not throw if
            // state is already saved.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                File extDir = MapAppUtils.INSTANCE.getSecondaryExternalDir(this);
                if (extDir != null) {
                    PermissionRationaleDialog prd = new PermissionRationaleDialog();
                    Bundle args = new Bundle();
                    args.putInt("action", 3);
                    args.putString("bt.neg.txt", getString(R.string.cancel));
                    args.putString("bt.pos.txt", getString(R.string.allow));
                    prd.setArguments(args);
                    getSupportFragmentManager().beginTransaction().add(prd, "dialog").commitAllowingStateLoss();
                    shown = true;
                }
            }

            // The fallback when the rationale dialog was not shown, either on older platforms or
            // when no secondary directory was found.
            if (!shown) {
                MessageDialog dlg = new MessageDialog();
                Bundle args = new Bundle();
                args.putString("title", getString(R.string.msg_cache_root_not_available_caption));
                args.putString("msg", getString(R.string.msg_cache_root_not_available));
                args.putString("bt.pos.txt", getString(R.string.allow));
                args.putString("bt.neg.txt", getString(R.string.cancel));
                args.putInt("action", 2);
                dlg.setArguments(args);
                FragmentNavigator.INSTANCE.show(getSupportFragmentManager(), dlg, true, null);
            }
        }
    }

    /**
     * The "dlg.cache_root" tag is how onRequestPermissionsResult finds this dialog again to
     * refresh it.
     */
    private void showCacheRootDialog() {
        DialogFragment crdlg = new CacheRootDialogFragment();
        crdlg.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme);
        crdlg.show(getSupportFragmentManager(), "dlg.cache_root");
    }

    /**
     * Finishes this activity, so back navigation from the selection screen does not return to the
     * start screen.
     */
    private void openCacheRootSelection() {
        Intent intent = new Intent(this, CacheRootSelectionActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Marks a request as pending before starting; checkPermissionsAndStart clears it. Each call
     * creates a new task because an AsyncTask can be executed only once.
     */
    private void startInitTask() {
        PermissionUtils.INSTANCE.setRequestPending(this, true);

        InitTask initTask = new InitTask();
        initTask.execute();
    }

    /**
     * Carries the init result through the asynchronous billing setup so it can be passed on to
     * checkPermissionsAndStart.
     */
    private class IabSetupListener implements IabHelper.SetupListener {

        final MapAppStartActivity activity;
        final int errorFlags;

        IabSetupListener(MapAppStartActivity activity, int errorFlags) {
            this.activity = activity;
            this.errorFlags = errorFlags;
        }

        @Override
        public void onInitFinished(MapSettings.BillingStateResult result) {
            // A result that arrives after the activity began finishing is ignored.
            if (!activity.isFinishing()) {
                Logger.i("IAB setup finished with state " + result);
                // Any state other than ERROR continues start-up; ERROR shows the result message in
                // a dialog with action 5, where OK launches the map and Cancel finishes.
                if (result.getKind() != MapSettings.BillingStateResult.BillingState.ERROR) {
                    activity.checkPermissionsAndStart(errorFlags);
                } else {
                    MessageDialog dlg = new MessageDialog();
                    Bundle args = new Bundle();
                    args.putString("title", activity.getString(R.string.error));
                    args.putString("msg", result.getMessage());
                    args.putString("bt.pos.txt", activity.getString(R.string.ok));
                    args.putString("bt.neg.txt", activity.getString(R.string.cancel));
                    args.putInt("action", 5);
                    dlg.setArguments(args);
                    FragmentNavigator.INSTANCE.show(activity.getSupportFragmentManager(), dlg, true, null);
                }
            }
        }
    }

    /**
     * The target class comes from the app-specific provider; the intent copies the incoming action
     * only if that action is registered, and this activity finishes after starting the target.
     */
    private void launchMapActivity() {
        Intent intent = new Intent(MapAppStartActivity.this, MapAppSpecificsProvider.getInstance(this).getMainActivityClass());
        if (licenseNotAccepted) {
            intent.putExtra("frst.strt", true);
        }

        String action = getIntent().getAction();
        if (action != null && ActionRegistry.INSTANCE.getActions().contains(action)) {
            intent.putExtra("as_action", action);
        }

        if (openNewMessages) {
            Logger.i("Start Map Activity with message list");
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("com.miberen.view.what", "view_new_msgs");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    /**
     * Positive answers on actions 1, 2, 3 and 5 all go on to the map activity; other actions do
     * nothing.
     */
    @Override
    public void onDialogResult(int action, Intent data) {
        switch (action) {
            case 1:
            case 2:
            case 3:
            case 5:
                launchMapActivity();
                break;
        }
    }

    /**
     * Dismissing any message dialog ends start-up without launching.
     */
    @Override
    public void onDialogDismissed() {
        finish();
    }

    @Override
    public void onDialogNoop(int action) {

    }

    /**
     * Only the error dialogs (action 5) finish on cancel; cancelling the low-space or storage
     * dialogs leaves the activity open.
     */
    @Override
    public void onDialogCancelAction(int action) {
        if (action == 5) finish();
    }

    /**
     * Fixes the theme and locale, sets preference defaults, initializes the license manager and,
     * on a fresh start only, either shows the license flow or starts init.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences prefs = getPrefs();
        // The night mode or theme is set before super.onCreate so the activity is created with it.
        if (!ThemeHelper.INSTANCE.isDarkThemeSupported(this)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else {
            ThemeHelper.INSTANCE.applyThemeFromPrefs(prefs);
        }
        super.onCreate(savedInstanceState);
        Context appContext = getApplicationContext();
        Logger.init(appContext);
        // The false argument means the defaults are applied only if they have not been applied
        // before, so existing user values are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        PrefsUtil prefsUtil = PrefsUtil.INSTANCE;
        prefsUtil.setDefault(this, R.xml.prefs_debug_mode, false);
        prefsUtil.setDefault(this, R.xml.prefs_debug_tracking, false);
        prefsUtil.setDefault(this, R.xml.prefs_debug_tiles, false);
        prefsUtil.setDefault(this, R.xml.prefs_debug_tile_cache_stat, false);
        prefsUtil.setDefault(this, R.xml.prefs_debug_background_jobs, false);
        prefsUtil.setDefault(this, R.xml.prefs_debug_performance, false);
        prefsUtil.setDefault(this, R.xml.prefs_debug_internal, false);
        prefsUtil.setDefault(this, R.xml.prefs_debug_wpserver_con, false);
        prefsUtil.setDefault(this, R.xml.prefs_debug_route_archive, false);
        prefsUtil.setDefault(this, R.xml.prefs_debug_sc_ordering, false);
        prefsUtil.setDefault(this, R.xml.prefs_debug_hgt, false);

        LicenseManager licenseManager = LicenseManager.Companion.get(this);
        licenseManager.init(this, getPrefs(), false);

        // The locale is changed only when a custom value other than "default" is stored and
        // differs from the active one.
        if (LocaleUtil.INSTANCE.isCustomLocaleEnabled()) {
            String customLocale = prefs.getString("cb_custom_locale", null);
            if (customLocale != null && !"default".equals(customLocale)) {
                String activeLocale = LocaleUtil.INSTANCE.getLocale(getBaseContext());
                if (!customLocale.equals(activeLocale)) {
                    LocaleUtil.INSTANCE.setLocale(getBaseContext(), customLocale);
                }
            }
        }

        setContentView(R.layout.mapapp_start_progress);

        progressBar = findViewById(R.id.progress_bar);
        // Max is 10 while the last published step is 9, so the bar never reaches full.
        progressBar.setMax(InitTask.PRG_DONE + 1);
        progressBar.setProgress(1);

        progressStatusTv = findViewById(R.id.tv_progress);

        // Skipped on recreation, so the license dialog, the init task and the launch counter run
        // once per fresh start.
        if (savedInstanceState == null) {
            licenseNotAccepted = !prefs.getBoolean("lic.accepted", false);
            if (licenseNotAccepted) {
                boolean handled = false;
                final FragmentManager fm = getSupportFragmentManager();
                final LicenseDialogFragment licAndPPDlg = new LicenseDialogFragment();

                // When an ad-consent manager exists, the license dialog is added only from the
                // consent callback, on the UI thread, with the EU-consent tab enabled if consent
                // applies.
                if (getResources().getBoolean(R.bool.app_shows_eu_ad_consent)) {
                    Context ctx = getApplicationContext();
                    MapAppSpecifics specifics = MapAppSpecificsProvider.getInstance(ctx);
                    AdConsentManager adConsentManager = specifics.getAdConsentManager(ctx);
                    if (adConsentManager != null) {
                        adConsentManager.requestConsent(ctx, adConsentInfo -> {
                            Logger.i("adConsentInfo: " + adConsentInfo);
                            runOnUiThread(() -> {
                                if (adConsentInfo.isEuConsent()) {
                                    Bundle args = new Bundle();
                                    args.putBoolean("euAdsConsentTab", true);
                                    licAndPPDlg.setArguments(args);
                                }
                                // commitAllowingStateLoss is used because the callback can arrive
                                // after the activity state has been saved.
                                fm.beginTransaction().add(R.id.content, licAndPPDlg, "lic").commitAllowingStateLoss();
                            });

                            return Unit.INSTANCE;
                        });

                        // Marks the dialog as handled so the synchronous add below does not add it
                        // a second time.
                        handled = true;
                    }
                }

                if (!handled) fm.beginTransaction().add(R.id.content, licAndPPDlg, "lic").commit();
            } else {
                startInitTask();
            }

            // Counts fresh starts; for example, a stored value of 4 becomes 5.
            int pc = prefs.getInt("app_sc", 0);
            prefs.edit().putInt("app_sc", pc + 1).apply();
        }
    }

    /**
     * From KitKat on, init waits for a cache root to be chosen through onCacheRootSelected; older
     * platforms start init at once.
     */
    @Override
    public void onLicenseAccepted() {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.putBoolean("lic.accepted", true);
        edit.apply();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            showCacheRootDialog();
        } else {
            startInitTask();
        }
    }

    @Override
    public void onCacheRootSelected(File cr) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        edit.putString("sdcard.cache.root", cr.getAbsolutePath());
        edit.putBoolean("cache_selected_from_list", true);
        edit.apply();

        startInitTask();
    }

    /**
     * Actions 2 and 3 open the full cache-root picker; 17 requests write permission and reuses 17
     * as the request code; 1 and 5 finish.
     */
    @Override
    public void onPermissionDialogResult(int action, Intent data) {
        switch (action) {
            case 2:
            case 3:
                openCacheRootSelection();
                break;
            case 17:
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
                break;
            case 1:
            case 5:
                finish();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty or denied result for any request code finishes the activity.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            finish();
            return;
        }

        switch (requestCode) {
            // Refreshes the cache-root dialog if it is still attached, so it can reflect the newly
            // granted access.
            case 17:
                Fragment f = getSupportFragmentManager().findFragmentByTag("dlg.cache_root");
                if (f != null) {
                    CacheRootDialogFragment crd = (CacheRootDialogFragment) f;
                    crd.refresh();
                }
                break;
        }
    }

    /**
     * A static holder with a private constructor, reachable only through the public one that takes
     * the marker argument.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
