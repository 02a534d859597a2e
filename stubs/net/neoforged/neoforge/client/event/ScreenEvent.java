// Plain stand-in for NeoForge's net.neoforged.neoforge.client.event.ScreenEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class ScreenEvent {
    public static class Init {
        public static class Post {}
    }
    public static class MouseButtonPressed {
        public static class Pre {}
    }
    public static class Render {
        public static class Post {}
    }
}
