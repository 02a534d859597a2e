// Plain stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.phases.DragonChargePlayerPhase: only what this project calls.
package net.minecraft.world.entity.boss.enderdragon.phases;

public class DragonChargePlayerPhase {
}
