/*
 * Turns a short list of anchor colors into a 256-entry heatmap palette and draws that palette as a
 * legend. paletteColors returns the anchor list for a scheme, buildLookupTable blends the anchors
 * held in colors into a fresh array, and createLegendBitmap paints whatever array is stored in
 * lookup. Neither method writes the colors or lookup fields, so a caller has to assign the anchors
 * to colors and the built table to lookup before the legend reflects them.
 */
package app.color;

import android.graphics.Bitmap;
import android.graphics.Color;

public class HeatmapColors
{
    public static enum ColorScheme { Iron, NightVision, CoolWarm, Rainbow, Lava, WhiteHot, BlackHot }

    /**
     * Applied as the exponent 1/gamma to the normalized index; at 0.8, index 128 maps to about
     * 0.42 instead of 0.50, which stretches the low end of the palette.
     */
    public double gamma = 0.8;
    /**
     * Acts as the variance of the Gaussian blending kernel, so larger values blur neighboring
     * anchors further into each other.
     */
    public double bandwidth = 0.035; /* smoothness */
    /**
     * colors holds anchor colors spaced evenly over [0,1] for buildLookupTable; lookup is the
     * 256-entry table that createLegendBitmap reads.
     */
    public int[] colors, lookup;

    public HeatmapColors() {
        colors = new int[5];
        lookup = new int[256];
    }

    public int[] buildLookupTable()
    {
        int i; /* palette index */
        double ix; /* i mapped onto [0,1] */
        double mu, pos, weight;
        double ijump;
        double red, green, blue;

        /* mu: normalization factor, the sum of all color weights */
        /* red, green, blue: weighted averages of the color channels */

        int[] h = new int[256];

        for (i = 0; i < 256; i++)  /* for each pixel / palette index */
        {
            ix = Math.pow(i / 255.0, 1.0/gamma); /* map i to ix onto [0,1] */
            // Anchors sit at evenly spaced positions; with five colors the step is 0.25, placing
            // them at 0, 0.25, 0.5, 0.75 and 1.
            ijump = 1.0 / (colors.length - 1);

            // The first pass sums the kernel weights so the second pass can divide by that total
            // and make the weights add up to one.
            mu = 0.0;
            pos = 0.0;
            for (int color : colors) {
                double dist = ix - pos;
                mu += Math.exp(-dist * dist / (2.0 * bandwidth)) / Math.sqrt(2.0 * Math.PI * bandwidth);
                pos += ijump;
            }

            red = 0.0;
            green = 0.0;
            blue = 0.0;
            pos = 0.0;
            for (int color : colors) {
                double dist = ix - pos;
                weight = Math.exp(-dist * dist / (bandwidth * 2.0)) / Math.sqrt(bandwidth * 2.0 * Math.PI);
                pos += ijump;
                // Because the normalized weights sum to one, each channel is a weighted average of
                // the anchor channels and stays within 0 to 255; an empty colors array skips both
                // loops and yields black.
                red += Color.red(color) * weight / mu;
                green += Color.green(color) * weight / mu;
                blue += Color.blue(color) * weight / mu;
            }
            /* at this point each channel should be between 0.0 and 255.0 */
            h[i] = Color.rgb((int) red, (int) green, (int) blue);
        }
        return h;
    }

    /**
     * Returns a new anchor array and leaves the colors field untouched. Repeated entries, such as
     * the doubled yellow in NightVision, give that color two adjacent positions and therefore a
     * wider band.
     */
    public int[] paletteColors(ColorScheme palette) {
        int[] palColors;
        switch (palette) {
            case NightVision:
                palColors = new int[] {
                        Color.rgb(0, 0, 0),
                        Color.rgb(25, 0, 65),
                        Color.rgb(0, 204, 204),
                        Color.rgb(0, 255, 0),
                        Color.rgb(255, 255, 0),
                        Color.rgb(255, 255, 0),
                };
                break;
            case WhiteHot:
                palColors = new int[] { Color.BLACK, Color.WHITE };
                break;
            case BlackHot:
                palColors = new int[] { Color.WHITE, Color.BLACK };
                break;
            case Rainbow:
                palColors = new int[] {
                        Color.rgb(0, 0, 150),
                        Color.rgb(0, 252, 255),
                        Color.rgb(0, 255, 0),
                        Color.rgb(0, 255, 0),
                        Color.rgb(255, 255, 0),
                        Color.rgb(255, 255, 0),
                        Color.rgb(255, 0, 0),
                        Color.rgb(150, 0, 0),
                        Color.rgb(255, 255, 255),
                        Color.rgb(255, 255, 255),
                };
                break;
            case Lava:
                palColors = new int[] {
                        Color.rgb(0, 0, 0),
                        Color.rgb(200, 200, 200),
                        Color.rgb(230, 0, 0),
                        Color.rgb(255, 255, 0),
                        Color.rgb(255, 255, 255)
                };
                break;
            case CoolWarm:
                palColors = new int[] {
                        Color.rgb(59, 76, 192),
                        Color.rgb(255, 255, 255),
                        Color.rgb(180, 4, 38)
                };
                break;
            // Iron, and any scheme without its own case, lands here.
            default:
                palColors = new int[] { Color.BLACK, Color.BLUE, Color.RED, Color.YELLOW, Color.WHITE };
        }
        return palColors;
    }

    public Bitmap createLegendBitmap() {
        int numColors = 256;

        Bitmap bitmap = Bitmap.createBitmap(1, numColors, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[numColors];
        bitmap.getPixels(pixels, 0, 1, 0, 0, 1, numColors);
        /* top row shows the last lookup entry */
        for (int i = 0; i < numColors; i++) {
            // The bitmap is one pixel wide and 256 tall, so index i is row i; reversing puts
            // lookup[255] at the top and lookup[0] at the bottom.
            pixels[i] = lookup[(numColors - 1) - i];
        }
        bitmap.setPixels(pixels, 0, 1, 0, 0, 1, numColors);

        return bitmap;
    }
}
