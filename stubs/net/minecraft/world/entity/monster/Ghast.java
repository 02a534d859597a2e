// Plain stand-in for Minecraft's net.minecraft.world.entity.monster.Ghast: only what this project calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.level.Level;

public class Ghast extends FlyingMob {
    public Ghast(EntityType<? extends Ghast> type, Level level) { super(type, level); }
}
