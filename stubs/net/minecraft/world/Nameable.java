// Plain stand-in for Minecraft's net.minecraft.world.Nameable: only what this project calls.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public interface Nameable {
    Component getName();
    default Component getCustomName() { return null; }
    default Component getDisplayName() { return getName(); }
}
