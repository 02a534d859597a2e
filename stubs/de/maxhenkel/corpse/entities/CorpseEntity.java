// Plain stand-in for the host mod de.maxhenkel.corpse.entities.CorpseEntity: only what this project calls.
package de.maxhenkel.corpse.entities;

import de.maxhenkel.corpse.corelib.death.Death;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A dead player's body, holding their death's items. */
public class CorpseEntity extends Entity {
    private Death death;

    public CorpseEntity(EntityType<?> type, Level level) { super(type, level); }

    public Death getDeath() { return death; }
    public void setDeath(Death death) { this.death = death; }
}
