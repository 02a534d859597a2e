/*
 * Smooths an activity id into four 0-to-1 weights, easing each toward 1 while its activity is
 * current and toward 0 otherwise.
 */
package com.obrolio.stellarascent.world.huge;

public final class AlienExpression {
    // activity id of the first blended expression; the others follow in order
    private static final int SNIFF = 9;
    private double time = Double.NaN;
    private final float[] blend = new float[4];

    public void update(double age, int activity) {
        // NaN means no earlier update; gaps clamp to 0..5, giving alpha from about 0.24 at 1 to
        // 0.75 at 5.
        double dt = Double.isNaN(time) ? 1.0 : Math.clamp(age - time, 0.0, 5.0);
        time = age;
        float alpha = (float)(1.0 - Math.exp(-dt * 0.28));
        for (int i = 0; i < blend.length; i++)
            blend[i] += ((activity == SNIFF + i ? 1 : 0) - blend[i]) * alpha;
    }

    public float sniff() { return blend[0]; }

    public float rest() { return blend[1]; }

    public float preen() { return blend[2]; }

    public float alert() { return blend[3]; }
}
