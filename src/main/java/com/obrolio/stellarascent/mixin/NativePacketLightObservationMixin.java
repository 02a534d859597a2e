/*
 * Observes how the client handles a chunk-with-light packet. The whole handler runs inside a scope
 * that NativePacketLightObservation.begin opens, keyed by this listener's Book, the level and the
 * chunk coordinates. While it runs, each section dirtied during section reading or light enabling
 * is reported, and so is each light-data apply and each chunk-light enable. A boolean tells the
 * enable path (true) from the other path (false).
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.NativePacketLightObservation;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class NativePacketLightObservationMixin {
    @Shadow private ClientLevel level;
    /**
     * One book per packet listener, passed to every begin call from this listener.
     */
    @Unique private final NativePacketLightObservation.Book stellarAscent$lightBook =
            new NativePacketLightObservation.Book();

    @WrapMethod(method = "handleLevelChunkWithLight")
    private void stellarAscent$observePacket(
            ClientboundLevelChunkWithLightPacket packet, Operation<Void> original) {
        // Packets handled off the client thread run without observation.
        if (!Minecraft.getInstance().isSameThread()) { original.call(packet); return; }
        var scope = NativePacketLightObservation.begin(
                stellarAscent$lightBook, level, packet.getX(), packet.getZ());
        // A null scope means this packet is not tracked, and the handler runs unwrapped.
        if (scope == null) { original.call(packet); return; }
        // try-with-resources closes the scope even when the handler throws. succeeded is reached
        // only after a normal return, which lets the scope tell a finished packet from a failed
        // one.
        try (scope) {
            original.call(packet);
            scope.succeeded();
        }
    }

    @WrapOperation(method = "readSectionList", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/multiplayer/ClientLevel;setSectionDirtyWithNeighbors(III)V"))
    private void stellarAscent$countReadDirty(
            ClientLevel level, int x, int y, int z, Operation<Void> original) {
        // Reported before the section is marked dirty, flagged false for dirtying that comes from
        // reading sections.
        NativePacketLightObservation.dirty(level, x, y, z, false);
        original.call(level, x, y, z);
    }

    @WrapOperation(method = "enableChunkLight", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/multiplayer/ClientLevel;setSectionDirtyWithNeighbors(III)V"))
    private void stellarAscent$countEnableDirty(
            ClientLevel level, int x, int y, int z, Operation<Void> original) {
        // The same report as for section reading, flagged true because the dirtying comes from
        // enabling chunk light.
        NativePacketLightObservation.dirty(level, x, y, z, true);
        original.call(level, x, y, z);
    }

    @Inject(method = "applyLightData", at = @At("HEAD"))
    private void stellarAscent$sawApply(int x, int z, ClientboundLightUpdatePacketData data, CallbackInfo callback) {
        // Runs at the head, before the light data is applied, and is reported with false.
        NativePacketLightObservation.applied(level, x, z, false);
    }

    @Inject(method = "enableChunkLight", at = @At("HEAD"))
    private void stellarAscent$sawEnable(LevelChunk chunk, int x, int z, CallbackInfo callback) {
        // Runs at the head of enabling chunk light and is reported with true, before the sections
        // dirtied inside it.
        NativePacketLightObservation.applied(level, x, z, true);
    }
}
