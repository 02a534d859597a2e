// Plain stand-in for NeoForge's net.neoforged.neoforge.client.model.BakedModelWrapper: only what this project calls.
package net.neoforged.neoforge.client.model;

public class BakedModelWrapper<T> {
}
