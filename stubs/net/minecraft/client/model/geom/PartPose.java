// Plain stand-in for Minecraft's net.minecraft.client.model.geom.PartPose: only what this project calls.
package net.minecraft.client.model.geom;

public class PartPose {
}
