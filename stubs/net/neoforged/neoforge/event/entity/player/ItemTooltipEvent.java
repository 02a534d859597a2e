// Plain stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.ItemTooltipEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.player;

public class ItemTooltipEvent {
}
