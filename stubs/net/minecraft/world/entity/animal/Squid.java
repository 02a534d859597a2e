// Plain stand-in for Minecraft's net.minecraft.world.entity.animal.Squid: only what this project calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Squid extends WaterAnimal {
    public Squid(EntityType<? extends Squid> type, Level level) { super(type, level); }
}
