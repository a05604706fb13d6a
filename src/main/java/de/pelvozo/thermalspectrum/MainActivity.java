/*
 * Runs a thermal-view screen: onCreate restores display settings from the activity's preferences,
 * binds every button to one shared click listener, creates the camera object and schedules a
 * one-shot timer task. Palette, gamma and sigma choices feed renderImage, which colorizes the
 * bundled sample image through a HeatmapColors lookup table, scales it, adds a legend and sets the
 * result as the preview background. Slider positions are stored per palette under the palette's
 * name, so a palette switch goes through swapPaletteSettings to save the old pair and load the new
 * one. Redraws on slider or palette changes begin only after the timer task sets cameraReady.
 * Settings are written back on pause, user leave, options-menu creation and destroy.
 */
package de.pelvozo.thermalspectrum;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import app.color.HeatmapColors;
import app.curve.CurveTable;
import app.text.StringUtils;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fields are public and shared by the UI listeners, the timer thread and the render path.
 */
public class MainActivity extends Activity {

    /**
     * Created in onCreate with cameraListener and previewImage; every click and switch handler
     * that touches it relies on onCreate having run first.
     */
    public CurveTable camera;
    public Timer refreshTimer;
    public TimerTask refreshTask;

    /**
     * These values are fed into the colormap on each render. The seek bar listeners overwrite
     * them, gamma as 1000 divided by progress squared and sigma as progress divided by 1000.
     */
    public double gammaValue = 0.80, sigmaValue = 0.035;

    /**
     * Name of the active palette. It is also the prefix of the per-palette slider preference keys;
     * for example, Iron gives Irongamma and Ironsigma.
     */
    public String colorName;
    /**
     * useFilter, showTemp, mirrorImage and rotateImage are restored from preferences and saved
     * back to them. In this class, photoRequested is only set, by the photo button.
     */
    public boolean photoRequested = false, useFilter = false, showTemp = true,  mirrorImage = false, rotateImage = false;
    public AlertDialog notConnectedDialog;

    /**
     * Raw slider positions, kept so they can be saved per palette; the derived gammaValue and
     * sigmaValue are never stored.
     */
    public int gammaProgress = 0, sigmaProgress = 0;

    public Button playButton, reloadButton, calibrationButton, colorButton, levelSpanButton, menuButton, ironButton, nightButton, rainbowButton, coolWarmButton, lavaButton, blackHotButton, whiteHotButton, closeButton;
    public ConstraintLayout menuLayout;
    public ImageButton photoButton, calibrateButton;
    public Switch ieSwitch, tempSwitch, rotateSwitch, mirrorSwitch;
    public SeekBar gammaBar, sigmaBar;
    public ImageView previewImage, paletteImage;

    public SharedPreferences preferences = null;

    /**
     * Integer zoom applied to the rendered heatmap; the radio group listener only ever produces 1,
     * 2 or 3.
     */
    public int scaleFactor;
    public RadioGroup scalingGroup;

    /**
     * Color stops handed to HeatmapColors before each lookup build; onCreate replaces this
     * five-slot initial array with the stored palette.
     */
    public int[] palette = new int[5];
    /**
     * Set on the timer thread once the one-shot refresh task finds the camera not running; until
     * then, slider and palette changes don't re-render.
     */
    public boolean cameraReady = false;

    public TextView infoText;

    /**
     * One listener serves every button and dispatches on the view id. The views it looks up are
     * fetched at click time, which is after setContentView.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Index order is Iron, BlackHot, CoolWarm, NightVision, Lava, Rainbow, WhiteHot. It
            // must stay identical to schemes in onCreate.
            final HeatmapColors.ColorScheme[] schemes = {HeatmapColors.ColorScheme.Iron, HeatmapColors.ColorScheme.BlackHot, HeatmapColors.ColorScheme.CoolWarm, HeatmapColors.ColorScheme.NightVision, HeatmapColors.ColorScheme.Lava, HeatmapColors.ColorScheme.Rainbow, HeatmapColors.ColorScheme.WhiteHot};
            // The label texts double as state: the play and color branches decide what to do by
            // comparing the current label text.
            TextView playText = (TextView) findViewById(R.id.play_button);
            TextView colorText = (TextView) findViewById(R.id.color_button);
            // A fresh HeatmapColors per click only supplies paletteColors for the chosen scheme.
            HeatmapColors colormap = new HeatmapColors();

            switch (v.getId()) {
                case R.id.play_button:
                    // The label toggles between play and stop. A play label leads to stopTasks and
                    // a stop label leads to startTasks; any other text leaves the camera
                    // untouched.
                    if (playText.getText().toString().equals("play")) {
                        playText.setText("stop");
                        camera.stopTasks();
                    } else if (playText.getText().toString().equals("stop")) {
                        playText.setText("play");
                        camera.startTasks();
                    }
                    break;

                case R.id.color_button:
                    // Each press advances one step through the cycle Whitehot, Blackhot, Iron,
                    // NightVision, CoolWarm, Rainbow, Lava and back to Whitehot. The schemes index
                    // differs from the cycle position; for example, NightVision is schemes[3].
                    if (colorText.getText().toString().equals("Whitehot")) {
                        colorText.setText("Blackhot");
                        palette = colormap.paletteColors(schemes[1]);
                        // swapPaletteSettings receives the old colorName before colorName is
                        // reassigned, so the outgoing palette's slider values are saved under its
                        // own name.
                        swapPaletteSettings(colorName, "Blackhot");
                        colorName = "Blackhot";
                    } else if (colorText.getText().toString().equals("Blackhot")) {
                        colorText.setText("Iron");
                        palette = colormap.paletteColors(schemes[0]);
                        swapPaletteSettings(colorName, "Iron");
                        colorName = "Iron";
                    } else if (colorText.getText().toString().equals("Iron")) {
                        colorText.setText("NightVision");
                        palette = colormap.paletteColors(schemes[3]);
                        swapPaletteSettings(colorName, "NightVision");
                        colorName = "NightVision";
                    } else if (colorText.getText().toString().equals("NightVision")) {
                        colorText.setText("CoolWarm");
                        palette = colormap.paletteColors(schemes[2]);
                        swapPaletteSettings(colorName, "CoolWarm");
                        colorName = "CoolWarm";
                    } else if (colorText.getText().toString().equals("CoolWarm")) {
                        colorText.setText("Rainbow");
                        palette = colormap.paletteColors(schemes[5]);
                        swapPaletteSettings(colorName, "Rainbow");
                        colorName = "Rainbow";
                    } else if (colorText.getText().toString().equals("Rainbow")) {
                        colorText.setText("Lava");
                        palette = colormap.paletteColors(schemes[4]);
                        swapPaletteSettings(colorName, "Lava");
                        colorName = "Lava";
                    } else if (colorText.getText().toString().equals("Lava")) {
                        colorText.setText("Whitehot");
                        palette = colormap.paletteColors(schemes[6]);
                        swapPaletteSettings(colorName, "Whitehot");
                        colorName = "Whitehot";
                    } else {
                        // unknown palette name falls back to Iron
                        colorText.setText("Iron");
                        palette = colormap.paletteColors(schemes[0]);
                        swapPaletteSettings(colorName, "Iron");
                        colorName = "Iron";
                    }
                    // The bars' listeners may already have re-rendered while swapPaletteSettings
                    // moved them; this call covers the case where neither bar position changed.
                    if (cameraReady)
                        renderImage();
                    break;

                case R.id.flash_reload:
                    // The reload button is disabled only for the synchronous stopTasks and
                    // loadFlash calls on the UI thread, then enabled again.
                    reloadButton.setEnabled(false);
                    camera.stopTasks();
                    camera.loadFlash();
                    reloadButton.setEnabled(true);
                    break;

                case R.id.agc_onoff:
                    // The Auto LevelSpan label switches to user mode: active is set and the
                    // current minTemp and maxTemp, narrowed to float, become baseline and
                    // highLimit. The User LevelSpan label only clears active.
                    if (levelSpanButton.getText().toString().equals("Auto LevelSpan")) {
                        camera.active = true;
                        camera.baseline = (float) camera.minTemp;
                        camera.highLimit = (float) camera.maxTemp;
                        levelSpanButton.setText("User LevelSpan");
                    } else if (levelSpanButton.getText().toString().equals("User LevelSpan")) {
                        camera.active = false;
                        levelSpanButton.setText("Auto LevelSpan");
                    }
                    break;

                case R.id.btnPhoto:
                    photoRequested = true;
                    break;

                case R.id.btnCali:
                    // calibrationButton stays disabled and the info text stays visible after this
                    // case returns.
                    calibrationButton.setEnabled(false);
                    infoText.setVisibility(View.VISIBLE);
                    infoText.setText("Calibrating...");
                    Log.v("TE", "Calibration started");

                    // auto-calibrate
                    camera.autoRange = true;
                    camera.frameCount = 0;
                    // clear the raw data inside the configured range
                    for (int i = CurveTable.scanConfig.size - 1; i >= 0; i--) {
                        CurveTable.ScanConfig config = CurveTable.scanConfig;
                        int start = config.rangeStart;
                        if (i >= start && i < start + config.rangeLength) {
                            config.rawData[i] = 0;
                        }
                    }
                    break;

                case R.id.btnMenu:
                    // Toggles the palette menu between GONE and VISIBLE; it starts GONE from
                    // onCreate.
                    if(menuLayout.getVisibility() == View.GONE) {


                        menuLayout.setVisibility(View.VISIBLE);

                    }  else  {
                        menuLayout.setVisibility(View.GONE);
                    }



                    break;

                // The direct palette buttons apply one scheme and close the menu. Unlike the cycle
                // button they don't call renderImage themselves, so in this class a redraw comes
                // only from the bar listeners.
                case R.id.btnIron:
                    colorText.setText("Iron");
                    palette = colormap.paletteColors(schemes[0]);
                    swapPaletteSettings(colorName, "Iron");
                    colorName = "Iron";
                    menuLayout.setVisibility(View.GONE);
                    break;

                case R.id.btnBlackHot:
                    colorText.setText("Blackhot");
                    palette = colormap.paletteColors(schemes[1]);
                    swapPaletteSettings(colorName, "Blackhot");
                    colorName = "Blackhot";
                    menuLayout.setVisibility(View.GONE);
                    break;

                case R.id.btnCoolWarm:
                    colorText.setText("CoolWarm");
                    palette = colormap.paletteColors(schemes[2]);
                    swapPaletteSettings(colorName, "CoolWarm");
                    colorName = "CoolWarm";
                    menuLayout.setVisibility(View.GONE);
                    break;

                case R.id.btnNight:
                    colorText.setText("NightVision");
                    palette = colormap.paletteColors(schemes[3]);
                    swapPaletteSettings(colorName, "NightVision");
                    colorName = "NightVision";
                    menuLayout.setVisibility(View.GONE);
                    break;

                case R.id.btnLava:
                    colorText.setText("Lava");
                    palette = colormap.paletteColors(schemes[4]);
                    swapPaletteSettings(colorName, "Lava");
                    colorName = "Lava";
                    menuLayout.setVisibility(View.GONE);
                    break;

                case R.id.btnRainbow:
                    colorText.setText("Rainbow");
                    palette = colormap.paletteColors(schemes[5]);
                    swapPaletteSettings(colorName, "Rainbow");
                    colorName = "Rainbow";
                    menuLayout.setVisibility(View.GONE);
                    break;

                case R.id.btnWhitehot:
                    colorText.setText("Whitehot");
                    palette = colormap.paletteColors(schemes[6]);
                    swapPaletteSettings(colorName, "Whitehot");
                    colorName = "Whitehot";
                    menuLayout.setVisibility(View.GONE);
                    break;

                case R.id.btnClose:
                    menuLayout.setVisibility(View.GONE);

                    break;




            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Context context = getApplicationContext();
        // getPreferences gives this activity its own preference file; every key used in this class
        // is read from and written to it.
        preferences = getPreferences(MODE_PRIVATE);
        // Flags are restored before the switches are bound, so setChecked shows the stored state.
        useFilter = preferences.getBoolean("usefilter", false);
        showTemp = preferences.getBoolean("showTemp", true);
        mirrorImage = preferences.getBoolean("mirrorImage", false);
        rotateImage = preferences.getBoolean("rotateImage",false);
        Log.v("Reading Settings", "done");


        previewImage = findViewById(R.id.image_preview);

        previewImage.setScaleType(ImageView.ScaleType.CENTER);
        paletteImage = findViewById(R.id.colorpallet);
        paletteImage.setScaleType(ImageView.ScaleType.CENTER);// scaletype = center -> no scaling!
        playButton = (Button) findViewById(R.id.play_button);
        playButton.setOnClickListener(clickListener);
        reloadButton = (Button) findViewById(R.id.flash_reload);
        reloadButton.setOnClickListener(clickListener);
        calibrationButton = (Button) findViewById(R.id.calibration_button);
        calibrationButton.setOnClickListener(clickListener);
        colorButton = (Button) findViewById(R.id.color_button);
        colorButton.setOnClickListener(clickListener);
        levelSpanButton = (Button) findViewById(R.id.agc_onoff);
        levelSpanButton.setOnClickListener(clickListener);
        photoButton = (ImageButton) findViewById(R.id.btnPhoto);
        photoButton.setOnClickListener(clickListener);
        calibrateButton = (ImageButton) findViewById(R.id.btnCali);
        calibrateButton.setOnClickListener(clickListener);
        menuButton = (Button) findViewById(R.id.btnMenu);
        menuButton.setOnClickListener(clickListener);

        // The palette menu buttons share clickListener with the main controls.
        ironButton = (Button) findViewById(R.id.btnIron);
        nightButton = (Button) findViewById(R.id.btnNight);
        rainbowButton = (Button) findViewById(R.id.btnRainbow);
        coolWarmButton = (Button) findViewById(R.id.btnCoolWarm);
        lavaButton = (Button) findViewById(R.id.btnLava);
        blackHotButton = (Button) findViewById(R.id.btnBlackHot);
        whiteHotButton = (Button) findViewById(R.id.btnWhitehot);
        closeButton = (Button) findViewById(R.id.btnClose);

        ironButton.setOnClickListener(clickListener);
        nightButton.setOnClickListener(clickListener);
        rainbowButton.setOnClickListener(clickListener);
        coolWarmButton.setOnClickListener(clickListener);
        lavaButton.setOnClickListener(clickListener);
        blackHotButton.setOnClickListener(clickListener);
        whiteHotButton.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);

        TextView temperatureLabel = (TextView) findViewById(R.id.temperature_textview);
        TextView temperatureCoorLabel = (TextView) findViewById(R.id.temperature_coor_textview);
        TextView temperatureRectMax = (TextView) findViewById(R.id.temperature_rect_max);
        TextView temperatureRectAvg = (TextView) findViewById(R.id.temperature_rect_avg);
        TextView temperatureRectMin = (TextView) findViewById(R.id.temperature_rect_min);
        TextView temperatureRectCoor = (TextView) findViewById(R.id.temperature_rect_coor);
        infoText = (TextView) findViewById(R.id.txtInfo);

        gammaBar = (SeekBar) findViewById(R.id.gammaBar);
        sigmaBar = (SeekBar) findViewById(R.id.sigmaBar);

        tempSwitch = (Switch) findViewById(R.id.switchTemp);
        // setChecked runs before the listeners are attached, so restoring state fires no listener.
        // This matters because ieSwitch's listener writes camera.smoothing, and camera is still
        // null at this point.
        tempSwitch.setChecked(showTemp);

        ieSwitch = (Switch) findViewById(R.id.switchIE);
        ieSwitch.setChecked(useFilter);

        rotateSwitch = findViewById(R.id.switchRotate);
        rotateSwitch.setChecked(rotateImage);

        mirrorSwitch = findViewById(R.id.switchMirror);
        mirrorSwitch.setChecked(mirrorImage);

        ieSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                useFilter = isChecked;
                // Keeps the camera's smoothing in step with the filter flag, so saveSettings
                // stores the setting that is in effect.
                camera.smoothing = isChecked; // smoothing
            }
        });

        tempSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showTemp = isChecked;
            }
        });

        rotateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                rotateImage = isChecked;
            }
        });

        mirrorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mirrorImage = isChecked;
            }
        });

        scalingGroup = (RadioGroup) findViewById(R.id.btnScaling);

        // A stored value other than 1 or 3 selects rb2, and so does a missing key through the
        // default of 2.
        scaleFactor = preferences.getInt("scalefactor", 2);
        switch (scaleFactor) {
            case 1:
                scalingGroup.check(R.id.rb1);
                break;
            case 2:
            default:
                scalingGroup.check(R.id.rb2);
                break;
            case 3:
                scalingGroup.check(R.id.rb3);
                break;
        }
        // The listener is attached after check, so the restore doesn't trigger it. Any id other
        // than rb1 and rb3, including -1 for a cleared group, gives 2.
        scalingGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb1:
                        scaleFactor = 1;
                        break;
                    default:
                        scaleFactor = 2;
                        break;
                    case R.id.rb3:
                        scaleFactor = 3;
                        break;
                }
            }
        });

        menuLayout = (ConstraintLayout) findViewById(R.id.myMenu);
        menuLayout.setVisibility(View.GONE);

        // cameraListener is already set here, because instance initializers run before onCreate.
        camera = new CurveTable(cameraListener, previewImage);
        camera.init(context);

        // The bundled sample image is shown as a placeholder background until renderImage replaces
        // it.
        Bitmap image =  BitmapFactory.decodeResource(this.getResources(), R.drawable.sample);
        Drawable d = new BitmapDrawable(getApplicationContext().getResources(), image);
        previewImage.setBackground(d);

        // Applies the restored filter flag, since setChecked ran before the switch listener
        // existed.
        camera.smoothing = useFilter;

        // The dialog is built with a fixed window of 500 by 100 pixels but is not shown in
        // onCreate.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Thermal Expert is not connected.\n This app is going to be closed.");
        notConnectedDialog = builder.create();
        WindowManager.LayoutParams params = notConnectedDialog.getWindow().getAttributes();
        params.width = 500;
        params.height = 100;
        notConnectedDialog.getWindow().setAttributes(params);

        HeatmapColors colormap = new HeatmapColors();
        // The stored name picks the scheme. An unknown name falls back to Iron for the palette,
        // but the button still shows the stored text, so the next cycle press goes through the
        // Iron fallback branch.
        colorName = preferences.getString("color", "Iron");
        // Same index order as the schemes array in clickListener.
        final HeatmapColors.ColorScheme[] schemes = {HeatmapColors.ColorScheme.Iron, HeatmapColors.ColorScheme.BlackHot, HeatmapColors.ColorScheme.CoolWarm, HeatmapColors.ColorScheme.NightVision, HeatmapColors.ColorScheme.Lava, HeatmapColors.ColorScheme.Rainbow, HeatmapColors.ColorScheme.WhiteHot};

        switch (colorName) {
            case "Iron":
                palette = colormap.paletteColors(schemes[0]);
                break;
            case "Blackhot":
                palette = colormap.paletteColors(schemes[1]);
                break;
            case "CoolWarm":
                palette = colormap.paletteColors(schemes[2]);
                break;
            case "NightVision":
                palette = colormap.paletteColors(schemes[3]);
                break;
            case "Lava":
                palette = colormap.paletteColors(schemes[4]);
                break;
            case "Rainbow":
                palette = colormap.paletteColors(schemes[5]);
                break;
            case "Whitehot":
                palette = colormap.paletteColors(schemes[6]);
                break;
            default:
                palette = colormap.paletteColors(schemes[0]);
                break;
        }

        colorButton.setText(colorName);

        gammaBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 50 gives 1000/2500 = 0.4 and progress 100 gives 0.1, so more
                // progress means a lower gamma. Progress 0 gives positive infinity, because the
                // division is done in double.
                gammaValue = 1000.0d / (progress * progress);
                gammaProgress = progress;
                if (cameraReady)
                    renderImage(); // update gamma instantly
            }
        });

        sigmaBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 35 gives 0.035, the same as the field's initial value.
                sigmaValue = progress / 1000.0;
                sigmaProgress = progress;
                if (cameraReady)
                    renderImage(); // update bandwidth instantly
            }
        });


        // The listeners are attached first, so these setProgress calls derive gammaValue and
        // sigmaValue whenever the stored positions differ from the bars' current ones. cameraReady
        // is still false, so no render happens.
        gammaProgress = preferences.getInt(colorName + "gamma", 50);
        sigmaProgress = preferences.getInt(colorName + "sigma", 35);
        gammaBar.setProgress(gammaProgress);
        sigmaBar.setProgress(sigmaProgress);
        // One-shot task that runs on the Timer thread. If the camera isn't running, it sleeps
        // another 500 ms and then marks it ready, about one second after onCreate; otherwise it
        // calls loadFlash and leaves cameraReady false.
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                if (!camera.running) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    cameraReady = true;
                } else {
                    camera.loadFlash();
                }
            }
        };

        String PERMISSIONS_STORAGE[] = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The request is made only when the permission is missing and no rationale is due; request
        // code 1 is matched in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Check Permissions Now
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, 1);
            }
        }

        // schedule with a single delay runs refreshTask once after 500 ms; it is never repeated.
        refreshTimer = new Timer();
        refreshTimer.schedule(refreshTask, 500);

    }

    /**
     * The current slider values are stored under the outgoing palette's name before being replaced
     * by the incoming palette's values. Callers must therefore pass the previous colorName as
     * oldName and assign colorName only after this returns.
     */
    public void swapPaletteSettings(String oldName, String newName) {
        // Each put uses its own editor and commit, which writes synchronously on the calling
        // thread. Example: switching from Iron to Lava with gamma at 60 stores Irongamma=60, then
        // loads Lavagamma, or 50 if it is absent. When a position changes, setProgress fires the
        // bar listeners, which recompute gammaValue and sigmaValue.
        preferences.edit().putInt(StringUtils.concat(oldName, "gamma"), gammaProgress).commit();
        preferences.edit().putInt(StringUtils.concat(oldName, "sigma"), sigmaProgress).commit();
        gammaProgress = preferences.getInt(newName + "gamma", 50);
        sigmaProgress = preferences.getInt(newName + "sigma", 35);
        gammaBar.setProgress(gammaProgress);
        sigmaBar.setProgress(sigmaProgress);
    }

    /**
     * Writes every setting, each with its own synchronous commit. Gamma and sigma go under the
     * current colorName; other palettes' values were already stored by swapPaletteSettings. Called
     * from onCreateOptionsMenu, onUserLeaveHint, onPause and onDestroy.
     */
    public void saveSettings() {
        preferences.edit().putBoolean("usefilter", useFilter).commit();
        preferences.edit().putBoolean("showTemp", showTemp).commit();
        preferences.edit().putString("color", colorName).commit();
        preferences.edit().putInt(colorName + "gamma", gammaProgress).commit();
        preferences.edit().putInt(colorName + "sigma", sigmaProgress).commit();
        preferences.edit().putInt("scalefactor", scaleFactor).commit();
        preferences.edit().putBoolean("mirrorImage", mirrorImage).commit();
        preferences.edit().putBoolean("rotateImage", rotateImage).commit();
        Log.v("Saving Settings", "done");
    }

    /**
     * Builds the displayed frame from the bundled sample image rather than from camera data. It
     * takes one byte per pixel as a gray level, maps it through a lookup built from palette,
     * gammaValue and sigmaValue, scales the result, adds a legend and draws two labels. It runs on
     * the calling thread, which is the UI thread for every caller here.
     */
    public void renderImage() {

        Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sample);

        HeatmapColors colormap = new HeatmapColors();

        // The byte count is taken as 4 bytes per pixel, so grayArray gets one slot per pixel.
        int numberOfBytes = originalBitmap.getByteCount();
        ByteBuffer byteBufferPixels = ByteBuffer.allocate(numberOfBytes);
        byte[] argbValues = new byte[numberOfBytes];
        byte[] grayArray = new byte[numberOfBytes / 4];
        originalBitmap.copyPixelsToBuffer(byteBufferPixels);
        argbValues = byteBufferPixels.array();
        // Before index i is tested, the counter is 0 for i=0 and then cycles 1, 2, 3, 4. It equals
        // 1 at i=1, 5, 9 and so on, so those bytes go to grayArray 0, 1, 2: the second byte of
        // each 4-byte pixel becomes that pixel's gray value.
        int byteCounter = 0;
        for (int i = 0; i < argbValues.length; i++) {
            if (byteCounter==1)
                grayArray[i/4] = argbValues[i];

            if(byteCounter==4)
                byteCounter=0;
            byteCounter++;
        }

        // All three inputs are set before buildLookupTable, so the table reflects the current
        // palette and slider values.
        colormap.colors = palette;

        colormap.gamma = gammaValue;
        colormap.bandwidth = sigmaValue; // sharpens edges
        colormap.lookup = colormap.buildLookupTable();

        int scale = scaleFactor;
        int legendWidth = scale * 10;

        // Fixed frame size of 383 by 288, which is 110304 pixels; the loop below reads that many
        // gray values, so the sample image must supply at least that many pixels.
        int width = 383;
        int height = 288;

        Bitmap heatmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[width * height];
        heatmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < width * height; i++) {
            // Java bytes are signed. Values 0..127 index the lookup directly, while negative
            // values are shifted up, so -1 becomes 255. The lookup must hold 256 entries.
            if(grayArray[i] >= 0)
                pixels[i] = colormap.lookup[grayArray[i]];
            else
                pixels[i] = colormap.lookup[256+grayArray[i]];
        }
        heatmap.setPixels(pixels, 0, width, 0, 0, width, height);

        // Example: scale 2 turns 383x288 into 766x576. Otherwise, scale is set to 1 for the text
        // below; legendWidth was already computed from the unclamped value.
        if (scale > 1) {
            heatmap = Bitmap.createScaledBitmap(heatmap, heatmap.getWidth() * scale, heatmap.getHeight() * scale, true);
        } else {
            scale = 1;
        }

        // The legend is stretched to legendWidth by the heatmap height, for example 20x576 at
        // scale 2.
        Bitmap colorBar = Bitmap.createScaledBitmap(colormap.createLegendBitmap(), legendWidth, heatmap.getHeight(), true);

             //legend + image
            final Bitmap result = Bitmap.createBitmap(heatmap.getWidth() + colorBar.getWidth(), heatmap.getHeight(), heatmap.getConfig());
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(heatmap, new Matrix(), null); // null paint
            canvas.drawBitmap(colorBar, heatmap.getWidth(), 0, null);

        Paint pText = new Paint();
        pText.setColor(Color.WHITE);
        pText.setTextSize(10 * scale);
        // Both labels always read 0.0, because Math.round(0.0) is 0 and 0 divided by 10.0 is 0.0.
        double tempMax = Math.round(0.0)/10.0;
        double tempMin = Math.round(0.0)/10.0;
        String sMax ="";
        String sMin ="";
        sMax += tempMax;
        sMin += tempMin;
        // Text size and positions scale with the image. At scale 2, the labels sit at x 684 with y
        // 20 and y 566, inside the heatmap's right edge.
        canvas.drawText(StringUtils.concat(sMax, " °C"), 342 * scale, 10 * scale, pText);
        canvas.drawText(sMin + " °C", 342 * scale, 283 * scale, pText);

        // Setting the background replaces the sample placeholder set in onCreate.
        Drawable d = new BitmapDrawable(getApplicationContext().getResources(), result);
        previewImage.setBackground(d);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Building the options menu also persists the settings.
        saveSettings();
        return true;
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Settings are saved when the user navigates away, for example with the Home button.
        saveSettings();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        saveSettings();
        // Cancelling the timer also drops refreshTask if it has not run yet.
        refreshTimer.cancel();
        refreshTask.cancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Settings are saved before the camera tasks stop.
        saveSettings();
        camera.stopTasks();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the one used in onCreate; this branch returns without acting on the
        // result.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
                return;
            }
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false reports touches that reach the activity as unhandled.
        return false;
    }

    /**
     * Built in the instance initializer below, so it is non-null before onCreate hands it to
     * CurveTable.
     */
    public CurveTable.Listener cameraListener;


    {
        // An anonymous listener whose only member is a count field, set to 0 in its own
        // initializer.
        cameraListener = new CurveTable.Listener() {
            public int count;

            {
                count = 0;
            }
        };
    }

}
