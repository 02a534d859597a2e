// Plain stand-in for NeoForge's net.neoforged.fml.event.lifecycle.FMLClientSetupEvent: only what this project calls.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent {
}
