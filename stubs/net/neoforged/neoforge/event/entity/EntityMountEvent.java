// Plain stand-in for NeoForge's net.neoforged.neoforge.event.entity.EntityMountEvent: only what this project calls.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

/** An entity gets on (mounting) or off another. */
public class EntityMountEvent extends EntityEvent implements ICancellableEvent {
    private final Entity mounting;
    private final Entity mounted;
    private final boolean isMounting;

    public EntityMountEvent(Entity mounting, Entity mounted, Level level, boolean isMounting) { super(mounting); this.mounting = mounting; this.mounted = mounted; this.isMounting = isMounting; }

    public Entity getEntityMounting() { return mounting; }

    public Entity getEntityBeingMounted() { return mounted; }

    public boolean isMounting() { return isMounting; }
}
