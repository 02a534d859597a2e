// Plain stand-in for Minecraft's net.minecraft.world.entity.monster.piglin.AbstractPiglin: only what this project calls.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class AbstractPiglin extends Monster {
    public AbstractPiglin(EntityType<? extends AbstractPiglin> type, Level level) { super(type, level); }
    private boolean immuneToZombification;

    /**
     * A plain field; Minecraft keeps it in synced data.
     */
    public void setImmuneToZombification(boolean immune) { immuneToZombification = immune; }
}
