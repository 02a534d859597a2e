// Plain stand-in for Minecraft's net.minecraft.core.IdMap: only what this project calls.
package net.minecraft.core;

/** Values numbered from 0. */
public interface IdMap<T> extends Iterable<T> {
    int getId(T value);
    T byId(int id);
    int size();
}
