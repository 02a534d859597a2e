// Plain stand-in for Minecraft's net.minecraft.world.entity.animal.horse.TraderLlama: only what this project calls.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Extends AbstractHorse directly; Minecraft's TraderLlama extends Llama.
 */
public class TraderLlama extends AbstractHorse {
    public TraderLlama(EntityType<? extends TraderLlama> type, Level level) { super(type, level); }
}
