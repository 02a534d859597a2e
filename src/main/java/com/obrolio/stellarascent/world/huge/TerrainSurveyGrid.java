/*
 * Holds a square grid of height and water samples and returns bilinear values for normalized
 * coordinates clamped to 0..1 on both axes.
 */
package com.obrolio.stellarascent.world.huge;

/** Bounded elevation/moisture sample grid. */
public record TerrainSurveyGrid(int intervals, float[] heights, float[] water) {
    /**
     * Limiting intervals to 1..256 with exactly (intervals+1)² samples per array keeps every index
     * in interpolate in bounds.
     */
    public TerrainSurveyGrid {
        if (intervals < 1 || intervals > 256 || heights.length != (intervals + 1) * (intervals + 1)
                || water.length != heights.length) {
            throw new IllegalArgumentException("Survey grid");
        }
    }

    public double height(double u, double v) {
        return interpolate(heights, u, v);
    }

    public double wet(double u, double v) {
        return interpolate(water, u, v);
    }

    private double interpolate(float[] values, double u, double v) {
        // With intervals 4 and u = 0.6, x = 2.4, so columns 2 and 3 mix 0.6 and 0.4; at u = 1, x1
        // is capped and weight 0 goes to the same sample.
        double x = Math.clamp(u, 0, 1) * intervals;
        double z = Math.clamp(v, 0, 1) * intervals;
        int x0 = (int) x;
        int z0 = (int) z;
        int x1 = Math.min(intervals, x0 + 1);
        int z1 = Math.min(intervals, z0 + 1);
        int stride = intervals + 1;
        double a = values[z0 * stride + x0] * (1 - (x - x0)) + values[z0 * stride + x1] * (x - x0);
        double b = values[z1 * stride + x0] * (1 - (x - x0)) + values[z1 * stride + x1] * (x - x0);
        return a * (1 - (z - z0)) + b * (z - z0);
    }
}
