// Plain stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.BonemealEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.player;

public class BonemealEvent {
}
