// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attribute: only what this project calls.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
}
