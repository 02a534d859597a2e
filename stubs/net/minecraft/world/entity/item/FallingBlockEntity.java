// Plain stand-in for Minecraft's net.minecraft.world.entity.item.FallingBlockEntity: only what this project calls.
package net.minecraft.world.entity.item;

public class FallingBlockEntity {
}
