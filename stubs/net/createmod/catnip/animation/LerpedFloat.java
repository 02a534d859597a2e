// Plain stand-in for the host mod net.createmod.catnip.animation.LerpedFloat: only what this project calls.
package net.createmod.catnip.animation;

/** A value that moves towards a target each tick; linear moves by a fixed speed. */
public class LerpedFloat {
    private float previous, value, target, speed = 1f;

    public static LerpedFloat linear() { return new LerpedFloat(); }

    public LerpedFloat startWithValue(double v) { previous = value = target = (float) v; return this; }
    public float getValue() { return value; }
    public float getValue(float partialTicks) { return previous + (value - previous) * partialTicks; }
}
