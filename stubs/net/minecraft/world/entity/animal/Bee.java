// Plain stand-in for Minecraft's net.minecraft.world.entity.animal.Bee: only what this project calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Bee extends Animal {
    public Bee(EntityType<? extends Bee> type, Level level) { super(type, level); }
}
