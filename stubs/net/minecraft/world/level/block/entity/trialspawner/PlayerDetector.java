// Plain stand-in for Minecraft's net.minecraft.world.level.block.entity.trialspawner.PlayerDetector: only what this project calls.
package net.minecraft.world.level.block.entity.trialspawner;

public class PlayerDetector {
    public static class EntitySelector {}
}
