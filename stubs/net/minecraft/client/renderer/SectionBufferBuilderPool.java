// Plain stand-in for Minecraft's net.minecraft.client.renderer.SectionBufferBuilderPool: only what this project calls.
package net.minecraft.client.renderer;

import java.util.ArrayDeque;
import java.util.Queue;

/** A fixed set of section buffer packs handed out and taken back. */
public class SectionBufferBuilderPool {
    private final Queue<SectionBufferBuilderPack> freeBuffers;
    private volatile int freeBufferCount;

    private SectionBufferBuilderPool(java.util.List<SectionBufferBuilderPack> buffers) { freeBuffers = new ArrayDeque<>(buffers); freeBufferCount = freeBuffers.size(); }

    public static SectionBufferBuilderPool allocate(int count) {
        java.util.List<SectionBufferBuilderPack> packs = new java.util.ArrayList<>();
        // Makes the count asked for, at least one; the game also caps the count by available
        // memory.
        for (int i = 0; i < Math.max(1, count); i++) packs.add(new SectionBufferBuilderPack());
        return new SectionBufferBuilderPool(packs);
    }

    public synchronized SectionBufferBuilderPack acquire() { SectionBufferBuilderPack pack = freeBuffers.poll(); if (pack != null) freeBufferCount = freeBuffers.size(); return pack; }
    public synchronized void release(SectionBufferBuilderPack pack) { freeBuffers.add(pack); freeBufferCount = freeBuffers.size(); }
    public boolean isEmpty() { return freeBuffers.isEmpty(); }
    public int getFreeBufferCount() { return freeBufferCount; }
}
