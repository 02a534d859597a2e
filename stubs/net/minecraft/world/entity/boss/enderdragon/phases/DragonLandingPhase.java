// Plain stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.phases.DragonLandingPhase: only what this project calls.
package net.minecraft.world.entity.boss.enderdragon.phases;

public class DragonLandingPhase {
}
