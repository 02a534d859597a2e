// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attributes: only what this project calls.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
    public static class MOVEMENT_SPEED {}
    public static class SCALE {}
}
