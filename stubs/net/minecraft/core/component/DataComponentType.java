// Plain stand-in for Minecraft's net.minecraft.core.component.DataComponentType: only what this project calls.
package net.minecraft.core.component;

/** The kind of one piece of data an item stack can carry. */
public interface DataComponentType<T> {
}
