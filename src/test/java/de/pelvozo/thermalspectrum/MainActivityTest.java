/*
 * Drives MainActivity through Robolectric and checks its views, public fields and saved settings.
 * Settings are read on start from the preferences file "MainActivity" and saved on pause, user
 * leaving, options-menu creation and destroy. Gamma and sigma are stored per palette under keys
 * such as "Lavagamma". The camera is the CurveTable driver, which finds no device here. A test
 * that needs a picture first makes the camera ready through ready(), then compares pixels with a
 * lookup table rebuilt from the activity's palette, gamma and sigma.
 */
package de.pelvozo.thermalspectrum;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;

import app.color.HeatmapColors;
import app.curve.CurveTable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Names the same file the activity uses, so values written here before start() are the ones it
     * reads.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    static MainActivity start() {
        // setup() runs create, start, postCreate, resume and visible, so every listener is already
        // attached when a test clicks.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the refresh task as the timer does, so that the camera is ready. */
    static MainActivity ready(MainActivity activity) {
        // Runs the task on the test thread, so a test need not wait the 1.5 seconds the timer
        // would take.
        activity.refreshTask.run();
        assertTrue(activity.cameraReady);
        return activity;
    }

    /**
     * Mirrors the activity's colour mapping, with sigmaValue used as the bandwidth.
     */
    static int[] lookup(MainActivity activity) {
        HeatmapColors colormap = new HeatmapColors();
        colormap.colors = activity.palette;
        colormap.gamma = activity.gammaValue;
        colormap.bandwidth = activity.sigmaValue;
        return colormap.buildLookupTable();
    }

    static Bitmap preview(MainActivity activity) {
        // The rendered picture is kept as the BitmapDrawable background of previewImage; this cast
        // fails if the activity sets any other kind of drawable.
        return ((BitmapDrawable) activity.previewImage.getBackground()).getBitmap();
    }

    static int[] colors(HeatmapColors.ColorScheme scheme) {
        return new HeatmapColors().paletteColors(scheme);
    }

    @Test
    public void startShowsStoredSettingsAndReadiesTheCamera() throws Exception {
        // commit() writes synchronously, so every value is stored before start() reads it. Note
        // that the gamma and sigma keys carry the palette name as a prefix.
        prefs().edit().putBoolean("usefilter", true).putBoolean("showTemp", false)
                .putBoolean("mirrorImage", true).putBoolean("rotateImage", true).putString("color", "Lava")
                .putInt("Lavagamma", 20).putInt("Lavasigma", 10).putInt("scalefactor", 3).commit();
        MainActivity activity = start();

        assertTrue(activity.ieSwitch.isChecked());
        assertFalse(activity.tempSwitch.isChecked());
        assertTrue(activity.mirrorSwitch.isChecked());
        assertTrue(activity.rotateSwitch.isChecked());
        assertEquals("Lava", activity.colorButton.getText().toString());
        assertArrayEquals(colors(HeatmapColors.ColorScheme.Lava), activity.palette);
        assertEquals(20, activity.gammaBar.getProgress());
        assertEquals(10, activity.sigmaBar.getProgress());
        assertEquals(R.id.rb3, activity.scalingGroup.getCheckedRadioButtonId());
        // The filter setting is passed on to the camera as smoothing.
        assertTrue(activity.camera.smoothing);
        assertFalse(activity.camera.running);
        // Nothing has been rendered yet, so the preview still has its initial width of 383 without
        // legend or scaling.
        assertEquals(383, preview(activity).getWidth());
        // Starting asks for write access to external storage with request code 1.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // Nothing calls the refresh task here, so this waits in real time for the timer thread to
        // set cameraReady.
        Thread.sleep(1500);
        assertTrue(activity.cameraReady);
    }

    @Test
    public void renderMapsEveryGreyLevelThroughTheLookupAndDrawsTheLegend() {
        MainActivity activity = ready(start());
        activity.renderImage();
        Bitmap picture = preview(activity);
        int[] lookup = lookup(activity);

        // The picture is 383 image columns plus 10 legend columns, times the default scale 2: 786
        // wide and 576 high.
        assertEquals((383 + 10) * 2, picture.getWidth());
        assertEquals(288 * 2, picture.getHeight());
        // the sample: grey 48 around a disc of grey 208
        assertEquals(lookup[48], picture.getPixel(10, 10));
        // Source pixel (191, 144), at the middle of the frame, lies in the disc and is drawn at
        // (382, 288) after doubling.
        assertEquals(lookup[208], picture.getPixel(191 * 2, 144 * 2));
        // Column 771 falls inside the legend, which starts at 766. Its top row shows lookup[255]
        // and its bottom row, 575, shows lookup[0].
        assertEquals(lookup[255], picture.getPixel(383 * 2 + 5, 0));
        assertEquals(lookup[0], picture.getPixel(383 * 2 + 5, 288 * 2 - 1));
        boolean white = false;
        // Searches the scaled top-right area, source columns 342 to 382 and rows 0 to 9, for any
        // white pixel of the maximum label.
        for (int x = 342 * 2; x < 383 * 2; x++)
            for (int y = 0; y < 10 * 2; y++)
                white |= picture.getPixel(x, y) == Color.WHITE;
        assertTrue("max label drawn in white", white);
    }

    @Test
    public void colorButtonCyclesPalettesAndKeepsSlidersPerPalette() {
        MainActivity activity = ready(start());
        // Sets gamma on Iron, the starting palette, before cycling away from it.
        activity.gammaBar.setProgress(60);
        List<String> labels = new ArrayList<>();
        // Seven clicks go once round the cycle and back to Iron. Each click re-renders at once,
        // since pixel (10, 10) must already show the new palette's lookup[48].
        for (int i = 0; i < 7; i++) {
            activity.colorButton.performClick();
            labels.add(activity.colorButton.getText().toString());
            assertEquals(lookup(activity)[48], preview(activity).getPixel(10, 10));
        }
        assertEquals(Arrays.asList("NightVision", "CoolWarm", "Rainbow", "Lava", "Whitehot", "Blackhot", "Iron"), labels);
        // Leaving Iron saved its gamma under "Irongamma", and returning restores 60. Sigma shows
        // 35 because no value was stored for it.
        assertEquals(60, prefs().getInt("Irongamma", 0));
        assertEquals(60, activity.gammaBar.getProgress());
        assertEquals(35, activity.sigmaBar.getProgress());
    }

    @Test
    public void unknownStoredPaletteShowsIronColoursAndMovesToIron() {
        // An unknown name is shown as the label and falls back to Iron's colours. The next click
        // then goes to Iron itself, not to the palette after it.
        prefs().edit().putString("color", "Purple").commit();
        MainActivity activity = start();
        assertEquals("Purple", activity.colorButton.getText().toString());
        assertArrayEquals(colors(HeatmapColors.ColorScheme.Iron), activity.palette);
        activity.colorButton.performClick();
        assertEquals("Iron", activity.colorButton.getText().toString());
    }

    @Test
    public void paletteMenuSetsPaletteAndHides() {
        // Only Rainbow has a stored gamma, so every other palette shows the default 50.
        prefs().edit().putInt("Rainbowgamma", 70).commit();
        MainActivity activity = start();
        assertEquals(View.GONE, activity.menuLayout.getVisibility());
        activity.menuButton.performClick();
        assertEquals(View.VISIBLE, activity.menuLayout.getVisibility());
        activity.menuButton.performClick();
        assertEquals(View.GONE, activity.menuLayout.getVisibility());

        // Each row holds a menu button id, the label it must set and the palette whose colours it
        // must load.
        Object[][] buttons = {
                {R.id.btnIron, "Iron", HeatmapColors.ColorScheme.Iron},
                {R.id.btnBlackHot, "Blackhot", HeatmapColors.ColorScheme.BlackHot},
                {R.id.btnCoolWarm, "CoolWarm", HeatmapColors.ColorScheme.CoolWarm},
                {R.id.btnNight, "NightVision", HeatmapColors.ColorScheme.NightVision},
                {R.id.btnLava, "Lava", HeatmapColors.ColorScheme.Lava},
                {R.id.btnRainbow, "Rainbow", HeatmapColors.ColorScheme.Rainbow},
                {R.id.btnWhitehot, "Whitehot", HeatmapColors.ColorScheme.WhiteHot}};
        for (Object[] button : buttons) {
            // Choosing a palette hides the menu, so it is opened again before each choice.
            activity.menuButton.performClick();
            activity.findViewById((Integer) button[0]).performClick();
            assertEquals(button[1], activity.colorButton.getText().toString());
            assertArrayEquals(colors((HeatmapColors.ColorScheme) button[2]), activity.palette);
            assertEquals(button[1].equals("Rainbow") ? 70 : 50, activity.gammaBar.getProgress());
            assertEquals(View.GONE, activity.menuLayout.getVisibility());
        }
        activity.menuButton.performClick();
        activity.closeButton.performClick();
        assertEquals(View.GONE, activity.menuLayout.getVisibility());
    }

    @Test
    public void slidersSetGammaAndSigmaAndRenderOnceReady() {
        MainActivity activity = start();
        // Gamma is 1000 divided by the square of progress: 20 gives 1000/400 = 2.5. Sigma is
        // progress divided by 1000: 50 gives 0.05.
        activity.gammaBar.setProgress(20);
        activity.sigmaBar.setProgress(50);
        assertEquals(2.5, activity.gammaValue, 1e-9);
        assertEquals(0.05, activity.sigmaValue, 1e-9);
        // The camera is not ready yet, so the sliders change the values but nothing is rendered.
        assertEquals(383, preview(activity).getWidth());

        ready(activity).gammaBar.setProgress(40);
        // Progress 40 gives 1000/1600 = 0.625. The picture is redrawn with it, since the camera is
        // now ready.
        assertEquals(1000.0 / 1600, activity.gammaValue, 1e-9);
        assertEquals(lookup(activity)[208], preview(activity).getPixel(191 * 2, 144 * 2));
    }

    @Test
    public void switchesSetTheirSettings() {
        MainActivity activity = start();
        // Each click flips a switch from its default: filter and rotate and mirror turn on,
        // temperature display turns off.
        activity.ieSwitch.performClick();
        activity.tempSwitch.performClick();
        activity.rotateSwitch.performClick();
        activity.mirrorSwitch.performClick();
        assertTrue(activity.useFilter);
        assertTrue(activity.camera.smoothing);
        assertFalse(activity.showTemp);
        assertTrue(activity.rotateImage);
        assertTrue(activity.mirrorImage);
    }

    @Test
    public void scaleGroupSetsTheRenderedScale() {
        MainActivity activity = ready(start());
        // rb3 then gives (383 + 10) × 3 = 1179 columns. Clearing the group falls back to scale 2.
        activity.findViewById(R.id.rb1).performClick();
        assertEquals(1, activity.scaleFactor);
        activity.findViewById(R.id.rb3).performClick();
        activity.renderImage();
        assertEquals((383 + 10) * 3, preview(activity).getWidth());
        activity.scalingGroup.clearCheck();
        assertEquals(2, activity.scaleFactor);
    }

    @Test
    public void playButtonLabelIsTheState() {
        MainActivity activity = start();
        // The label names what the next press would do rather than the camera's state: "stop"
        // shows while the camera is stopped, "play" while it runs.
        activity.playButton.performClick();
        assertEquals("stop", activity.playButton.getText().toString());
        assertFalse(activity.camera.running);
        activity.playButton.performClick();
        assertEquals("play", activity.playButton.getText().toString());
        assertTrue(activity.camera.running);
        activity.playButton.performClick();
        // With a label that is neither of these, a click stops the camera and leaves the text as
        // it is.
        activity.playButton.setText("pause");
        activity.playButton.performClick();
        assertEquals("pause", activity.playButton.getText().toString());
        assertFalse(activity.camera.running);
    }

    @Test
    public void reloadStopsTheCameraAndReloadsItsFlash() {
        MainActivity activity = start();
        activity.camera.startTasks();
        // Reloading calls loadFlash, which replaces scanConfig, so the test checks for a different
        // object rather than for different contents.
        CurveTable.ScanConfig before = CurveTable.scanConfig;
        activity.reloadButton.performClick();
        assertFalse(activity.camera.running);
        assertNotSame(before, CurveTable.scanConfig);
        assertTrue(activity.reloadButton.isEnabled());
    }

    @Test
    public void levelSpanFreezesTheMeasuredLimits() {
        MainActivity activity = start();
        // 21.5 and 36.25 are exact in float, so the copies into baseline and highLimit are
        // compared with zero tolerance.
        activity.camera.minTemp = 21.5;
        activity.camera.maxTemp = 36.25;
        activity.levelSpanButton.performClick();
        assertEquals("User LevelSpan", activity.levelSpanButton.getText().toString());
        assertTrue(activity.camera.active);
        assertEquals(21.5f, activity.camera.baseline, 0);
        assertEquals(36.25f, activity.camera.highLimit, 0);
        activity.levelSpanButton.performClick();
        assertEquals("Auto LevelSpan", activity.levelSpanButton.getText().toString());
        assertFalse(activity.camera.active);
    }

    @Test
    public void calibrateClearsRawDataOnlyInsideTheRange() {
        MainActivity activity = start();
        // A fresh config covers indices 10 to 14 only; the 7s at 9 and 15 show that calibration
        // clears nothing outside that range.
        CurveTable.scanConfig = new CurveTable.ScanConfig();
        CurveTable.scanConfig.rangeStart = 10;
        CurveTable.scanConfig.rangeLength = 5;
        Arrays.fill(CurveTable.scanConfig.rawData, 7);
        // A nonzero frameCount shows that calibrating resets it to 0.
        activity.camera.frameCount = 9;
        activity.calibrateButton.performClick();

        // It is calibrationButton, a separate view from calibrateButton, that is disabled while
        // calibrating.
        assertFalse(activity.calibrationButton.isEnabled());
        assertEquals(View.VISIBLE, activity.infoText.getVisibility());
        assertEquals("Calibrating...", activity.infoText.getText().toString());
        assertTrue(activity.camera.autoRange);
        assertEquals(0, activity.camera.frameCount);
        int[] raw = CurveTable.scanConfig.rawData;
        assertEquals(7, raw[9]);
        assertArrayEquals(new int[5], Arrays.copyOfRange(raw, 10, 15));
        assertEquals(7, raw[15]);
    }

    @Test
    public void photoButtonRequestsAPhoto() {
        MainActivity activity = start();
        activity.photoButton.performClick();
        assertTrue(activity.photoRequested);
    }

    @Test
    public void settingsAreSavedAndRestoredOnTheNextStart() {
        // Keeps the controller, so that this same activity can be paused, left and destroyed
        // later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.ieSwitch.performClick();
        activity.tempSwitch.performClick();
        activity.rotateSwitch.performClick();
        activity.mirrorSwitch.performClick();
        // One click from Iron selects NightVision, and gamma 30 is then stored as NightVision's.
        activity.colorButton.performClick();
        activity.gammaBar.setProgress(30);
        activity.findViewById(R.id.rb1).performClick();
        controller.pause();

        MainActivity next = start();
        assertTrue(next.ieSwitch.isChecked());
        assertFalse(next.tempSwitch.isChecked());
        assertTrue(next.rotateSwitch.isChecked());
        assertTrue(next.mirrorSwitch.isChecked());
        assertEquals("NightVision", next.colorButton.getText().toString());
        assertEquals(30, next.gammaBar.getProgress());
        assertEquals(R.id.rb1, next.scalingGroup.getCheckedRadioButtonId());

        // leaving, the options menu and destroy save too
        activity.findViewById(R.id.rb3).performClick();
        // userLeaving alone must save the new scale 3.
        controller.userLeaving();
        assertEquals(3, prefs().getInt("scalefactor", 0));
        activity.mirrorSwitch.performClick();
        // Invalidating the menu and idling the main looper make the options menu be created again,
        // and that saves the mirror change.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().getBoolean("mirrorImage", true));
        activity.rotateSwitch.performClick();
        // Destroying the activity after stopping it saves the rotate change.
        controller.stop().destroy();
        assertFalse(prefs().getBoolean("rotateImage", true));
    }

    @Test
    public void optionsMenuHasSettingsAndHandlesIt() {
        MainActivity activity = start();
        // RoboMenu is Robolectric's in-memory menu, so the activity's inflation can be inspected
        // without a real window.
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        MenuItem settings = menu.findItem(R.id.action_settings);
        assertEquals("Settings", settings.getTitle().toString());
        assertTrue(activity.onOptionsItemSelected(settings));
    }

    @Test
    public void pauseStopsTasksAndDestroyCancelsTheRefresh() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.camera.startTasks();
        controller.pause();
        assertFalse(activity.camera.running);
        controller.stop().destroy();
        // TimerTask.cancel returns false when the task was already cancelled, so destroy must have
        // cancelled the refresh task.
        assertFalse(activity.refreshTask.cancel());
        try {
            // Timer.schedule throws IllegalStateException once the timer has been cancelled;
            // reaching fail means destroy left the timer running.
            activity.refreshTimer.schedule(new TimerTask() { public void run() {} }, 0);
            fail("timer still running");
        } catch (IllegalStateException cancelled) {
        }
    }
}
