// Plain stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderLevelStageEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class RenderLevelStageEvent {
    public static class Stage {
        public static class AFTER_BLOCK_ENTITIES {}
        public static class AFTER_LEVEL {}
        public static class AFTER_SKY {}
    }
}
