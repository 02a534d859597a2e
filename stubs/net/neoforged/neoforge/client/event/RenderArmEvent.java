// Plain stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderArmEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class RenderArmEvent {
}
