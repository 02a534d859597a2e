/*
 * Records client creative-flight motion on the server in the player's persistent NBT with the game
 * tick it arrived on. Packets are ignored unless the player is a creative player currently flying
 * with space flight off, and the motion is finite and within a speed limit.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.physics.SpacewalkMomentum;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Creative flight motion from the client, recorded in the player's persistent data. */
public record CreativeFlightPacket(Vec3 motion) implements CustomPacketPayload {
	public static final Type<CreativeFlightPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent", "creative_flight"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CreativeFlightPacket> STREAM_CODEC = StreamCodec.ofMember(
			(packet, buf) -> buf.writeVec3(packet.motion), buf -> new CreativeFlightPacket(buf.readVec3()));
	public static void handle(CreativeFlightPacket packet, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (!(context.player() instanceof ServerPlayer player)) return;
			// The speed limit is the flying speed times 401, but never below 1.0; at the default
			// creative flying speed of 0.05 that allows a motion length up to 20.05.
			if (!player.isCreative() || !player.getAbilities().flying || SpaceData.load(player).spaceFlyEnabled
				|| !SpacewalkMomentum.finite(packet.motion)
				|| packet.motion.length() > Math.max(1.0F, player.getAbilities().getFlyingSpeed() * 401.0F)) return;
			CompoundTag tag = player.getPersistentData();
			// The tick stamp lets readers of these keys tell how recent the stored motion is.
			tag.putLong("CreativeDriveTick", player.level().getGameTime());
			tag.putDouble("CreativeDriveX", packet.motion.x);
			tag.putDouble("CreativeDriveY", packet.motion.y);
			tag.putDouble("CreativeDriveZ", packet.motion.z);
			// A zero motion also stops the player at once instead of only recording zero.
			if (packet.motion.lengthSqr() == 0.0) player.setDeltaMovement(Vec3.ZERO);
		});
	}
	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
