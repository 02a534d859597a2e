// Plain stand-in for Minecraft's net.minecraft.client.Camera: only what this project calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Position and orientation of the view; setup places it at the entity's eyes. */
public class Camera {
    private boolean initialized;
    private BlockGetter level;
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);
    private float xRot;
    private float yRot;
    private float roll;
    private final Quaternionf rotation = new Quaternionf();
    private boolean detached;
    private float eyeHeight;
    private float eyeHeightOld;
    private float partialTickTime;

    /**
     * Detached and mirrored are only stored in this stub, so the view stays at the eyes;
     * Minecraft's Camera, when detached, pulls the view back from the entity and turns it round
     * when mirrored.
     */
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.initialized = true; this.level = level; this.entity = entity; this.detached = detached; this.partialTickTime = partialTick;
        setRotation(entity.getYRot(), entity.getXRot());
        eyeHeightOld = eyeHeight = entity.getEyeHeight();
        setPosition(entity.getEyePosition(partialTick));
    }

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot; this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), -roll * ((float) Math.PI / 180F));
        forwards.set(0.0F, 0.0F, 1.0F).rotate(rotation);
        up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
        left.set(1.0F, 0.0F, 0.0F).rotate(rotation);
    }

    protected void setPosition(double x, double y, double z) { setPosition(new Vec3(x, y, z)); }
    protected void setPosition(Vec3 position) { this.position = position; }
    protected void move(float distance, float up, float right) { Vector3f step = new Vector3f(right, up, -distance).rotate(rotation); setPosition(position.add(step.x, step.y, step.z)); }
    /**
     * Gives the distance back unchanged in this stub; Minecraft's Camera shortens it where blocks
     * lie between the entity and the pulled-back view.
     */
    private float getMaxZoom(float distance) { return distance; }

    public Vec3 getPosition() { return position; }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public float getRoll() { return roll; }
    public Quaternionf rotation() { return rotation; }
    public Vector3f getLookVector() { return forwards; }
    public Vector3f getUpVector() { return up; }
    public Vector3f getLeftVector() { return left; }
    public Entity getEntity() { return entity; }
    public boolean isInitialized() { return initialized; }
    public boolean isDetached() { return detached; }
    public float getPartialTickTime() { return partialTickTime; }
    /** No fluids are looked up here: the view is taken as in air. */
    public FogType getFluidInCamera() { return FogType.NONE; }
}
