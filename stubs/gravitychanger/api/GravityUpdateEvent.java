// Plain stand-in for the host mod gravitychanger.api.GravityUpdateEvent: only what this project calls.
package gravitychanger.api;

import gravitychanger.util.EntityGravityData;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

/** Posted when an entity's gravity is worked out; listeners apply effects to its gravity data. */
public class GravityUpdateEvent extends Event {
    private final Entity entity;
    private final EntityGravityData gravity;

    public GravityUpdateEvent(Entity entity, EntityGravityData gravity) { this.entity = entity; this.gravity = gravity; }

    public Entity getEntity() { return entity; }
    public EntityGravityData getGravity() { return gravity; }
}
