// Plain stand-in for Minecraft's net.minecraft.util.thread.ProcessorMailbox: only what this project calls.
package net.minecraft.util.thread;

public class ProcessorMailbox<T> {
}
