// Plain stand-in for Minecraft's net.minecraft.world.entity.player.Abilities: only what this project calls.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable, flying, mayfly, instabuild, mayBuild = true;
    private float flyingSpeed = 0.05F, walkingSpeed = 0.1F;

    public float getFlyingSpeed() { return flyingSpeed; }
    public void setFlyingSpeed(float speed) { flyingSpeed = speed; }
    public float getWalkingSpeed() { return walkingSpeed; }
}
