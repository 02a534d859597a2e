// Plain stand-in for NeoForge's net.neoforged.neoforge.entity.IEntityWithComplexSpawn: only what this project calls.
package net.neoforged.neoforge.entity;

public interface IEntityWithComplexSpawn {
}
