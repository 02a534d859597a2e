// Plain stand-in for NeoForge's net.neoforged.neoforge.client.settings.KeyConflictContext: only what this project calls.
package net.neoforged.neoforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext implements IKeyConflictContext {
    /** Active while no screen is open. */
    IN_GAME {
        @Override
        public boolean isActive() { return Minecraft.getInstance().screen == null; }
    }
}
