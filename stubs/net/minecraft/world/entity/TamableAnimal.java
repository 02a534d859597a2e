// Plain stand-in for Minecraft's net.minecraft.world.entity.TamableAnimal: only what this project calls.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class TamableAnimal extends Animal {
    private UUID owner;

    public TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }
    public UUID getOwnerUUID() { return owner; }
    /**
     * Tame means owned here; Minecraft keeps a separate tame flag.
     */
    public boolean isTame() { return owner != null; }
}
