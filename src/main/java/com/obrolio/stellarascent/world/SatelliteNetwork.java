/*
 * Server-side handlers for the satellite screen. openMenu writes a SatelliteBlockEntity's status
 * and signal rows into an NBT compound and sends it to the player as a SatelliteReply. receive
 * applies an ignore toggle or a rename from a SatelliteRequest, then resends that snapshot. Both
 * go through near, which requires a satellite block entity at the position within 8 blocks of the
 * player.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.network.SatelliteReply;
import com.obrolio.stellarascent.network.SatelliteRequest;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server authority for satellite UI exchanges. */
public final class SatelliteNetwork {
	public static void openMenu(ServerPlayer player, BlockPos pos) {
		SatelliteBlockEntity be = near(player, pos);
		// Out of range or wrong block: no reply at all.
		if (be == null) return;

		CompoundTag data = new CompoundTag();
		data.putBoolean("Powered", be.powered());
		data.putBoolean("Locked", be.locked());
		data.putInt("Pulse", be.pulse());
		data.putString("Name", be.displayName());
		// Discoveries counts contacts, a separate collection from the records listed under
		// Signals.
		data.putInt("Discoveries", be.contacts().size());
		ListTag list = new ListTag();
		for (SatelliteBlockEntity.Signal signal : be.records()) {
			CompoundTag row = new CompoundTag();
			row.putUUID("Id", signal.id());
			row.putString("Name", signal.name());
			row.putDouble("Distance", signal.distance());
			row.putDouble("Strength", signal.strength());
			row.putLong("Seen", signal.seen());
			row.putBoolean("Ignored", be.ignored(signal.id()));
			list.add(row);
		}
		data.put("Signals", list);
		PacketDistributor.sendToPlayer(player, new SatelliteReply(pos, data));
	}

	public static void receive(ServerPlayer player, SatelliteRequest request) {
		SatelliteBlockEntity be = near(player, request.pos());
		// A request with no signal, a blank name and ignored set is dropped without reply. With
		// ignored clear, the same request falls through and simply refreshes the menu.
		if (be == null || request.signal() == null && request.name().isBlank() && request.ignored()) return;
		// Signal toggles take precedence; a request carrying both a signal and a name never
		// renames.
		if (request.signal() != null) {
			be.ignore(request.signal(), request.ignored());
			player.displayClientMessage(Component.literal(request.ignored()
					? "Satellite signal ignored" : "Satellite signal enabled"), true);
		} else if (!request.name().isBlank()) {
			be.rename(request.name());
			player.displayClientMessage(Component.literal("Satellite renamed."), true);
		}
		// Resending goes back through near, so the range is rechecked.
		openMenu(player, request.pos());
	}

	private static SatelliteBlockEntity near(ServerPlayer player, BlockPos pos) {
		if (!(player.serverLevel().getBlockEntity(pos) instanceof SatelliteBlockEntity be)) return null;
		Vec3 at = Vec3.atCenterOf(pos);
		SubLevel body = Sable.HELPER.getContaining(be);
		// On a moving sub-level, the local block center is mapped to world space before measuring.
		if (body != null) at = body.logicalPose().transformPosition(at);
		// 64 is 8 blocks squared.
		return at.distanceToSqr(player.position()) <= 64.0 ? be : null;
	}

	private SatelliteNetwork() {}
}
