// Plain stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PlayerSpawnPhantomsEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.player;

public class PlayerSpawnPhantomsEvent {
    public static class Result {}
}
