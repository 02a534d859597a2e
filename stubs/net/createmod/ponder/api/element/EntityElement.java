// Plain stand-in for the host mod net.createmod.ponder.api.element.EntityElement: only what this project calls.
package net.createmod.ponder.api.element;

import net.createmod.ponder.foundation.element.PonderElementBase;
import net.minecraft.world.entity.Entity;

/** An entity shown in a scene. */
public class EntityElement extends PonderElementBase {
    private final Entity entity;

    public EntityElement(Entity entity) { this.entity = entity; }

    public Entity getEntity() { return entity; }
    public void ifPresent(java.util.function.Consumer<Entity> action) { if (entity != null) action.accept(entity); }
}
