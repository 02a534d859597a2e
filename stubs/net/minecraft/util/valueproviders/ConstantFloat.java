// Plain stand-in for Minecraft's net.minecraft.util.valueproviders.ConstantFloat: only what this project calls.
package net.minecraft.util.valueproviders;

public class ConstantFloat {
}
