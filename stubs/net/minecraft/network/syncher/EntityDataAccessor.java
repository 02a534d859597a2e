// Plain stand-in for Minecraft's net.minecraft.network.syncher.EntityDataAccessor: only what this project calls.
package net.minecraft.network.syncher;

/** The id and kind of one synced entity value. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
