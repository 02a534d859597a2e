/*
 * Decides when the loading screen may close after a spawn, then draws a black overlay that fades
 * the world in. The caller polls ready with the current loading screen; it feeds a SpawnReadiness
 * sampler the destinationReady result, the player, the active frame session and the tick count.
 * reveal stamps the reveal time, which fade reads each GUI frame to compute the overlay alpha
 * until it reaches zero. logout clears all of this shared static state.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.HugeFramePacket;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/** Holds the loading screen until the destination is ready, then fades the view in. */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class PlanetSpawnArrival {
	/**
	 * Only compared by identity, to detect that a new loading screen has replaced the old one.
	 */
	private static Object screen;
	private static SpawnReadiness readiness = new SpawnReadiness();
	/**
	 * Zero means no fade is running.
	 */
	private static long revealedAt;
	private static int reveals;

	public static boolean managed() {
		Minecraft mc = Minecraft.getInstance();
		return mc.player != null && mc.level != null
				&& mc.level.dimension() == Level.OVERWORLD && ClientHugeWorld.enabled();
	}

	static boolean destinationReady() {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		if (player == null || !ClientUniverse.active() || ClientUniverse.entering()) return false;
		// During transit the destination counts as ready without any terrain checks.
		if (ClientUniverse.transit()) return true;
		if (!ClientHugeWorld.local() || !ClientSpaceState.terrainReady()) return false;
		HugeFramePacket frame = ClientHugeWorld.active();
		// A frame with no body is ready as soon as local terrain is ready.
		if (frame.body().equals(HugeFramePacket.NONE)) return true;
		ClientSubLevel body = ClientHugeWorld.body();
		if (body == null || body.isRemoved() || body.getRenderData() == null) return false;
		SubLevel vehicle = Sable.HELPER.getTrackingOrVehicleSubLevel(player);
		// A passenger only needs some vehicle sub-level. Otherwise the sub-level tracking the
		// player must be the frame's body itself.
		return player.isPassenger() ? vehicle != null : vehicle == body;
	}

	public static boolean ready(ReceivingLevelScreen loading) {
		// A different screen instance starts a fresh sampler, so readiness history never carries
		// over between loads.
		if (screen != loading) {
			screen = loading;
			readiness = new SpawnReadiness();
		}
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null) return false;
		HugeFramePacket frame = ClientHugeWorld.active();
		UUID session = frame == null ? null : frame.session();
		return readiness.sample(destinationReady(), mc.player, session, mc.player.tickCount);
	}

	public static void reveal() {
		revealedAt = System.nanoTime();
		reveals++;
		if (Boolean.getBoolean("stellarascent.hugeClientValidation"))
			StellarAscent.LOGGER.info(
					"PLANET SPAWN REVEAL: count={} destination attached and settled", reveals);
	}

	@SubscribeEvent
	public static void fade(RenderGuiEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.level == null) {
			revealedAt = 0;
			return;
		}
		// The fade is not drawn while any screen is open, but its clock keeps running.
		if (revealedAt == 0 || mc.screen != null) return;
		// Elapsed time is passed to fadeAlpha in seconds, from nanoTime nanoseconds.
		int alpha = SpawnReadiness.fadeAlpha((System.nanoTime() - revealedAt) / 1_000_000_000.0D);
		if (alpha == 0) {
			revealedAt = 0;
			return;
		}
		GuiGraphics gui = event.getGuiGraphics();
		// Putting the alpha in the top byte with zero colour bits gives a translucent black ARGB
		// fill.
		gui.fill(0, 0, gui.guiWidth(), gui.guiHeight(), alpha << 24);
	}

	static int reveals() {
		return reveals;
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		screen = null;
		readiness = new SpawnReadiness();
		revealedAt = 0;
		reveals = 0;
	}

	private PlanetSpawnArrival() {}
}
