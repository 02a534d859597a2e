/*
 * Works out how far a layout must shrink to fit the available GUI area, and converts mouse
 * positions into the larger virtual layout.
 */
package com.obrolio.stellarascent.client;

/** Virtual layout size that is scaled down to fit the actual GUI size, with mouse coordinate conversion. */
public record GuiViewport(int actualWidth, int actualHeight, int width, int height) {
    /**
     * Example: 320x240 available with a 640x360 minimum gives scale min(0.5, 0.667) = 0.5 and a
     * 640x480 virtual layout. With enough space the scale is 1, and virtual equals actual.
     */
    public static GuiViewport fit(int availableWidth, int availableHeight, int minimumWidth, int minimumHeight) {
        int w = Math.max(1, availableWidth);
        int h = Math.max(1, availableHeight);
        double scale = Math.min(1.0, Math.min((double) w / Math.max(1, minimumWidth),
            (double) h / Math.max(1, minimumHeight)));
        return new GuiViewport(w, h, Math.max(w, (int) Math.ceil(w / scale)), Math.max(h, (int) Math.ceil(h / scale)));
    }

    public double scaleX() {return (double) actualWidth / width;}
    public double scaleY() {return (double) actualHeight / height;}
    /**
     * Divides by the scale, so actual x 100 at scale 0.5 becomes virtual x 200.
     */
    public double mouseX(double x) {return x / scaleX();}
    public double mouseY(double y) {return y / scaleY();}
}
