/*
 * Hooks the pirate-point class of the kraken spawner so that each summoned pirate is tied to the
 * native kraken encounter and its coordinates are published before it enters the level. Death
 * events for pirates found in an encounter go to that encounter's spawner block entity instead of
 * the stock handler. @Pseudo lets the mixin target a class that may be absent, so both hooks do
 * nothing when the target class is missing. Binding must happen in trySummon for the later death
 * lookup through NativeKrakenEncounter.spawner to find the body.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.NativeEncounterCoordinates;
import com.obrolio.stellarascent.world.huge.NativeKrakenEncounter;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Binds pirates summoned by Block Factory's Bosses kraken spawners to the native encounter and
 *  publishes their coordinates. Deaths of bound pirates are reported to the encounter's spawner,
 *  which plays the warning sound below the body and replaces the stock death handling. */
@Pseudo
@Mixin(targets = "net.unusual.block_factorys_bosses.block.entity.KrakenSpawnerBlockEntity$PiratePoint", remap = false)
public abstract class BossesRisePiratesMixin {

    /**
     * Wraps only the addFreshEntity call inside trySummon; the summon point comes from trySummon's
     * own Vec3 argument.
     */
    @WrapOperation(method = "trySummon",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"))
    private boolean publish(ServerLevel level, Entity pirate, Operation<Boolean> original,
            @Local(argsOnly = true) Vec3 point) {
        // Bind and publish run before the original add, so the pirate is registered with the
        // encounter by the time it joins the level.
        NativeKrakenEncounter.bind(level, pirate, point);
        NativeEncounterCoordinates.publish(level, pirate);
        // The stock add still runs, and its boolean result is returned unchanged.
        return original.call(level, pirate);
    }

    /**
     * HEAD injection with cancellable set, so the stock onDied body runs only when this method
     * returns without cancelling.
     */
    @Inject(method = "onDied", at = @At("HEAD"), cancellable = true)
    private static void nativeDeath(LivingDeathEvent event, CallbackInfo ci) {
        LivingEntity body = event.getEntity();
        // Client-side deaths return here without cancelling and keep the stock handling.
        if (!(body.level() instanceof ServerLevel level)) return;
        BlockPos spawnerPos = NativeKrakenEncounter.spawner(level, body);
        // A body that no encounter claims falls through to the stock handler.
        if (spawnerPos == null) return;
        // If the spawner position no longer holds an encounter spawner, for example after the
        // block was broken, stock handling is kept.
        if (!(level.getBlockEntity(spawnerPos) instanceof NativeKrakenEncounter.Spawner spawner)) return;
        // The sound plays only when the spawner reports that it accepted this UUID as one of its
        // pirates.
        if (spawner.stellar$pirateDied(body.getUUID())) {
            RandomSource rand = body.getRandom();
            // Picks a point 5 blocks below the body with a random horizontal spread of ±2.5; for
            // example, nextFloat 0.9 gives an offset of (0.9 - 0.5) * 5 = 2.0.
            Vec3 under = body.position().add((rand.nextFloat() - 0.5D) * 5.0D, -5.0D,
                    (rand.nextFloat() - 0.5D) * 5.0D);
            SoundEvent bubble = BuiltInRegistries.SOUND_EVENT.get(
                    ResourceLocation.parse("block_factorys_bosses:entity.kraken.warning"));
            // A sound id that is not registered yields no sound, but the death is still taken
            // over.
            if (bubble != null) {
                // A null player sends the sound to every nearby listener, and a volume of 2.0
                // carries it further than the default.
                level.playSound(null, under.x, under.y, under.z, bubble, SoundSource.HOSTILE, 2.0F, 1.0F);
            }
        }
        // Cancels the stock handler for every body bound to a live spawner, whether or not
        // pirateDied returned true.
        ci.cancel();
    }
}
