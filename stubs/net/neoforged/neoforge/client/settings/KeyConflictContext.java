// Plain stand-in for NeoForge's net.neoforged.neoforge.client.settings.KeyConflictContext: only what this project calls.
package net.neoforged.neoforge.client.settings;

public class KeyConflictContext {
}
