// Plain stand-in for Minecraft's net.minecraft.client.model.EntityModel: only what this project calls.
package net.minecraft.client.model;

public class EntityModel<T> {
}
