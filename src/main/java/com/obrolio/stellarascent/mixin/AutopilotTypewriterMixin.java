/*
 * Lets an external pilot hold keys on a linked typewriter. stellar$link records the pilot's block
 * position and a set of key codes, presses and releases keys to match, and powers the block while
 * no player is using it. stellar$manual reports whether a player really occupies the typewriter,
 * and frees the seat of a stale user. When a player starts using the typewriter, the pilot's keys
 * are released but the pilot stays linked. Pilot state is written only to network packets and
 * ponder scenes, and a server-side disk load clears pressed keys and networks, so a link does not
 * survive a reload.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.AutopilotTypewriter;
import com.simibubi.create.AllSoundEvents;

import dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterBlockEntity;
import dev.simulated_team.simulated.index.SimSoundEvents;
import dev.simulated_team.simulated.mixin_interface.PlayerTypewriterExtension;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.createmod.ponder.api.level.PonderLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LinkedTypewriterBlockEntity.class, remap = false)
public abstract class AutopilotTypewriterMixin implements AutopilotTypewriter {
    @Shadow private UUID currentUser;
    @Unique private BlockPos stellar$owner;
    /**
     * Starts as an empty immutable set; stellar$link replaces it with a fresh copy, and only the
     * packet/ponder read installs a mutable HashSet.
     */
    @Unique private Set<Integer> stellar$keys = Set.of();

    @Override public boolean stellar$linked() { return stellar$owner != null; }
    @Override public boolean stellar$manual() {
        var typewriter = (LinkedTypewriterBlockEntity) (Object) this;
        if (currentUser == null || typewriter.getLevel() == null) return false;
        var player = typewriter.getLevel().getPlayerByUUID(currentUser);
        // A user no longer counts if missing, dead, disconnected, or sitting at a typewriter at
        // another position; the seat is then freed so the stale user does not block the pilot.
        if (player == null || !player.isAlive()
                || (player instanceof ServerPlayer server && server.hasDisconnected())
                || !Objects.equals(((PlayerTypewriterExtension) player).simulated$getCurrentTypewriter(), typewriter.getBlockPos())) {
            typewriter.disconnectUser();
            return false;
        }
        return true;
    }

    @Override
    public void stellar$link(BlockPos pilot, Set<Integer> bindings) {
        var typewriter = (LinkedTypewriterBlockEntity) (Object) this;
        // Drops keys with no entry on this typewriter; for example, bindings {65, 87} with only 87
        // bound become {87}.
        bindings = bindings.stream().filter(key -> typewriter.getTypewriterEntries().getEntry(key) != null)
                .collect(Collectors.toUnmodifiableSet());
        // Computed before the fields are overwritten, because it decides below whether to mark
        // dirty and resync.
        var changed = !Objects.equals(stellar$owner, pilot) || !stellar$keys.equals(bindings);
        // The placement sound plays only on the first link, when the owner goes from null to a
        // position.
        if (stellar$owner == null && pilot != null) AllSoundEvents.CONTROLLER_PUT.playOnServer(typewriter.getLevel(), typewriter.getBlockPos());
        if (!stellar$keys.equals(bindings) && !bindings.isEmpty()) SimSoundEvents.LINKED_TYPEWRITER_TAP.playAt(typewriter.getLevel(), typewriter.getBlockPos(), 0.4f, 1f, false);
        // Old keys that are no longer bound are released, and new keys are pressed only if not
        // already down, so a held key is never pressed twice.
        for (var key : stellar$keys) if (!bindings.contains(key)) typewriter.releaseKey(key);
        for (var key : bindings) if (!typewriter.getPressedKeys().contains(key)) typewriter.pressKey(key);
        stellar$keys = Set.copyOf(bindings);
        stellar$owner = pilot;
        // Power follows the pilot only while no player is using the typewriter, so manual use
        // keeps its own powered state.
        if (!typewriter.isInUse()) typewriter.powered = pilot != null;
        // Networks are refreshed on every call, even when nothing changed.
        typewriter.getTypewriterEntries().updateNetworks(typewriter.getLevel());
        if (changed) {
            typewriter.setChanged();
            typewriter.sendData();
        }
    }

    /**
     * Before a player takes the typewriter, all pilot keys are released while the owner is kept,
     * so the link remains.
     */
    @Inject(method = "checkAndStartUsing", at = @At("HEAD"))
    private void stellar$manual(UUID user, CallbackInfoReturnable<Boolean> callback) {
        if (stellar$owner != null) stellar$link(stellar$owner, Set.of());
    }

    @Inject(method = "write", at = @At("TAIL"))
    private void stellar$sync(CompoundTag tag, HolderLookup.Provider registries, boolean packet, CallbackInfo callback) {
        // Pilot data goes only into client packets and ponder scenes, never into disk saves.
        if ((packet || ((LinkedTypewriterBlockEntity) (Object) this).getLevel() instanceof PonderLevel) && stellar$owner != null) {
            tag.put("StellarPilotOwner", NbtUtils.writeBlockPos(stellar$owner));
            tag.putIntArray("StellarPilotKeys", stellar$keys.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    @Inject(method = "read", at = @At("HEAD"))
    private void stellar$releaseReloadedNetworks(CompoundTag tag, HolderLookup.Provider registries, boolean packet, CallbackInfo callback) {
        var typewriter = (LinkedTypewriterBlockEntity) (Object) this;
        // Only a full server-side load resets state; client, packet and ponder reads skip this.
        if (packet || typewriter.getLevel() == null || typewriter.getLevel().isClientSide || typewriter.getLevel() instanceof PonderLevel) return;
        typewriter.getTypewriterEntries().deactivateAll();
        typewriter.getTypewriterEntries().updateNetworks(typewriter.getLevel());
        typewriter.getPressedKeys().clear();
        stellar$keys = Set.of();
        stellar$owner = null;
    }

    @Inject(method = "read", at = @At("TAIL"))
    private void stellar$read(CompoundTag tag, HolderLookup.Provider registries, boolean packet, CallbackInfo callback) {
        var typewriter = (LinkedTypewriterBlockEntity) (Object) this;
        // For disk loads the owner ends up null here, which matches the reset done at HEAD.
        var owner = packet || typewriter.getLevel() instanceof PonderLevel;
        stellar$owner = owner ? NbtUtils.readBlockPos(tag, "StellarPilotOwner").orElse(null) : null;
        if (!owner) return;
        typewriter.getPressedKeys().clear();
        // Pressed keys are rebuilt from the tag so the client renders exactly the pilot's keys.
        stellar$keys = new HashSet<>();
        for (var key : tag.getIntArray("StellarPilotKeys")) {
            stellar$keys.add(key);
            typewriter.getPressedKeys().add(key);
        }
    }
}
