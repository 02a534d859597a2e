// Plain stand-in for Minecraft's net.minecraft.world.entity.raid.Raid: only what this project calls.
package net.minecraft.world.entity.raid;

public class Raid {
}
