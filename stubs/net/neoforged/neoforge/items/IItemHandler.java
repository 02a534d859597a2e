// Plain stand-in for NeoForge's net.neoforged.neoforge.items.IItemHandler: only what this project calls.
package net.neoforged.neoforge.items;

public class IItemHandler {
}
