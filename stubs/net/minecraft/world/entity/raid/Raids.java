// Plain stand-in for Minecraft's net.minecraft.world.entity.raid.Raids: only what this project calls.
package net.minecraft.world.entity.raid;

public class Raids {
}
