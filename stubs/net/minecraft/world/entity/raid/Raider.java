// Plain stand-in for Minecraft's net.minecraft.world.entity.raid.Raider: only what this project calls.
package net.minecraft.world.entity.raid;

public class Raider {
}
