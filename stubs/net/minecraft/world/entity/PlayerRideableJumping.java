// Plain stand-in for Minecraft's net.minecraft.world.entity.PlayerRideableJumping: only what this project calls.
package net.minecraft.world.entity;

public interface PlayerRideableJumping {
    void onPlayerJump(int jumpPower);
    boolean canJump();
    void handleStartJump(int jumpPower);
    void handleStopJump();
}
