/*
 * Runs a scripted client-side check of core portal travel as a staged state machine, advanced by
 * tick() once per client tick until it returns true. Stages move on tick counts and on what the
 * client sees, while world changes are posted to the integrated server through server(). That sets
 * ready when an action finishes, or stores any throwable in failure for the next tick to rethrow.
 * rendered() and observed() are hooks that count portal block renders and received frame packets,
 * and later stages check those counts together with screenshots and pixel sampling.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.DragonCompassItem;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.huge.CoreNetwork;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.EndArena;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.HugeEcology;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.InteriorLayers;
import com.obrolio.stellarascent.world.huge.WorldScale;
import com.mojang.blaze3d.platform.NativeImage;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.StreamSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.DragonLandingPhase;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.TheEndPortalBlockEntity;
import net.neoforged.fml.ModList;

public final class CorePortalValidation {
	/**
	 * Current step, from 0 through 14; ticks is reset to 0 whenever the step advances, so the
	 * stall timeout at the end of tick() measures time spent in one step.
	 */
	private static int stage;
	private static int ticks;
	private static int view;
	private static int surfaceViews;
	private static int sourcePlanet;
	private static double orbitHeight;
	/**
	 * Written on the server thread inside server() callbacks and read on the client thread, hence
	 * volatile.
	 */
	private static volatile boolean ready;
	private static volatile Throwable failure;
	/**
	 * Cumulative render counters filled by rendered(); they are never reset, so the checks in
	 * stages 4 and 5 see every render since the run began.
	 */
	private static long hiddenRenders, localRenders, portalRenders, wrongBuffers;
	public static void observed(HugeFramePacket packet) {
		// Counts only frames arriving from stage 7 on that are neither end nor inverted patches,
		// i.e. surface previews; stage 12 zeroes it again so the orbit preview is counted on its
		// own.
		if (stage >= 7 && packet != null && !packet.patch().end() && !packet.patch().inverted()) surfaceViews++;
	}
	public static void rendered(TheEndPortalBlockEntity block, MultiBufferSource buffers) {
		// The counting is inert unless the JVM system property is set to true.
		if (!Boolean.getBoolean("stellarascent.hugeClientCorePortal")) return;
		ClientSubLevel carrier = Sable.HELPER.getContainingClient(block);
		// A portal block inside a sub-level whose terrain is not visible counts as hidden.
		// Otherwise it counts as a portal-view render while a portal view packet exists, and as a
		// local render when none does.
		if (carrier != null && !ClientHugeWorld.visibleTerrain(carrier.getUniqueId())) hiddenRenders++;
		else if (PortalViewClient.packet() != null) {
			portalRenders++;
			// A portal-view render drawn into any buffer source other than the main one is counted
			// separately, and stage 4 fails on it.
			if (buffers != Minecraft.getInstance().renderBuffers().bufferSource()) wrongBuffers++;
		}
		else localRenders++;
	}
	/**
	 * Returns true only when stage 14 passes. While there is no player, the world is not local or
	 * a universe transition is under way, it returns false without advancing ticks, so the timeout
	 * is paused too.
	 */
	static boolean tick(Minecraft mc) {
		// Surfaces a failure captured on the server thread, wrapped with the stage that was active
		// when it was rethrown.
		if (failure != null) throw new IllegalStateException("Core portal fixture stage " + stage, failure);
		if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
		// Keeps the game ticking when the window loses focus, so the staged timing does not stall.
		mc.options.pauseOnLostFocus = false;
		ticks++;
		if (stage == 0 && ticks == 1) {
			DragonCompassItem compass = (DragonCompassItem) ModItems.DRAGON_COMPASS.get();
			ItemStack base = compass.getDefaultInstance();
			ItemStack changed = base.copy();
			CompoundTag state = new CompoundTag();
			state.putDouble("DragonTargetX", 123);
			changed.set(DataComponents.CUSTOM_DATA, CustomData.of(state));
			// Changing only the compass's custom data (third argument false) must not trigger the
			// re-equip animation, while a slot change (true) must.
			if (compass.shouldCauseReequipAnimation(base, changed, false)
				|| !compass.shouldCauseReequipAnimation(base, changed, true)) throw new IllegalStateException(
				"Compass refresh animation regression");
			StellarAscent.LOGGER.info(
				"COMPASS REFRESH PASSED: target update stays steady, slot switch still animates");
		}
		if (stage == 0 && ticks > 100) {
			stage = 1; ticks = 0;
			server(mc, player -> {
				HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
				long half = HugeBody.terrain(UniverseRegistry.entry(habitat.planet()).spec(), WorldScale.HUGE)
					.halfExtent();
				// Creative flight keeps the player from falling while the arrival is being
				// prepared; the callback sets ready once the arrival completes.
				player.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
				player.getAbilities().flying = true; player.onUpdateAbilities();
				HugeWorldRuntime.portalArrival(player, habitat.planet(), CubeSurface.Face.TOP
						.toBody(8.5, half + InteriorLayers.END_BASE + 72, 8.5), arrival -> ready = true);
			});
		}
		// Waits for the arrival callback, 240 settling ticks and frame 1 showing an end patch
		// before touching the dragon.
		if (stage == 1 && ready && ticks > 240 && ClientHugeWorld.frame(1).patch().end()) {
			stage = 2; ticks = 0; ready = false;
			server(mc, player -> {
				HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
				// If the habitat has no dragon, orElseThrow fails inside server(), and the next
				// tick rethrows it as the stage failure.
				EnderDragon dragon = HugeEcology.residents(habitat).stream()
					.filter(EnderDragon.class::isInstance).map(EnderDragon.class::cast).findFirst()
					.orElseThrow();
				DragonLandingPhase landing = (DragonLandingPhase) dragon.getPhaseManager()
					.getPhase(net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase.LANDING);
				// Starting the landing phase and running one server tick makes it compute its fly
				// target; the perch must sit 4 blocks above the podium centre, within 0.01.
				landing.begin(); landing.doServerTick();
				net.minecraft.world.phys.Vec3 perch = landing.getFlyTargetLocation();
				net.minecraft.core.BlockPos podium = EndArena.centre(habitat);
				if (perch == null || Math.abs(perch.y - (podium.getY() + 4)) > 0.01)
					throw new IllegalStateException("Dragon perch inside podium: " + perch + " centre "
						+ podium);
				// The block 2 below the podium's top at the plot origin must be solid, otherwise
				// the fountain is reported as floating.
				net.minecraft.core.BlockPos fountain = new net.minecraft.core.BlockPos(0,
					EndArena.podiumY(player.serverLevel(), habitat) - 2, 0);
				if (player.serverLevel().getBlockState(habitat.plot(fountain)).isAir())
					throw new IllegalStateException("Fountain foundation floating");
				StellarAscent.LOGGER.info(
					"DRAGON PERCH PASSED: target above pillar; fountain foundation grounded");
				// Marks the fight as won and removes the dragon so it does not interfere with the
				// portal stages.
				dragon.getDragonFight().setDragonKilled(dragon); dragon.discard();
				ready = true;
			});
		}
		if (stage == 2 && ready && ticks > 80) { stage = 3; ticks = 0; ready = false;
			server(mc, player -> {
				com.obrolio.stellarascent.world.huge.CoreNetwork.legacyRoute(player,
					HugeWorldRuntime.habitat(player).planet(), false); ready = true; }); }
		// atCore means within 24 blocks of the planet's core landing point.
		if (stage == 3 && ready && ticks > 240 && atCore(mc)) {
			stage = 4; ticks = 0; ready = false;
			server(mc, player -> { HugeWorldRuntime.Habitat habitat
					= HugeWorldRuntime.habitat(player);
				// Stands the player 3 blocks toward negative z from the core landing to look at
				// the portal.
				org.joml.Vector3d scene = habitat.frame().bodyToScene(CoreNetwork.landing(habitat
					.planet()).add(0, 0, -3));
				TravelTeleport.move(player, scene.x, scene.y, scene.z, 0, 0); ready = true; });
		}
		if (stage == 4 && ready) {
			// Views 0 to 3 turn in 90 degree steps with pitch -65 (looking up); view 4 uses yaw 23
			// and pitch -7, and view 5 uses yaw -90 and pitch 0.
			float yaw = view < 4 ? view * 90 : view == 5 ? -90 : 23;
			float pitch = view < 4 ? -65 : view == 5 ? 0 : -7;
			// Setting the previous rotation as well stops frame interpolation from blending the
			// old view into the screenshot.
			mc.player.setYRot(yaw); mc.player.yRotO = yaw;
			mc.player.setXRot(pitch); mc.player.xRotO = pitch;
			// Each view is held for more than 65 ticks before capture; ticks is reset afterwards,
			// so every view gets the same wait.
			if (ticks > 65) {
				Screenshot.grab(mc.gameDirectory, "dev132-core-portal-" + view + ".png",
					mc.getMainRenderTarget(), message -> {});
				StellarAscent.LOGGER.info(
					"CORE PORTAL VIEW {}: hidden={} local={} portal={}",
					view, hiddenRenders, localRenders, portalRenders);
				if (hiddenRenders != 0 || wrongBuffers != 0) throw new IllegalStateException(
					"Fountain escaped its view: hidden=" + hiddenRenders
						+ " wrong buffers=" + wrongBuffers);
				// The sky above the core must stay dark apart from the crosshair area
				if (view == 1) try (NativeImage shot = Screenshot.takeScreenshot(
					mc.getMainRenderTarget())) { int stray = 0, samples = 0;
					for (int y = shot.getHeight() / 4; y < shot.getHeight() * 2 / 3; y++)
						for (int x = shot.getWidth() / 3; x < shot.getWidth() * 2 / 3; x++) {
					if (Math.abs(x - shot.getWidth() / 2) < 12 && Math.abs(y - shot.getHeight() / 2) < 12)
								continue;
							int c = shot.getPixelRGBA(x, y);
							if ((c & 255) > 12 || ((c >> 8) & 255) > 12 || ((c >> 16) & 255) > 20)
								stray++;
							samples++;
						}
					if (stray > samples * 0.001) throw new IllegalStateException(
						"Floating portal pixels above core: " + stray + "/" + samples);
					StellarAscent.LOGGER.info("CORE PORTAL SKY PASSED: stray pixels={}/{}",
						stray, samples);
				}
				ticks = 0;
				// After the sixth view (view 5), the player is moved 3 blocks toward negative x
				// and 4 toward positive z from the landing to walk into the return portal.
				if (++view == 6) {
					stage = 5; ready = false;
					server(mc, player -> { HugeWorldRuntime.Habitat habitat
							= HugeWorldRuntime.habitat(player);
						org.joml.Vector3d scene = habitat.frame().bodyToScene(CoreNetwork
							.landing(habitat.planet()).add(-3, 0, 4));
						TravelTeleport.move(player, scene.x, scene.y, scene.z, 0, 0); ready = true; });
				}
			}
		}
		// Passing requires being back on an end patch and away from the core, which shows the
		// return went through block contact. It also requires at least one local render, and at
		// least one portal render when immersive_portals is loaded.
		if (stage == 5 && ready && ticks > 180 && ClientHugeWorld.frame(1).patch().end()
			&& !atCore(mc)) {
			if (localRenders == 0 || ModList.get().isLoaded("immersive_portals") && portalRenders == 0)
				throw new IllegalStateException(
					"Fountain must render locally and in the live portal");
			StellarAscent.LOGGER.info(
				"CORE PORTAL RETURN PASSED: actual return block contact; hidden={} local={} portal={}",
				hiddenRenders, localRenders, portalRenders);
			stage = 6; ticks = 0; ready = false;
			// sourcePlanet is remembered for later route-closure checks and the return trips in
			// stages 10 and 11.
			server(mc, player -> { sourcePlanet = HugeWorldRuntime.habitat(player).planet();
				CoreNetwork.legacyRoute(player, sourcePlanet, false); ready = true; });
		}
		if (stage == 6 && ready && ticks > 160 && atCore(mc)) { stage = 7; ticks = 0; ready = false;
			server(mc, player -> { HugeWorldRuntime.Habitat habitat
					= HugeWorldRuntime.habitat(player);
				org.joml.Vector3d scene = habitat.frame()
					.bodyToScene(CoreNetwork.landing(habitat.planet()));
				// Converts the landing to a source block, stands the player one block to positive
				// x facing yaw -90, then asks for a SURFACE route from the block offset (4, 1,
				// -3).
				net.minecraft.core.BlockPos center = habitat.source(new net.minecraft.world.phys.Vec3(scene.x,
					scene.y, scene.z)); org.joml.Vector3d around = habitat.frame().bodyToScene(
					CoreNetwork.landing(habitat.planet()).add(1, 0, 0));
				TravelTeleport.move(player, around.x, around.y, around.z, -90, 0);
				CoreNetwork.select(player, new com.obrolio.stellarascent.network.CoreTravelRequest(
					habitat.plot(center.offset(4, 1, -3)), habitat.planet(), "SURFACE"));
				ready = true; }); }
		if (stage == 7 && ready) {
			// Once, at tick 80, it finds the nearby flagged portal of width 3 (squared distance
			// under 100, so within 10 blocks) and the retained habitat whose local frame is
			// closest to its destination. Once that scene's arrival is prepared, it builds two 5
			// by 5 red concrete walls 7 blocks to either side in x, which checkDestinationPixels
			// later looks for.
			if (ticks == 80) server(mc, player -> {
				Entity portal = StreamSupport.stream(player.serverLevel().getAllEntities().spliterator(), false)
					.filter(entity -> entity.getPersistentData().getBoolean("StellarCorePortal")
						&& entity.distanceToSqr(player) < 100
						&& com.obrolio.stellarascent.world.portal.ImmersivePortalAccess.number(entity,
							"getWidth") == 3)
					.findFirst().orElseThrow();
				net.minecraft.world.phys.Vec3 destination = com.obrolio.stellarascent.world.portal
					.ImmersivePortalAccess.vector(portal, "getDestPos");
				HugeWorldRuntime.Habitat source = HugeWorldRuntime.retainedHabitats(
					player.serverLevel()).stream().min(java.util.Comparator.comparingDouble(habitat ->
						habitat.frame().sceneToLocal(new org.joml.Vector3d(destination.x, destination.y,
							destination.z)).lengthSquared())).orElseThrow();
				net.minecraft.core.BlockPos center = source.source(destination);
				source.scene().prepareArrival(() -> {
					for (int side : new int[] { -1, 1 })
						for (int z = -2; z <= 2; z++) for (int y = -2; y <= 2; y++)
							player.serverLevel().setBlock(source.plot(center.offset(side * 7, y, z)),
								net.minecraft.world.level.block.Blocks.RED_CONCRETE.defaultBlockState(), 3);
				});
			});
			mc.player.setYRot(-90); mc.player.yRotO = -90;
			mc.player.setXRot(0); mc.player.xRotO = 0;
			// Needs more than 10 surface preview frames before checking that the red walls show
			// through the portal from the front.
			if (ticks > 240 && surfaceViews > 10) { checkDestinationPixels(mc);
				Screenshot.grab(mc.gameDirectory, "dev183-core-surface-front.png",
					mc.getMainRenderTarget(), message -> {}); stage = 8; ticks = 0; ready = false;
				// Moves to 9 blocks past the landing facing yaw 90 to check the rear side of the
				// same portal.
				server(mc, player -> { HugeWorldRuntime.Habitat habitat
						= HugeWorldRuntime.habitat(player);
					org.joml.Vector3d scene = habitat.frame()
						.bodyToScene(CoreNetwork.landing(habitat.planet()).add(9, 0, 0));
					TravelTeleport.move(player, scene.x, scene.y, scene.z, 90, 0); ready = true; }); }
		}
		if (stage == 8 && ready) { mc.player.setYRot(90); mc.player.yRotO = 90;
			mc.player.setXRot(0); mc.player.xRotO = 0;
			if (ticks > 100) { checkDestinationPixels(mc); Screenshot.grab(mc.gameDirectory,
					"dev183-core-surface-rear.png", mc.getMainRenderTarget(), message -> {});
			stage = 9; ticks = 0; ready = false; server(mc, player -> { HugeWorldRuntime.Habitat habitat
					= HugeWorldRuntime.habitat(player);
				org.joml.Vector3d scene = habitat.frame().bodyToScene(CoreNetwork.landing(habitat.planet()).add(5,
					0, 0)); TravelTeleport.move(player, scene.x, scene.y, scene.z, 90, 0); ready = true; }); }
		}
		// Stage 9 finishes once the active patch is no longer an end patch, meaning the player
		// crossed to the surface. The temporary route must then be closed and no flagged portal
		// may remain within 64 blocks (4096 is 64 squared).
		if (stage == 9 && ready && ticks > 160 && !ClientHugeWorld.active().patch().end()) { stage = 10; ready = false;
		server(mc, player -> { if (CoreNetwork.routeOpen(player.serverLevel(), sourcePlanet))
				throw new IllegalStateException("Temporary core route stayed open");
		for (Entity entity : player.serverLevel().getAllEntities())
		if (entity.getPersistentData().getBoolean("StellarCorePortal") && entity.distanceToSqr(player) < 4096)
				throw new IllegalStateException("Arrival portal remained after travel");
			ready = true; });
		}
		if (stage == 10 && ready) { StellarAscent.LOGGER.info(
			"CORE ROUTE PASSED: surface preview frames={}, both sides rendered, arrival closed", surfaceViews);
		// This server action never sets ready, so stage 11 waits only on ticks and atCore.
		stage = 11; ticks = 0; ready = false; server(mc,
			player -> CoreNetwork.legacyRoute(player, sourcePlanet, false)); }
		// Resets surfaceViews so that the ORBIT preview is counted from zero, then requests an
		// orbit route the same way stage 6 requested the surface route.
		if (stage == 11 && ticks > 160 && atCore(mc)) { stage = 12; ticks = 0; ready = false; surfaceViews = 0;
			server(mc, player -> { HugeWorldRuntime.Habitat habitat
					= HugeWorldRuntime.habitat(player); org.joml.Vector3d scene = habitat.frame()
					.bodyToScene(CoreNetwork.landing(habitat.planet())); net.minecraft.core.BlockPos center
					= habitat.source(new net.minecraft.world.phys.Vec3(
					scene.x, scene.y, scene.z)); org.joml.Vector3d around = habitat.frame()
					.bodyToScene(CoreNetwork.landing(habitat.planet()).add(1, 0, 0));
				TravelTeleport.move(player, around.x, around.y, around.z, -90, 0);
				CoreNetwork.select(player, new com.obrolio.stellarascent.network.CoreTravelRequest(
					habitat.plot(center.offset(4, 1, -3)), habitat.planet(), "ORBIT")); ready = true; }); }
		if (stage == 12 && ready) { mc.player.setYRot(-90); mc.player.yRotO = -90;
			mc.player.setXRot(0); mc.player.xRotO = 0;
			// At least 5 preview frames must have arrived within the 160 ticks.
			if (ticks > 160) { if (surfaceViews < 5)
				throw new IllegalStateException("Orbit preview did not render");
				Screenshot.grab(mc.gameDirectory, "dev184-core-orbit.png",
				mc.getMainRenderTarget(), message -> {}); stage = 13; ticks = 0;
				// Walks the player into the orbit portal without setting ready; stage 13 instead
				// waits for the active patch to leave the end.
				server(mc, player -> { HugeWorldRuntime.Habitat habitat
						= HugeWorldRuntime.habitat(player);
					org.joml.Vector3d scene = habitat.frame().bodyToScene(CoreNetwork.landing(habitat
						.planet()).add(5, 0, 0)); TravelTeleport.move(
					player, scene.x, scene.y, scene.z, -90, 0); });
			}
		}
		if (stage == 13 && ticks > 160 && !ClientHugeWorld.active().patch().end()) {
			HugeSurfaceFrame frame = ClientHugeWorld.frame(1);
			// Records the height above the surface right after arriving in orbit.
			orbitHeight = frame.patch().surface().fromBody(frame.sceneToBody(
					ClientHugeWorld.vector(mc.player.position()))).height();
			stage = 14; ticks = 0;
		}
		if (stage == 14 && ticks > 80) { HugeSurfaceFrame frame = ClientHugeWorld.frame(1);
			double height = frame.patch().surface().fromBody(frame.sceneToBody(
					ClientHugeWorld.vector(mc.player.position())))
				.height();
			// The player must have fallen at least 10 blocks in the next 80 ticks; for example 300
			// to 285 gives 15 and passes.
			if (orbitHeight - height < 10) throw new IllegalStateException(
				"Orbit arrival suspended: " + orbitHeight + " -> " + height);
			StellarAscent.LOGGER.info(
				"CORE ORBIT PASSED: immersive preview frames={}, falling {} blocks",
				surfaceViews, orbitHeight - height);
			return true;
		}
		// More than 1800 ticks in one stage, about 90 seconds at 20 ticks per second, fails the
		// run.
		if (ticks > 1800) throw new IllegalStateException("Core portal fixture stalled at " + stage);
		return false;
	}
	/**
	 * Counts reddish pixels in the middle third of columns and the middle half of rows: the lowest
	 * byte must exceed 30 and be over 1.6 times each of the other two bytes. For example 200, 100
	 * and 80 counts, since 200 > 160 and 200 > 128. With fewer than 100, it saves a failure
	 * screenshot before throwing.
	 */
	private static void checkDestinationPixels(Minecraft mc) {
		try (NativeImage shot = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
			int red = 0;
			for (int x = shot.getWidth() / 3; x < shot.getWidth() * 2 / 3; x++)
				for (int y = shot.getHeight() / 4; y < shot.getHeight() * 3 / 4; y++) {
					int color = shot.getPixelRGBA(x, y); int r = color & 255;
					int g = (color >> 8) & 255, b = (color >> 16) & 255;
					if (r > 30 && r > g * 1.6 && r > b * 1.6) red++;
				}
			if (red < 100) { Screenshot.grab(mc.gameDirectory, "dev184-portal-failed.png",
					mc.getMainRenderTarget(), message -> {}); throw new IllegalStateException(
					"Destination blocks absent from portal: red=" + red);
			}
			StellarAscent.LOGGER.info("CORE DESTINATION BLOCKS PASSED: {} red pixels", red);
		}
	}
	/**
	 * Measures in body coordinates against the landing of the client's active planet, using frame
	 * 1.
	 */
	private static boolean atCore(Minecraft mc) {
		return ClientHugeWorld.frame(1).sceneToBody(ClientHugeWorld.vector(mc.player.position()))
			.distance(CoreNetwork.landing(ClientHugeWorld.active().planet())) < 24;
	}
	/**
	 * Runs the action on the integrated server thread with the server-side player found by UUID,
	 * and stores any throwable in failure instead of letting it escape the server task.
	 */
	private static void server(Minecraft mc, Consumer<ServerPlayer> action) {
		UUID id = mc.player.getUUID();
		mc.getSingleplayerServer().execute(() -> { try { action.accept(
				mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
			catch (Throwable problem) { failure = problem; } });
	}
	private CorePortalValidation() {}
}
