// Plain stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor: only what this project calls.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Sends payloads over the memory connection between the client and server of this process. */
public final class PacketDistributor {
    /** From the local client to the server, as the local player. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.deliver(payload, NetworkRegistry.localPlayer(), true);
        for (CustomPacketPayload p : payloads) NetworkRegistry.deliver(p, NetworkRegistry.localPlayer(), true);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.deliver(payload, player, false);
        for (CustomPacketPayload p : payloads) NetworkRegistry.deliver(p, player, false);
    }

    /** To every other player in the entity's level. */
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        // Every player in the level counts as tracking here; NeoForge sends only to players
        // tracking the entity.
        for (ServerPlayer player : level.players()) if (player != entity) sendToPlayer(player, payload, payloads);
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        sendToPlayersTrackingEntity(entity, payload, payloads);
        if (entity instanceof ServerPlayer self) sendToPlayer(self, payload, payloads);
    }

    private PacketDistributor() {}
}
