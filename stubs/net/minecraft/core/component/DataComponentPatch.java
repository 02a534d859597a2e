// Plain stand-in for Minecraft's net.minecraft.core.component.DataComponentPatch: only what this project calls.
package net.minecraft.core.component;

public class DataComponentPatch {
}
