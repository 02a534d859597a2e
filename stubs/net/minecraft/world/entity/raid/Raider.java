// Plain stand-in for Minecraft's net.minecraft.world.entity.raid.Raider: only what this project calls.
package net.minecraft.world.entity.raid;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.PatrollingMonster;
import net.minecraft.world.level.Level;

public class Raider extends PatrollingMonster {
    public Raider(EntityType<? extends Raider> type, Level level) { super(type, level); }
}
