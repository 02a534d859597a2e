// Plain stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.MobSpawnEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.living;

public class MobSpawnEvent {
    public static class PositionCheck {
        public static class Result {}
    }
}
