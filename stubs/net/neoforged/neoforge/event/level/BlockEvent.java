// Plain stand-in for NeoForge's net.neoforged.neoforge.event.level.BlockEvent: only what this project calls.
package net.neoforged.neoforge.event.level;

public class BlockEvent {
    public static class BreakEvent {}
    public static class EntityMultiPlaceEvent {}
    public static class EntityPlaceEvent {}
}
