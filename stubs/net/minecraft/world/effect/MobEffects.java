// Plain stand-in for Minecraft's net.minecraft.world.effect.MobEffects: only what this project calls.
package net.minecraft.world.effect;

public class MobEffects {
    public static class BLINDNESS {}
    public static class DAMAGE_RESISTANCE {}
    public static class GLOWING {}
    public static class LUCK {}
    public static class MOVEMENT_SLOWDOWN {}
    public static class MOVEMENT_SPEED {}
    public static class POISON {}
}
