// Plain stand-in for Minecraft's net.minecraft.client.model.HumanoidModel: only what this project calls.
package net.minecraft.client.model;

public class HumanoidModel<T> {
}
