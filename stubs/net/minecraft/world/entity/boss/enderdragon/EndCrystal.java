// Plain stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.EndCrystal: only what this project calls.
package net.minecraft.world.entity.boss.enderdragon;

public class EndCrystal {
}
