// Plain stand-in for Minecraft's net.minecraft.world.entity.animal.Parrot: only what this project calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

/**
 * Extends TamableAnimal directly; Minecraft's Parrot extends ShoulderRidingEntity.
 */
public class Parrot extends TamableAnimal {
    public Parrot(EntityType<? extends Parrot> type, Level level) { super(type, level); }
}
