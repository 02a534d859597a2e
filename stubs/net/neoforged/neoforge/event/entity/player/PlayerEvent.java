// Plain stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PlayerEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.player;

public class PlayerEvent {
    public static class Clone {}
    public static class ItemCraftedEvent {}
    public static class PlayerChangedDimensionEvent {}
    public static class PlayerLoggedInEvent {}
    public static class PlayerLoggedOutEvent {}
    public static class PlayerRespawnEvent {}
    public static class StartTracking {}
}
