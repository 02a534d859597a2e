/*
 * Registers three mod entity types and supplies their base attributes. register() attaches the
 * deferred register to the mod bus and also listens for attribute creation, where each type
 * registered here gets its attributes.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.world.huge.PlanetEaterEntity;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;
import com.obrolio.stellarascent.world.huge.StellarSpaceWhaleEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntities {
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(
            Registries.ENTITY_TYPE, "stellarascent");

    /**
     * Whale: creature category, 7.5 wide by 3.5 tall, client tracking range 4096 (vanilla counts
     * this in chunks), position updates every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<StellarSpaceWhaleEntity>> STELLAR_WHALE =
            ENTITIES.register("stellar_space_whale", () -> EntityType.Builder
                    .of(StellarSpaceWhaleEntity::new, MobCategory.CREATURE)
                    .sized(7.5F, 3.5F)
                    .clientTrackingRange(4096)
                    .updateInterval(1)
                    .build("stellar_space_whale"));

    /**
     * Planet eater: monster category with a 2.8 by 2.8 hitbox, and the same tracking range and
     * per-tick updates as the whale.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PlanetEaterEntity>> PLANET_EATER =
            ENTITIES.register("planet_eater", () -> EntityType.Builder
                    .of(PlanetEaterEntity::new, MobCategory.MONSTER)
                    .sized(2.8F, 2.8F)
                    .clientTrackingRange(4096)
                    .updateInterval(1)
                    .build("planet_eater"));

    /**
     * Procedural alien: creature with a 1.2 by 1.8 hitbox and a smaller tracking range of 256,
     * still updated every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ProceduralAlienEntity>> PROCEDURAL_ALIEN =
            ENTITIES.register("procedural_alien", () -> EntityType.Builder
                    .of(ProceduralAlienEntity::new, MobCategory.CREATURE)
                    .sized(1.2F, 1.8F)
                    .clientTrackingRange(256)
                    .updateInterval(1)
                    .build("procedural_alien"));

    /**
     * Both steps use the same mod bus, so the types and their attributes are registered together;
     * skipping this call leaves all three types unregistered.
     */
    public static void register(IEventBus modEventBus) {
        ENTITIES.register(modEventBus);
        modEventBus.addListener(ModEntities::attributes);
    }

    /**
     * Each entity class supplies its own attribute builder. The holders are read here because the
     * entity types are already registered when this event fires.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(STELLAR_WHALE.get(), StellarSpaceWhaleEntity.attributes().build());
        event.put(PLANET_EATER.get(), PlanetEaterEntity.attributes().build());
        event.put(PROCEDURAL_ALIEN.get(), ProceduralAlienEntity.attributes().build());
    }

    private ModEntities() {
    }
}
