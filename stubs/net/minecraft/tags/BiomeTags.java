// Plain stand-in for Minecraft's net.minecraft.tags.BiomeTags: only what this project calls.
package net.minecraft.tags;

public class BiomeTags {
}
