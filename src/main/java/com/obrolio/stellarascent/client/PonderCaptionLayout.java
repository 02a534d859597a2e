/*
 * Computes, from the screen size and caption line count alone, the rectangles of a Ponder view: a
 * scene viewport over the left 58% of the width, a caption box to its right and a readout box near
 * the bottom right. All offsets scale with one font factor. `sceneScale`, `shiftX` and `shiftY`
 * rebuild the layout with zero caption lines, fit the scene's estimated pixel extent into the
 * viewport, and centre the scaled content there. Everything is static and keeps no state.
 */
package com.obrolio.stellarascent.client;

import java.util.Map;
import java.util.Set;

/**
 * Pure layout for the Create Ponder wrapper: scene viewport, right-side caption box and footer readout lane.
 */
public final class PonderCaptionLayout {
    public record Box(double x, double y, double width, double height) {
        /**
         * Strict comparisons, so boxes that only share an edge do not overlap.
         */
        public boolean overlaps(Box other) {
            return x < other.x + other.width && x + width > other.x
                    && y < other.y + other.height && y + height > other.y;
        }
    }

    /**
     * `showReadout` is false when the caption's bottom plus a 10-pixel gap (scaled) would pass the
     * readout's top.
     */
    public record Layout(Box scene, Box caption, Box readout, double fontScale, boolean showReadout) {
    }

    public static Layout layout(int width, int height, int lines) {
        // Clamping to 1 keeps the ratios below from going zero or negative.
        width = Math.max(1, width);
        height = Math.max(1, height);
        // Below 640x360 everything scales down together so the viewport and caption box do not overlap.
        double fontScale = Math.min(1.0, Math.min(width / 640.0, height / 360.0));
        double sideRatio = 0.58;
        double sceneWidth = width * sideRatio;
        double x = sceneWidth + 10.0 * fontScale;
        double y = 48.0 * fontScale;
        double right = width - 12.0 * fontScale;
        double availableHeight = height - 90.0 * fontScale - y;
        // Height is clamped between 18 and 132, then cut to fit the text at 9 per line plus 16
        // padding; 3 lines give 43 at scale 1.
        double captionHeight = Math.max(18.0 * fontScale, Math.min(132.0 * fontScale, availableHeight));
        double paddedTextHeight = (lines * 9 + 16) * fontScale;
        captionHeight = Math.min(captionHeight, paddedTextHeight);
        Box caption = new Box(x, y, right - x, captionHeight);
        double readoutWidth = Math.min(178.0 * fontScale, right - x);
        // The readout sits 170 above the bottom and is 105 tall, both scaled.
        Box readout = new Box(x, height - 170.0 * fontScale, readoutWidth, 105.0 * fontScale);
        Box scene = new Box(8.0 * fontScale, 44.0 * fontScale, sceneWidth - 16.0 * fontScale,
                height - 104.0 * fontScale);
        // At 640x360 with 8 lines, the caption spans 48 to 136 and the readout starts at 190, so
        // 146 ≤ 190 and the readout is shown.
        boolean showReadout = caption.y + caption.height + 10.0 * fontScale <= readout.y;
        return new Layout(scene, caption, readout, fontScale, showReadout);
    }

    /**
     * Worst-case render height (in 30-px cells) by storyboard id; unknown ids fall back to 14.
     */
    private static final Map<String, Double> HEIGHTS = Map.ofEntries(
            Map.entry("satellite", 4.0),
            Map.entry("asteroid_surveyor", 4.0),
            Map.entry("stellar_portal", 6.0),
            Map.entry("antimatter_bomb", 4.0),
            Map.entry("trailer", 4.0),
            Map.entry("stellar_beacon", 4.0),
            Map.entry("scanner", 4.0),
            Map.entry("telescope", 4.0),
            Map.entry("wireless_camera", 4.0),
            Map.entry("camera_monitor", 4.0),
            Map.entry("handheld_camera", 4.0),
            Map.entry("advanced_camera", 4.0),
            Map.entry("flight_brake", 4.0),
            Map.entry("astral_flight_assist", 4.0),
            Map.entry("redstone_timer", 4.0),
            Map.entry("space_speedometer", 5.0),
            Map.entry("dragon_compass", 6.0),
            Map.entry("antimatter", 4.0),
            Map.entry("starforge", 4.0),
            Map.entry("dark_matter", 4.0),
            Map.entry("time_warper", 4.0),
            Map.entry("spanner", 4.0),
            Map.entry("pocket_speedometer", 4.0),
            Map.entry("oxygen_sensor", 4.0),
            Map.entry("solar_panel", 6.0),
            Map.entry("artificial_gravity_manipulator", 4.0),
            Map.entry("gravimeter", 4.0),
            Map.entry("microscope", 4.0),
            Map.entry("thawing_block", 4.0),
            Map.entry("lab_worktop", 4.0),
            Map.entry("hybridiser", 4.0),
            Map.entry("pcr_machine", 4.0),
            Map.entry("dna_extractor", 4.0),
            Map.entry("rope_cutters", 4.0),
            Map.entry("gas_pipe", 4.0),
            Map.entry("space_jetpack", 4.0),
            Map.entry("space_helmet", 4.0),
            Map.entry("pressure_pump", 4.0),
            Map.entry("gas_tank", 4.0),
            Map.entry("oxygenator", 4.0));

    /** Storyboard ids that have a known render height. */
    public static Set<String> storyboardIds() {
        return HEIGHTS.keySet();
    }

    /**
     * An empty id falls back to the default height of 14 cells.
     */
    public static double sceneScale(int width, int height, int horizontalCells, float zoom) {
        return sceneScale(width, height, horizontalCells, zoom, "");
    }

    /**
     * Worst-case viewport scale: fits both the widest and the tallest extent of the scene into the viewport.
     */
    public static double sceneScale(int width, int height, int horizontalCells, float zoom, String sceneId) {
        Layout layout = layout(width, height, 0);
        // Width estimate is (cells + 2) × 42 px and height estimate is (table height + 0.8 ×
        // cells) × 30 px, with zoom floored at 0.3; at 640x360, 5 cells, zoom 1 and "satellite",
        // the ratios are 355.2/294 and 256/240, so the result is capped at 1.0.
        double widestPx = (horizontalCells + 2) * 42 * Math.max(0.3, zoom);
        double tallestPx = (HEIGHTS.getOrDefault(sceneId, 14.0) + horizontalCells * 0.8) * 30.0
                * Math.max(0.3, zoom);
        return Math.min(1.0, Math.min(layout.scene.width / widestPx, layout.scene.height / tallestPx));
    }

    public static double shiftX(int width, int height, int horizontalCells, float zoom) {
        return shiftX(width, height, horizontalCells, zoom, "");
    }

    public static double shiftX(int width, int height, int horizontalCells, float zoom, String sceneId) {
        Layout layout = layout(width, height, 0);
        // Moves the scaled full-width content so that its centre lands on the scene box's centre.
        return layout.scene.x + layout.scene.width / 2.0
                - width * 0.5 * sceneScale(width, height, horizontalCells, zoom, sceneId);
    }

    public static double shiftY(int width, int height, int horizontalCells, float zoom) {
        return shiftY(width, height, horizontalCells, zoom, "");
    }

    public static double shiftY(int width, int height, int horizontalCells, float zoom, String sceneId) {
        Layout layout = layout(width, height, 0);
        // Same centring as `shiftX`, applied vertically with the screen height.
        return layout.scene.y + layout.scene.height / 2.0
                - height * 0.5 * sceneScale(width, height, horizontalCells, zoom, sceneId);
    }

    private PonderCaptionLayout() {
    }
}
