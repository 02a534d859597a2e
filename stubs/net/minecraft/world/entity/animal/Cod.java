// Plain stand-in for Minecraft's net.minecraft.world.entity.animal.Cod: only what this project calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Cod extends AbstractSchoolingFish {
    public Cod(EntityType<? extends Cod> type, Level level) { super(type, level); }
}
