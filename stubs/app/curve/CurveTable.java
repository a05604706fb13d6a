/*
 * Stand-in for the USB thermal camera's driver, a device that can't be attached here. It holds only
 * the members that MainActivity uses, finds no camera and produces no frames; it lets the
 * activity's own code run.
 */
package app.curve;

import android.content.Context;
import android.widget.ImageView;

public class CurveTable
{
    public interface Listener {}

    /** One frame buffer of the sensor's size; the configured range is the whole frame. */
    public static class ScanConfig {
        public int size = 384 * 288;
        public int rangeStart = 0;
        public int rangeLength = size;
        public int[] rawData = new int[size];
    }

    public static ScanConfig scanConfig = new ScanConfig();

    /** The last frame's measured min and max. */
    public double minTemp, maxTemp;
    public float baseline, highLimit;
    public boolean active, autoRange, smoothing, running;
    public int frameCount;

    public Listener listener;
    public ImageView view;

    public CurveTable(Listener listener, ImageView view) {
        this.listener = listener;
        this.view = view;
    }

    /** No camera is attached: none is found and the camera stays not running. */
    public void init(Context context) {
        running = false;
    }

    public void startTasks() {
        running = true;
    }

    public void stopTasks() {
        running = false;
    }

    /** Loads what the camera keeps in its flash: a fresh frame buffer. */
    public void loadFlash() {
        scanConfig = new ScanConfig();
    }
}
