// Plain stand-in for Minecraft's net.minecraft.client.model.geom.builders.CubeDeformation: only what this project calls.
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
    public static final CubeDeformation NONE = new CubeDeformation(0.0F);
    final float growX, growY, growZ;

    public CubeDeformation(float grow) { this.growX = this.growY = this.growZ = grow; }
}
