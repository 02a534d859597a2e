/*
 * Lets a player toggle a safe lock on a celestial body by sending only a small id from 0 to 2, and
 * the server resolves the actual body itself. The handler runs on the main thread and ignores the
 * request unless several checks pass. The sender must be a server player the research service
 * allows, hold the creative physics staff in either hand, not be in transit, and name an allowed
 * id. After that it stops the player's staff drag and removes any staff lock on the body. It then
 * flips the safe lock, shows the outcome in the action bar and logs it.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.CelestialSystem;
import com.obrolio.stellarascent.physics.PlanetSubLevels;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.research.ResearchService;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server-validated lock toggle for a celestial body. Clients send only a body id, never the body UUID. */
public record CelestialLockPacket(int bodyId) implements CustomPacketPayload {
    public static final Type<CelestialLockPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent", "celestial_lock"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CelestialLockPacket> STREAM_CODEC = StreamCodec.ofMember(CelestialLockPacket::encode, CelestialLockPacket::decode);

    private void encode(RegistryFriendlyByteBuf buffer) { buffer.writeVarInt(bodyId); }
    private static CelestialLockPacket decode(RegistryFriendlyByteBuf buffer) { return new CelestialLockPacket(buffer.readVarInt()); }

    public static void handleServer(CelestialLockPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Every failed check returns without a reply. The id range 0 to 2 is checked here,
            // before Body.byId is called with it.
            if (!(context.player() instanceof ServerPlayer player)
                    || !ResearchService.staffAllowed(player)
                    || !holdingStaff(player)
                    || packet.bodyId < 0 || packet.bodyId > 2) return;
            if (UniverseTravel.transit(player)) return;

            // The player's current planet index decides which ids are accepted below.
            int planet = UniverseTravel.planet(player);
            // Bodies other than the current planet can only be toggled from planet 0.
            if (packet.bodyId != 0 && planet != 0) return;
            // Id 0 resolves to the current planet's sub-level, while ids 1 and 2 go through
            // Body.byId. For example, on planet 3 only id 0 passes and gives planet 3's body,
            // while on planet 0 all three ids are accepted.
            ServerSubLevel body = packet.bodyId == 0
                    ? PlanetSubLevels.body(player.serverLevel(), planet)
                    : CelestialSystem.body(player.serverLevel(), CelestialSystem.Body.byId(packet.bodyId));
            // A missing or removed sub-level ends the request before any staff state is touched.
            if (body == null || body.isRemoved()) return;

            PhysicsStaffServerHandler staff = PhysicsStaffServerHandler.get(player.serverLevel());
            // The drag is stopped and the staff lock removed before the toggle, so neither staff
            // state stays on the body when its safe lock changes.
            staff.stopDragging(player.getUUID());
            staff.removeLock(body);
            // toggleSafeLock returns the new state, which chooses both the action-bar text and the
            // log wording.
            boolean locked = CelestialSystem.toggleSafeLock(body);
            player.displayClientMessage(Component.literal(body.getName() + (locked ? " locked in place" : " unlocked")), true);
            // The display name in the log comes from Body.byId of the sent id, while the UUID
            // comes from the resolved sub-level.
            StellarAscent.LOGGER.info("{} {} celestial Simulated body {} ({})",
                    player.getGameProfile().getName(), locked ? "locked" : "unlocked",
                    body.getUniqueId(), CelestialSystem.Body.byId(packet.bodyId).displayName());
        });
    }

    private static boolean holdingStaff(ServerPlayer player) {
        // Either hand counts, and the offhand is checked only when the main hand does not match.
        return staff(player.getMainHandItem()) || staff(player.getOffhandItem());
    }

    private static boolean staff(ItemStack stack) {
        // Matches the item by its registry namespace and path, simulated and
        // creative_physics_staff, rather than by its class.
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id != null && id.getNamespace().equals("simulated") && id.getPath().equals("creative_physics_staff");
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
