// Plain stand-in for Minecraft's net.minecraft.util.thread.ProcessorMailbox: only what this project calls.
package net.minecraft.util.thread;

/** A task queue; closing it stops it taking tasks. */
public class ProcessorMailbox<T> implements AutoCloseable {
    private volatile boolean closed;

    @Override public void close() { closed = true; }
}
