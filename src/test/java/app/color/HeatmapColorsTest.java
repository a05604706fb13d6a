/*
 * Checks the palette and lookup-table behaviour of HeatmapColors that the activity relies on. It
 * covers the end colours of each palette, the fact that paletteColors returns an array the caller
 * may change freely, and the 256 opaque entries of the lookup table. It also checks how gamma and
 * bandwidth shape that table, and that the legend bitmap runs from the last entry at the top to
 * the first at the bottom. The lookup helper sets colors, gamma and bandwidth on a fresh instance
 * before calling buildLookupTable, the same three inputs the activity supplies.
 */
package app.color;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class HeatmapColorsTest {

    /**
     * Builds a table from scratch so that each call sees only the given palette, gamma and
     * bandwidth, with nothing left over from an earlier call.
     */
    static int[] lookup(HeatmapColors.ColorScheme scheme, double gamma, double bandwidth) {
        HeatmapColors colormap = new HeatmapColors();
        colormap.colors = colormap.paletteColors(scheme);
        colormap.gamma = gamma;
        colormap.bandwidth = bandwidth;
        return colormap.buildLookupTable();
    }

    @Test
    public void palettesRunBetweenTheirEndColours() {
        HeatmapColors colormap = new HeatmapColors();
        assertArrayEquals(new int[] {Color.BLACK, Color.WHITE}, colormap.paletteColors(HeatmapColors.ColorScheme.WhiteHot));
        assertArrayEquals(new int[] {Color.WHITE, Color.BLACK}, colormap.paletteColors(HeatmapColors.ColorScheme.BlackHot));
        int[] iron = colormap.paletteColors(HeatmapColors.ColorScheme.Iron);
        assertEquals(5, iron.length);
        assertEquals(Color.BLACK, iron[0]);
        assertEquals(Color.WHITE, iron[4]);
        // Changing the returned array must not reach the next call, so paletteColors has to hand
        // out a new array each time rather than the palette it keeps.
        iron[0] = Color.RED;
        assertEquals(Color.BLACK, colormap.paletteColors(HeatmapColors.ColorScheme.Iron)[0]);
    }

    @Test
    public void lookupStaysWithinEachPalettesChannelRange() {
        for (HeatmapColors.ColorScheme scheme : HeatmapColors.ColorScheme.values()) {
            int[] palette = new HeatmapColors().paletteColors(scheme);
            int maxRed = 0, maxGreen = 0, maxBlue = 0;
            for (int color : palette) {
                maxRed = Math.max(maxRed, Color.red(color));
                maxGreen = Math.max(maxGreen, Color.green(color));
                maxBlue = Math.max(maxBlue, Color.blue(color));
            }
            int[] lookup = lookup(scheme, 0.8, 0.035);
            assertEquals(256, lookup.length);
            for (int color : lookup) {
                assertEquals(scheme.name(), 0xff, Color.alpha(color));
                // Blending may only mix the palette's colours, so no channel can exceed its
                // largest value in any palette colour; a palette without blue must give blue 0
                // everywhere.
                assertTrue(scheme.name(), Color.red(color) <= maxRed && Color.green(color) <= maxGreen && Color.blue(color) <= maxBlue);
            }
        }
    }

    @Test
    public void gammaBelowOneDarkensAndWiderBandwidthBlends() {
        int[] linear = lookup(HeatmapColors.ColorScheme.WhiteHot, 1.0, 0.035);
        assertTrue(Color.red(linear[0]) < 5);
        assertTrue(Color.red(linear[255]) > 250);
        for (int i = 1; i < 256; i++)
            assertTrue(Color.red(linear[i]) >= Color.red(linear[i - 1]));
        // At gamma 0.8 the middle entry must fall more than 20 below the linear one, so gamma
        // below one darkens the mid tones.
        assertTrue(Color.red(lookup(HeatmapColors.ColorScheme.WhiteHot, 0.8, 0.035)[128]) < Color.red(linear[128]) - 20);
        // With the narrow bandwidth 0.035, the quarter point of WhiteHot stays black even at gamma
        // 1. Raising the bandwidth to 1.0 must lift that same entry above 100.
        assertTrue(Color.red(linear[64]) < 5);
        assertTrue(Color.red(lookup(HeatmapColors.ColorScheme.WhiteHot, 1.0, 1.0)[64]) > 100);
    }

    @Test
    public void legendTopRowIsTheLastLookupEntry() {
        HeatmapColors colormap = new HeatmapColors();
        // Red rises and blue falls with the index, so every entry differs and its position can be
        // traced in the bitmap.
        for (int i = 0; i < 256; i++)
            colormap.lookup[i] = Color.rgb(i, 0, 255 - i);
        Bitmap legend = colormap.createLegendBitmap();
        assertEquals(1, legend.getWidth());
        assertEquals(256, legend.getHeight());
        // Row y shows entry 255 - y: row 0 holds entry 255 and row 255 holds entry 0.
        for (int y = 0; y < 256; y++)
            assertEquals(colormap.lookup[255 - y], legend.getPixel(0, y));
    }
}
