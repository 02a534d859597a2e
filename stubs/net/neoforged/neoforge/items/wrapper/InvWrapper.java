// Plain stand-in for NeoForge's net.neoforged.neoforge.items.wrapper.InvWrapper: only what this project calls.
package net.neoforged.neoforge.items.wrapper;

public class InvWrapper {
}
