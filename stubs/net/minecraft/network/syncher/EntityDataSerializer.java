// Plain stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializer: only what this project calls.
package net.minecraft.network.syncher;

/** The kind of a synced entity value. */
public interface EntityDataSerializer<T> {
}
