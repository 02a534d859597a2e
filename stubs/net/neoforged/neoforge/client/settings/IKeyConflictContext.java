// Plain stand-in for NeoForge's net.neoforged.neoforge.client.settings.IKeyConflictContext: only what this project calls.
package net.neoforged.neoforge.client.settings;

/** When a key binding is active; two bindings conflict only if their contexts overlap. */
public interface IKeyConflictContext {
    boolean isActive();
}
