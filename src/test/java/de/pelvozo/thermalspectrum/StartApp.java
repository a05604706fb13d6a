/*
 * Launches MainActivity the way the system does, via the package manager's launch intent. It then
 * moves it through create, start, resume and visible, giving the main looper 1.5 seconds to run
 * whatever the timer thread posts. Finally it draws the decor view into an ARGB bitmap, writes it
 * as a PNG and prints the file's full path.
 */
package de.pelvozo.thermalspectrum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does, from the manifest's launcher intent, on a phone-sized screen,
 * and writes what the window shows to target/screen.png. Run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the launcher entry declared in the manifest, so the activity starts with the
        // intent Android would send it.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch)
                .create().start().resume().visible().get();
        // the refresh timer runs on its own thread, in real time
        for (int i = 0; i < 15; i++) {
            Thread.sleep(100);
            // Each idle runs the main-thread work the timer thread has posted since the last pass.
            shadowOf(Looper.getMainLooper()).idle();
        }
        View window = activity.getWindow().getDecorView();
        // The window's size follows the qualifiers: 411 by 891 dp at the configured density.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect on the output.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(file.getAbsolutePath());
    }
}
