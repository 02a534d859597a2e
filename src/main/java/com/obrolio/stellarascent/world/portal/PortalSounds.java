/*
 * Registers the mod's sound events and offers helpers to play them. Each holder comes from sound,
 * which creates a variable-range event whose id equals its registry path. register must be given
 * the mod event bus before the holders resolve. projector plays a sound at a projector and maps
 * its position out of a sub-level when needed. travel instead sends a packet so only one player's
 * client plays the transit sound.
 */
package com.obrolio.stellarascent.world.portal;

import com.obrolio.stellarascent.network.PortalTransitSound;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class PortalSounds {
    /**
     * A deferred register, so the events are created during registry registration rather than when
     * the class loads.
     */
    private static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "stellarascent");

    public static final DeferredHolder<SoundEvent, SoundEvent> PROJECTOR_OPEN = sound("portal_projector.open");
    public static final DeferredHolder<SoundEvent, SoundEvent> PROJECTOR_HUM = sound("portal_projector.hum");
    public static final DeferredHolder<SoundEvent, SoundEvent> PROJECTOR_CLOSE = sound("portal_projector.close");
    public static final DeferredHolder<SoundEvent, SoundEvent> PROJECTOR_TRAVEL = sound("portal_projector.travel");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASTEROID_IMPACT = sound("asteroid.impact");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASTRAL_DETONATION = sound("astral_bomb.detonate");
    public static final DeferredHolder<SoundEvent, SoundEvent> CORE_OPEN = sound("core_portal.open");
    public static final DeferredHolder<SoundEvent, SoundEvent> CORE_HUM = sound("core_portal.hum");
    public static final DeferredHolder<SoundEvent, SoundEvent> CORE_CLOSE = sound("core_portal.close");
    public static final DeferredHolder<SoundEvent, SoundEvent> CORE_TRAVEL = sound("core_portal.travel");

    private static DeferredHolder<SoundEvent, SoundEvent> sound(String path) {
        // The path serves as both registry name and sound id, e.g. "core_portal.hum" becomes
        // stellarascent:core_portal.hum.
        return SOUNDS.register(path, () -> SoundEvent.createVariableRangeEvent(
                ResourceLocation.fromNamespaceAndPath("stellarascent", path)));
    }

    public static void register(IEventBus eventBus) { SOUNDS.register(eventBus); }
    public static void at(ServerLevel level, Vec3 position, SoundEvent sound, float volume) {
        // A null player means every nearby player is sent the sound; the pitch is fixed at 1.0 and
        // the category is BLOCKS.
        level.playSound(null, position.x, position.y, position.z, sound, SoundSource.BLOCKS, volume, 1.0F);
    }

    public static void projector(StellarPortalBlockEntity blockEntity, SoundEvent sound) {
        // Does nothing on the client or for a projector that has already been removed.
        if (!(blockEntity.getLevel() instanceof ServerLevel level) || blockEntity.isRemoved()) return;
        Vec3 position = Vec3.atCenterOf(blockEntity.getBlockPos());
        SubLevel subLevel = Sable.HELPER.getContaining(blockEntity);
        // A projector inside a sub-level has its block-centre position mapped through the body's
        // current logical pose, so the sound plays where the body is now.
        if (subLevel != null) position = subLevel.logicalPose().transformPosition(position);
        at(level, position, sound, 0.8F);
    }

    public static void travel(ServerPlayer player, boolean core) {
        // Only this player receives the packet; the core flag is passed on unchanged in
        // PortalTransitSound.
        PacketDistributor.sendToPlayer(player, new PortalTransitSound(core));
    }

    private PortalSounds() {}
}
