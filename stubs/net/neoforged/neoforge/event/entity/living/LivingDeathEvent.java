// Plain stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingDeathEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingDeathEvent {
}
