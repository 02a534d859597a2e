// Plain stand-in for Minecraft's net.minecraft.tags.EntityTypeTags: only what this project calls.
package net.minecraft.tags;

public class EntityTypeTags {
    public static class UNDEAD {}
}
