// Plain stand-in for Minecraft's net.minecraft.util.valueproviders.ConstantFloat: only what this project calls.
package net.minecraft.util.valueproviders;

public final class ConstantFloat {
    private final float value;

    private ConstantFloat(float value) { this.value = value; }

    public static ConstantFloat of(float value) { return new ConstantFloat(value); }
    public float getValue() { return value; }
}
