// Plain stand-in for NeoForge's net.neoforged.neoforge.event.level.BlockGrowFeatureEvent: only what this project calls.
package net.neoforged.neoforge.event.level;

public class BlockGrowFeatureEvent {
}
