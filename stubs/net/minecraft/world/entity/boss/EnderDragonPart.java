// Plain stand-in for Minecraft's net.minecraft.world.entity.boss.EnderDragonPart: only what this project calls.
package net.minecraft.world.entity.boss;

public class EnderDragonPart {
}
