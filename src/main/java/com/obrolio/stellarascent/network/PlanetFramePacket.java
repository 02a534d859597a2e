/*
 * Tells the client whether the local player's movement should track a body's sub-level. The server
 * sends a body UUID and an attached flag. On the client, the handler either clears the player's
 * tracked sub-level, or looks the body up in the level's sub-level container and sets it as the
 * tracked one. Nothing happens while the client has no player or level.
 */
package com.obrolio.stellarascent.network;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PlanetFramePacket(UUID bodyId, boolean attached) implements CustomPacketPayload {
    public static final Type<PlanetFramePacket> TYPE = new Type<>(ResourceLocation
            .fromNamespaceAndPath("stellarascent", "planet_frame"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PlanetFramePacket> STREAM_CODEC =
            StreamCodec.ofMember(PlanetFramePacket::encode, PlanetFramePacket::decode);

    private void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(bodyId);
        buffer.writeBoolean(attached);
    }

    private static PlanetFramePacket decode(RegistryFriendlyByteBuf buffer) {
        return new PlanetFramePacket(buffer.readUUID(), buffer.readBoolean());
    }

    public static void handleClient(PlanetFramePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.player == null || minecraft.level == null) return;
            // Detaching needs no lookup, so it is handled before the container is fetched. It
            // therefore works even when the body's sub-level is already gone.
            if (!packet.attached) {
                ((EntityMovementExtension) minecraft.player).sable$setTrackingSubLevel(null);
                return;
            }
            ClientSubLevelContainer sables = SubLevelContainer.getContainer(minecraft.level);
            // A missing container, or a body that is absent or removed, is not an error. The
            // packet is simply ignored, so a stale attach leaves whatever tracking was set before
            // in place.
            if (sables == null) return;
            SubLevel live = sables.getSubLevel(packet.bodyId);
            if (live == null || live.isRemoved()) return;
            ((EntityMovementExtension) minecraft.player).sable$setTrackingSubLevel(packet.attached ? live : null);
        });
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
