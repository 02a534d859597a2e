// Plain stand-in for the host mod net.createmod.catnip.animation.LerpedFloat: only what this project calls.
package net.createmod.catnip.animation;

/** A value eased between ticks; linear eases at a fixed speed. */
public class LerpedFloat {
    private float previous, value;

    public static LerpedFloat linear() { return new LerpedFloat(); }

    public LerpedFloat startWithValue(double v) { previous = value = (float) v; return this; }
    public float getValue() { return value; }
    public float getValue(float partialTicks) { return previous + (value - previous) * partialTicks; }
}
