/*
 * Keeps the latest gateway view records from the network and, each frame, rebuilds each gateway's
 * position and orientation by pushing its saved velocity and spin forward by the time since the
 * record was sampled. A gateway whose carrier ship is visible follows that ship's render pose; any
 * other gateway follows the planet surface frame from ClientHugeWorld. At frame start, prepare
 * copies this geometry onto the Immersive Portals entities of moving immersive gateways. After
 * translucent blocks, render draws every gateway's rim and fills non-immersive ones with an
 * animated tiled surface. Both handlers skip work if the world changed since receipt, no huge
 * frame is active, or the data is more than 40 ticks old.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.portal.GatewayGeometry;
import com.obrolio.stellarascent.world.portal.ImmersivePortalAccess;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Quaterniond;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class StellarGatewayRenderer {
	/**
	 * Set by render only while the stellarascent.hugeClientOrbitGateway system property is on;
	 * validationSurfaces is counted in prepare under the same property.
	 */
	public static boolean validationDrawn() { return validationDrawn; }
	public static int validationSurfaces() { return validationSurfaces; }
	/** Disposable-fixture validation of the shared moving surface/rim geometry. */
	public static GatewayGeometry validationAperture(UUID portalId) {
		// Throws unless the system property is set, so this lookup is only usable in that fixture
		// mode.
		if (!Boolean.getBoolean("stellarascent.hugeClientOrbitGateway")) throw new IllegalStateException("Disposable fixture only");
		HugeFramePacket active = ClientHugeWorld.active();
		if (active == null) return null;
		// A record must match both the portal id and the active session in its Window field; the
		// first such record is used.
		for (CompoundTag t : views) if (t.getUUID("Id").equals(portalId) && t.getUUID("Window").equals(active.session())) {
			return geometry(t, Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
		}
		return null;
	}

	/**
	 * Replaced wholesale by receive, which holds copies of the incoming compounds so later changes
	 * to the packet tag do not reach them.
	 */
	private static List<CompoundTag> views = List.of();
	/**
	 * The world the views arrived in; prepare and render do nothing once mc.level is a different
	 * object.
	 */
	private static Object level;
	/**
	 * Game time at receipt, or 0 with no world; drives the 40-tick staleness cutoff and the
	 * fallback sample delta.
	 */
	private static long receipt;
	private static boolean validationDrawn;
	private static int validationSurfaces;
	private static final ResourceLocation TEXTURE = ResourceLocation.parse("minecraft:textures/block/crying_obsidian.png");
	private StellarGatewayRenderer() {}

	public static void receive(CompoundTag data) {
		Minecraft mc = Minecraft.getInstance();
		level = mc.level;
		receipt = mc.level == null ? 0L : mc.level.getGameTime();
		// Null data clears all views.
		views = data == null ? List.of() : data.getList("Views", Tag.TAG_COMPOUND).stream().map(t -> ((CompoundTag) t).copy()).toList();
	}

	/**
	 * Returns null when there is neither a usable carrier ship nor a surface frame; callers then
	 * skip that view.
	 */
	private static GatewayGeometry geometry(CompoundTag t, float partial) {
		Minecraft mc = Minecraft.getInstance();
		double dt = sampleDelta(t, partial);
		// A carrier that is hidden, missing, not a client sub-level or removed falls through to
		// the surface-frame path below.
		if (t.hasUUID("Carrier") && HugeShipFrames.visible(t.getUUID("Carrier"))) {
			SubLevel sub = SubLevelContainer.getContainer(mc.level).getSubLevel(t.getUUID("Carrier"));
			if (sub instanceof ClientSubLevel ship && !ship.isRemoved()) {
				GatewayGeometry local = GatewayGeometry.load(t.getCompound("Local"));
				Pose3dc pose = ship.renderPose(partial);
				// Extrapolates in ship-local space with RelativeVelocity and RelativeSpin, then
				// maps the point and axes through the ship's interpolated pose.
				Vec3 p = local.center().add(GatewayGeometry.get(t, "RelativeVelocity").scale(dt));
				Vec3 spin = GatewayGeometry.get(t, "RelativeSpin");
				Quaterniond q = turn(spin, dt);
				return new GatewayGeometry(local.planet(), ClientHugeWorld.vec(pose.transformPosition(ClientHugeWorld.vector(p))),
						GatewayGeometry.rotate(pose.orientation(), GatewayGeometry.rotate(q, local.right())),
						GatewayGeometry.rotate(pose.orientation(), GatewayGeometry.rotate(q, local.up())), local.width(), local.height());
			}
		}
		HugeSurfaceFrame frame = ClientHugeWorld.frame(partial);
		if (frame == null) return null;
		// Surface gateways store their geometry at the top level of the record rather than under
		// Local.
		GatewayGeometry saved = GatewayGeometry.load(t);
		Quaterniond q = frame.bodyToSceneRotation();
		Quaterniond spin = turn(GatewayGeometry.get(t, "Spin"), dt);
		Vec3 center = saved.center().add(GatewayGeometry.get(t, "Velocity").scale(dt));
		return new GatewayGeometry(saved.planet(), ClientHugeWorld.vec(frame.bodyToScene(ClientHugeWorld.vector(center))),
				GatewayGeometry.rotate(q, GatewayGeometry.rotate(spin, saved.right())), GatewayGeometry.rotate(q, GatewayGeometry.rotate(spin, saved.up())),
				saved.width(), saved.height());
	}

	/**
	 * Builds an axis-angle rotation of length(spin) times dt about the spin direction; for
	 * example, spin (0, 0.5, 0) over dt 2 turns 1 radian about +y. A near-zero spin returns the
	 * identity so the axis is never divided by zero.
	 */
	private static Quaterniond turn(Vec3 spin, double dt) {
		double s = spin.length();
		return s < 1.0E-12 ? new Quaterniond() : new Quaterniond().rotationAxis(s * dt, spin.x / s, spin.y / s, spin.z / s);
	}

	/**
	 * Uses NativeMotionClock when the record carries NativeTick, clamped to plus or minus 5 ticks;
	 * otherwise uses game time since receipt, clamped to 0 to 5. Both are then scaled by 0.05. For
	 * example, receipt 100, game time 102 and partial 0.5 give 2.5, so dt is 0.125.
	 */
	private static double sampleDelta(CompoundTag t, float partial) {
		return t.contains("NativeTick") ? Math.clamp(NativeMotionClock.current() + partial - t.getInt("NativeTick"), -5.0, 5.0) * 0.05
				: Math.clamp(Minecraft.getInstance().level.getGameTime() - receipt + partial, 0.0F, 5.0F) * 0.05;
	}

	@SubscribeEvent
	public static void prepare(RenderFrameEvent.Pre event) {
		Minecraft mc = Minecraft.getInstance();
		HugeFramePacket active = ClientHugeWorld.active();
		// Same gate as render: no world, a changed world, no active frame, or data older than 40
		// ticks.
		if (mc.level == null || mc.level != level || active == null || mc.level.getGameTime() - receipt > 40L) return;
		float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
		for (CompoundTag t : views) {
			// Only moving, immersive views of the current session have portal entities to update.
			if (!t.getBoolean("Moving") || !t.getBoolean("Immersive") || !t.getUUID("Window").equals(active.session())) continue;
			GatewayGeometry g = geometry(t, partial);
			if (g == null) continue;
			// The destination end is extrapolated from its saved values with the same dt, but is
			// not passed through any frame or ship transform.
			GatewayGeometry savedOther = GatewayGeometry.load(t.getCompound("Other"));
			double dt = sampleDelta(t, partial);
			Quaterniond turn = turn(GatewayGeometry.get(t, "OtherSpin"), dt);
			GatewayGeometry other = new GatewayGeometry(savedOther.planet(), savedOther.center().add(GatewayGeometry.get(t, "OtherVelocity").scale(dt)),
					GatewayGeometry.rotate(turn, savedOther.right()), GatewayGeometry.rotate(turn, savedOther.up()), savedOther.width(), savedOther.height());
			// Each gateway has a front and a back portal entity; the back one gets a negated right
			// axis so it faces the other way.
			for (String key : new String[] { "Front", "Back" }) {
				Entity portal = null;
				// Linear scan of the rendered entities; if none matches, portal stays null and the
				// isPortal check skips it.
				for (Entity entity : mc.level.entitiesForRendering()) if (entity.getUUID().equals(t.getUUID(key))) { portal = entity; break; }
				if (!ImmersivePortalAccess.isPortal(portal)) continue;
				ImmersivePortalAccess.call(portal, "setOriginPos", new Class<?>[] { Vec3.class }, g.center());
				ImmersivePortalAccess.call(portal, "setDestination", new Class<?>[] { Vec3.class }, other.center());
				ImmersivePortalAccess.call(portal, "setOrientationAndSize", new Class<?>[] { Vec3.class, Vec3.class, double.class, double.class },
						g.right().scale(key.equals("Front") ? 1.0 : -1.0), g.up(), g.width(), g.height());
				ImmersivePortalAccess.rotation(portal, g.rotationTo(other));
				// In fixture mode the entity must end up within 1e-5 of the computed centre,
				// otherwise this throws.
				if (Boolean.getBoolean("stellarascent.hugeClientOrbitGateway")) {
					if (portal.position().distanceTo(g.center()) > 0.00001) {
						throw new IllegalStateException("Moving portal surface and rim disagree");
					}
					validationSurfaces++;
				}
			}
		}
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
		Minecraft mc = Minecraft.getInstance();
		HugeFramePacket active = ClientHugeWorld.active();
		if (mc.level == null || mc.level != level || active == null || mc.level.getGameTime() - receipt > 40L) return;
		// Nothing is drawn while PortalViewClient holds a packet.
		if (PortalViewClient.packet() != null) return;
		HugeSurfaceFrame frame = ClientHugeWorld.frame(event.getPartialTick().getGameTimeDeltaPartialTick(false));
		if (frame == null) return;
		// The pose stack is left at identity, so vertices are supplied relative to the camera as
		// centre minus eye.
		PoseStack pose = new PoseStack();
		Vec3 eye = event.getCamera().getPosition();
		RenderType type = RenderType.entityTranslucent(TEXTURE);
		MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
		VertexConsumer v = buffer.getBuffer(type);
		double time = mc.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
		for (CompoundTag t : views) {
			if (!t.getUUID("Window").equals(active.session())) continue;
			// Flagged as soon as any current-session view is visited, even if its geometry later
			// comes back null.
			if (Boolean.getBoolean("stellarascent.hugeClientOrbitGateway")) validationDrawn = true;
			GatewayGeometry g = geometry(t, event.getPartialTick().getGameTimeDeltaPartialTick(false));
			if (g == null) continue;
			Vec3 center = g.center().subtract(eye);
			double x = g.width() * 0.5, y = g.height() * 0.5, rim = 0.16;
			// The bottom and top strips span the full width plus the rim, and the side strips span
			// only the inner height, so the corners are not drawn twice.
			rectangle(v, pose, g, center, -x - rim, -y - rim, x + rim, -y, 0xFF70E3EB);
			rectangle(v, pose, g, center, -x - rim, y, x + rim, y + rim, 0xFF70E3EB);
			rectangle(v, pose, g, center, -x - rim, -y, -x, y, 0xFF70E3EB);
			rectangle(v, pose, g, center, x, -y, x + rim, y, 0xFF70E3EB);
			// Non-immersive gateways are filled with an animated tiled surface.
			if (!t.getBoolean("Immersive")) {
				// A 12 by 12 grid of cells: red swings between 66 and 114 with time and cell
				// position, blue between 190 and 240, and both are ORed into the fixed 0xE8006800
				// base.
				int nx = 12, ny = 12;
				for (int a = 0; a < nx; a++) for (int b = 0; b < ny; b++) {
					int red = (int) (90 + 24 * Math.sin(time * 0.035 + a * 0.55 + b * 0.2));
					int blue = (int) (215 + 25 * Math.sin(time * 0.025 + b * 0.6));
					rectangle(v, pose, g, center, -x + g.width() * a / nx, -y + g.height() * b / ny,
							-x + g.width() * (a + 1) / nx, -y + g.height() * (b + 1) / ny, 0xE8006800 | (red << 16) | blue);
				}
			}
		}
		// Flushed once after all views, because every quad shares this one render type.
		buffer.endBatch(type);
	}

	/**
	 * Spans x0..x1 along right and y0..y1 along up from centre. Each quad is emitted twice, the
	 * second time with reversed winding and a flipped normal, so it shows from both sides.
	 */
	private static void rectangle(VertexConsumer v, PoseStack pose, GatewayGeometry g, Vec3 center,
		double x0, double y0, double x1, double y1, int color) {
		Vec3 a = center.add(g.right().scale(x0)).add(g.up().scale(y0));
		Vec3 b = center.add(g.right().scale(x1)).add(g.up().scale(y0));
		Vec3 c = center.add(g.right().scale(x1)).add(g.up().scale(y1));
		Vec3 d = center.add(g.right().scale(x0)).add(g.up().scale(y1));
		vertex(v, pose, a, 0F, 0F, color, g.normal());
		vertex(v, pose, b, 1F, 0F, color, g.normal());
		vertex(v, pose, c, 1F, 1F, color, g.normal());
		vertex(v, pose, d, 0F, 1F, color, g.normal());
		vertex(v, pose, d, 0F, 1F, color, g.normal().scale(-1.0));
		vertex(v, pose, c, 1F, 1F, color, g.normal().scale(-1.0));
		vertex(v, pose, b, 1F, 0F, color, g.normal().scale(-1.0));
		vertex(v, pose, a, 0F, 0F, color, g.normal().scale(-1.0));
	}

	/**
	 * Identity pose, no overlay and the fixed light value 0xF000F0 for every vertex.
	 */
	private static void vertex(VertexConsumer v, PoseStack p, Vec3 at, float u, float w, int color, Vec3 n) {
		v.addVertex(p.last(), (float) at.x, (float) at.y, (float) at.z).setColor(color).setUv(u, w).setOverlay(OverlayTexture.NO_OVERLAY)
		 .setLight(0xF000F0).setNormal(p.last(), (float) n.x, (float) n.y, (float) n.z);
	}
}
