// Plain stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.CanContinueSleepingEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.player;

public class CanContinueSleepingEvent {
}
