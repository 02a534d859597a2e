// Plain stand-in for NeoForge's net.neoforged.neoforge.client.event.InputEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    /** A key is pressed, held or released (GLFW key code and action). */
    public static class Key extends InputEvent {
        private final int key;
        private final int action;

        /**
         * Scan code and modifiers are dropped here; NeoForge keeps them with getters.
         */
        public Key(int key, int scanCode, int action, int modifiers) { this.key = key; this.action = action; }

        public int getKey() { return key; }

        public int getAction() { return action; }
    }

    /** An attack, use or pick-block key mapping fires; cancelling stops its vanilla action. */
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private final int button;
        private boolean handSwing = true;

        public InteractionKeyMappingTriggered(int button) { this.button = button; }

        public boolean isAttack() { return button == 0; }

        public boolean isUseItem() { return button == 1; }

        public void setSwingHand(boolean value) { handSwing = value; }
    }

    public static class MouseScrollingEvent extends InputEvent implements ICancellableEvent {
        private final double scrollDeltaY;

        public MouseScrollingEvent(double scrollDeltaX, double scrollDeltaY, boolean leftDown, boolean middleDown, boolean rightDown, double mouseX, double mouseY) { this.scrollDeltaY = scrollDeltaY; }

        public double getScrollDeltaY() { return scrollDeltaY; }
    }
}
