// Plain stand-in for NeoForge's net.neoforged.neoforge.event.entity.ProjectileImpactEvent: only what this project calls.
package net.neoforged.neoforge.event.entity;

public class ProjectileImpactEvent {
}
