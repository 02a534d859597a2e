// Plain stand-in for Minecraft's net.minecraft.world.entity.WalkAnimationState: only what this project calls.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speed, position;

    public void setSpeed(float speed) { this.speed = speed; }
    public float speed() { return speed; }
    public float position() { return position; }
    public void update(float target, float factor) { speed += (Math.min(target, 1.0F) - speed) * factor; position += speed; }
}
