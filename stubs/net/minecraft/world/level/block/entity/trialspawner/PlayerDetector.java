// Plain stand-in for Minecraft's net.minecraft.world.level.block.entity.trialspawner.PlayerDetector: only what this project calls.
package net.minecraft.world.level.block.entity.trialspawner;

/**
 * Empty, unlike Minecraft's.
 */
public interface PlayerDetector {
    interface EntitySelector {}
}
