// Plain stand-in for Minecraft's net.minecraft.core.cauldron.CauldronInteraction: only what this project calls.
package net.minecraft.core.cauldron;

public class CauldronInteraction {
}
