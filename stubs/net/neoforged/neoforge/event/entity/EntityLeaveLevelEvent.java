// Plain stand-in for NeoForge's net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent: only what this project calls.
package net.neoforged.neoforge.event.entity;

public class EntityLeaveLevelEvent {
}
