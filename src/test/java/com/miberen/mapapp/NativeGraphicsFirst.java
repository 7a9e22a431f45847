package com.miberen.mapapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.nativeruntime.DefaultNativeRuntimeLoader;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * The host's set-up before each test: Robolectric's native graphics write and read a picture file on the test's
 * main thread first, so they are set up before the map's and the downloads' threads read tiles (when their first
 * use came from those threads, the test JVM was seen to die, "Class not found", or hang).
 */
public class NativeGraphicsFirst implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) return;
        DefaultNativeRuntimeLoader.injectAndLoad();
        try {
            File probe = File.createTempFile("probe", ".png");
            try (OutputStream out = new FileOutputStream(probe)) {
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            BitmapFactory.decodeFile(probe.getAbsolutePath());
            probe.delete();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
