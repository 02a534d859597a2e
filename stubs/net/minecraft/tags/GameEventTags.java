// Plain stand-in for Minecraft's net.minecraft.tags.GameEventTags: only what this project calls.
package net.minecraft.tags;

public class GameEventTags {
}
