// Plain stand-in for NeoForge's net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class CalculatePlayerTurnEvent {
}
