// Plain stand-in for Minecraft's net.minecraft.world.entity.vehicle.ChestBoat: only what this project calls.
package net.minecraft.world.entity.vehicle;

public class ChestBoat {
}
