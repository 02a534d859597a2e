// Plain stand-in for NeoForge's net.neoforged.neoforge.event.entity.EntityJoinLevelEvent: only what this project calls.
package net.neoforged.neoforge.event.entity;

public class EntityJoinLevelEvent {
}
