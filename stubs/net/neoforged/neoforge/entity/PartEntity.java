// Plain stand-in for NeoForge's net.neoforged.neoforge.entity.PartEntity: only what this project calls.
package net.neoforged.neoforge.entity;

public class PartEntity<T> {
}
