// Plain stand-in for NeoForge's net.neoforged.neoforge.client.event.ViewportEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Steps of setting up the view of a frame, each with the camera of the frame. */
public abstract class ViewportEvent extends Event {
    private final Camera camera;

    protected ViewportEvent(Camera camera) { this.camera = camera; }

    public Camera getCamera() { return camera; }

    public static class ComputeCameraAngles extends ViewportEvent {
        private float yaw;
        private float pitch;
        private float roll;

        /**
         * Partial tick is dropped in this stub; NeoForge keeps it for getPartialTick.
         */
        public ComputeCameraAngles(Camera camera, double partialTick, float yaw, float pitch, float roll) { super(camera); this.yaw = yaw; this.pitch = pitch; this.roll = roll; }

        public float getYaw() { return yaw; }

        public void setYaw(float yaw) { this.yaw = yaw; }

        public float getPitch() { return pitch; }

        public void setPitch(float pitch) { this.pitch = pitch; }

        public float getRoll() { return roll; }

        public void setRoll(float roll) { this.roll = roll; }
    }

    /**
     * With no getters here, a colour set is never read, unlike NeoForge, where the game fogs with
     * it.
     */
    public static class ComputeFogColor extends ViewportEvent {
        private float red;
        private float green;
        private float blue;

        public ComputeFogColor(Camera camera, float partialTick, float red, float green, float blue) { super(camera); this.red = red; this.green = green; this.blue = blue; }

        public void setRed(float red) { this.red = red; }

        public void setGreen(float green) { this.green = green; }

        public void setBlue(float blue) { this.blue = blue; }
    }

    public static class ComputeFov extends ViewportEvent {
        private final boolean usedConfiguredFov;
        private double fov;

        /**
         * Renderer and partial tick are dropped, and there is no getFOV, unlike NeoForge.
         */
        public ComputeFov(GameRenderer renderer, Camera camera, double partialTick, double fov, boolean usedConfiguredFov) { super(camera); this.fov = fov; this.usedConfiguredFov = usedConfiguredFov; }

        public void setFOV(double fov) { this.fov = fov; }

        public boolean usedConfiguredFov() { return usedConfiguredFov; }
    }

    public static class RenderFog extends ViewportEvent implements ICancellableEvent {
        private float farPlaneDistance;
        private float nearPlaneDistance;

        public RenderFog(Camera camera, float partialTick, float nearPlaneDistance, float farPlaneDistance) { super(camera); this.farPlaneDistance = farPlaneDistance; this.nearPlaneDistance = nearPlaneDistance; }

        public void setFarPlaneDistance(float distance) { this.farPlaneDistance = distance; }

        public void setNearPlaneDistance(float distance) { this.nearPlaneDistance = distance; }
    }
}
