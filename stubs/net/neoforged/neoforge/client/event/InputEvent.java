// Plain stand-in for NeoForge's net.neoforged.neoforge.client.event.InputEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class InputEvent {
    public static class Key {}
    public static class MouseScrollingEvent {}
    public static class InteractionKeyMappingTriggered {
        private final int button;
        private boolean swingHand = true, canceled;
        public InteractionKeyMappingTriggered(int button) { this.button = button; }
        public boolean isAttack() { return button == 0; }
        public boolean isUseItem() { return button == 1; }
        public void setSwingHand(boolean value) { swingHand = value; }
        public void setCanceled(boolean value) { canceled = value; }
    }
}
