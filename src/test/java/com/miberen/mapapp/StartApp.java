package com.miberen.mapapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import stubs.server.StubServers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way a user does, with Robolectric as the host: the launcher activity of the manifest
 * (or -Dstart.activity=CLASS), then every activity the app starts in turn. -Dstart.click=Text1,Text2 clicks
 * the buttons with these texts (or the list rows that contain them), one after the other, as a user would. Prints the screen shown and its visible
 * views and writes target/start-screen.png. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        int port = StubServers.start();
        Context ctx = RuntimeEnvironment.getApplication();
        // the device's storage has 200 MB free
        for (File dir : new File[]{ctx.getFilesDir(), ctx.getExternalFilesDir(null)}) {
            ShadowStatFs.registerStats(dir, 100_000, 50_000, 50_000);
        }
        // the app's own map server is a setting: here it is the stub on this machine
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(EndpointConfig.PREF_BASE, "http://127.0.0.1:" + port + "/maps_web/json/").commit();
        hostServices(ctx);
        String name = System.getProperty("start.activity", "");
        Intent intent = name.isEmpty() ? ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName())
                : new Intent().setClassName(ctx, name);
        Activity activity = follow(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get());
        for (String text : System.getProperty("start.click", "").split(",")) {
            if (text.isEmpty()) continue;
            View button = find(root(activity), text);
            if (button == null) throw new AssertionError("No button '" + text + "' on " + activity.getClass().getName());
            click(button);
            activity = follow(activity);
        }
        View root = root(activity);
        System.out.println("Screen shown: " + activity.getClass().getName());
        print(root, "  ");
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        // the host draws no frames: draw some, as the screen would, so the map asks for its tiles and shows them
        for (int frame = 0; frame < 10; frame++) {
            root.draw(new Canvas(bitmap));
            idle();
        }
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }

    /**
     * As the system does: the app's content providers are created at its start, and binding hands the service's
     * binder to the app: the tracking service's, and the BRouter routing app's (its stand-in in stubs/java, as that
     * app is not installed here).
     */
    static void hostServices(Context ctx) throws Exception {
        // Robolectric gives each test its own data directories but keeps static state: FileProvider's roots, cached
        // from an earlier test's directories, are dropped, as a new process has none.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        for (ProviderInfo info : ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(ctx, TrackingService.class), service.onBind(new Intent(ctx, TrackingService.class)));
        Intent brouter = new Intent().setClassName("btools.routingapp", "btools.routingapp.BRouterService");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(brouter,
                brouter.getComponent(), Robolectric.buildService(btools.routingapp.BRouterService.class).create().get().onBind(brouter));
    }

    /** Lets the app run, then moves on to each activity it starts, as the system would. */
    static Activity follow(Activity activity) throws Exception {
        for (int hop = 0; hop < 10; hop++) {
            idle();
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) return activity;
            Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(c, next).setup().get();
        }
        return activity;
    }

    static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** The topmost window: a shown dialog, else the activity's decor view. */
    static View root(Activity activity) {
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                    return ((DialogFragment) f).getDialog().getWindow().getDecorView();
                }
            }
        }
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) return d.getWindow().getDecorView();
        return activity.getWindow().getDecorView();
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView) {
            String shown = ((TextView) v).getText().toString().trim();
            if (v.isClickable() && text.equalsIgnoreCase(shown)) return v;
            if (v.getParent() instanceof AdapterView && shown.contains(text)) return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** A button is clicked; a row of a list is picked the way the list reports a tap. */
    static void click(View v) {
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int pos = list.getPositionForView(v);
            list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        } else {
            v.performClick();
        }
    }

    static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() > 0 ? safeName(v) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }

    static String safeName(View v) {
        try {
            return " #" + v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
