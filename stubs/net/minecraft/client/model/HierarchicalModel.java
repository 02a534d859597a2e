// Plain stand-in for Minecraft's net.minecraft.client.model.HierarchicalModel: only what this project calls.
package net.minecraft.client.model;

public class HierarchicalModel<T> {
}
