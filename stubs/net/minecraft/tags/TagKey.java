// Plain stand-in for Minecraft's net.minecraft.tags.TagKey: only what this project calls.
package net.minecraft.tags;

public class TagKey<T> {
}
