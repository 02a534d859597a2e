// Plain stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource: only what this project calls.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

/**
 * Holds a bare key; Minecraft's class holds a registry holder and an optional position.
 */
public class DamageSource {
    private final ResourceKey<DamageType> type;
    private final Entity causingEntity;
    private final Entity directEntity;

    public DamageSource(ResourceKey<DamageType> type, Entity directEntity, Entity causingEntity) { this.type = type; this.directEntity = directEntity; this.causingEntity = causingEntity; }
    public DamageSource(ResourceKey<DamageType> type, Entity entity) { this(type, entity, entity); }
    public DamageSource(ResourceKey<DamageType> type) { this(type, null, null); }
    public boolean is(ResourceKey<DamageType> key) { return type == key; }
    public Entity getEntity() { return causingEntity; }
}
