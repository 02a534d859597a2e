// Plain stand-in for Minecraft's net.minecraft.world.entity.monster.hoglin.Hoglin: only what this project calls.
package net.minecraft.world.entity.monster.hoglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Hoglin extends Animal {
    public Hoglin(EntityType<? extends Hoglin> type, Level level) { super(type, level); }
    private boolean immuneToZombification;

    /**
     * A plain field; Minecraft keeps it synced.
     */
    public void setImmuneToZombification(boolean immune) { immuneToZombification = immune; }
}
