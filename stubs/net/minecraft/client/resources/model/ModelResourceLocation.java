// Plain stand-in for Minecraft's net.minecraft.client.resources.model.ModelResourceLocation: only what this project calls.
package net.minecraft.client.resources.model;

public class ModelResourceLocation {
}
