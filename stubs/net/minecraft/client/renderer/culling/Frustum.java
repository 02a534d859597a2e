// Plain stand-in for Minecraft's net.minecraft.client.renderer.culling.Frustum: only what this project calls.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

/** The view volume of a projection and model-view matrix, relative to a camera position. */
public class Frustum {
    private final FrustumIntersection intersection = new FrustumIntersection();
    private double camX, camY, camZ;

    public Frustum(Matrix4f frustum, Matrix4f projection) { intersection.set(new Matrix4f(projection).mul(frustum)); }

    public void prepare(double camX, double camY, double camZ) { this.camX = camX; this.camY = camY; this.camZ = camZ; }

    public boolean isVisible(AABB box) {
        return intersection.testAab((float) (box.minX - camX), (float) (box.minY - camY), (float) (box.minZ - camZ), (float) (box.maxX - camX), (float) (box.maxY - camY), (float) (box.maxZ - camZ));
    }
}
