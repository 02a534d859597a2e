// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeSupplier: only what this project calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeSupplier {
    public static class Builder<T, U> {}
}
