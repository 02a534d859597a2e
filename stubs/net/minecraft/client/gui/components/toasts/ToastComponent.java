// Plain stand-in for Minecraft's net.minecraft.client.gui.components.toasts.ToastComponent: only what this project calls.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayDeque;
import java.util.Deque;

/** The toasts waiting to be shown. */
public class ToastComponent {
    private final Deque<Object> queued = new ArrayDeque<>();

    public void clear() { queued.clear(); }
}
