/*
 * Finds what a universe ping is aimed at, and later turns a chosen target back into a nearby point
 * in the scene. `pick` builds one ray from the current optic and tests it in order: block terrain
 * and sub-levels, then entities, then, while the universe view is active, each living catalog
 * body, telescope rocks and galactic holes. A later candidate replaces the current best only when
 * it is closer, and universe hits are stored as `AstralPingTarget` identities packed into the
 * Pick's UUID. `place` works the other way: it resolves such a target to an offset from the camera
 * and caps the proxy point at 128 blocks. `vec` and `vector` copy components between Minecraft
 * `Vec3` and JOML `Vector3d`.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.GalacticPacket;
import com.obrolio.stellarascent.network.ImpactPacket;
import com.obrolio.stellarascent.universe.GalacticModel;
import com.obrolio.stellarascent.universe.ImpactRuntime;
import com.obrolio.stellarascent.universe.StellarEvolution;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.NativeFluidScope;
import com.obrolio.stellarascent.world.huge.StellarSizes;
import com.obrolio.stellarascent.world.huge.WorldScale;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import nx.pingwheel.common.render.OverlayRenderer;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Shared picking and placement for universe pings. The ray comes from the current optic and is tested
 * against local terrain, entities, bodies, procedural rocks and galactic holes.
 */
public final class AstralPingClient {
    /** Client-side picked point, optional identity UUID and distance along the ray. */
    public record Pick(Vec3 position, UUID entity, double distance) {}

    /** Placed proxy point and the distance to the target in scene units. */
    public record Placement(Vec3 proxy, double distance) {}

    /** Whether a universe optic context is active. */
    public static boolean context() {
        // True while the universe view, the telescope or the advanced remote camera is active.
        return ClientUniverse.active() || StellarTelescope.active() || WirelessCameraClient.advanced();
    }

    /** False while rendering a portal view or a passive remote camera view. */
    public static boolean primary() {
        return PortalViewClient.renderingPortal() == null && !WirelessCameraClient.passiveView();
    }

    /** The pick ray of the current client optic. */
    public static PlanetPickRay ray() {
        // The ray starts at the camera position. Its direction is local -Z rotated by the
        // telescope's ping rotation in precise mode, or by the camera rotation otherwise, then
        // normalised.
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Quaterniond rotation = StellarTelescope.precise()
                ? StellarTelescope.pingRotation()
                : new Quaterniond(camera.rotation());
        return new PlanetPickRay(
                camera.getPosition(),
                vec(rotation.transform(new Vector3d(0.0, 0.0, -1.0)).normalize()));
    }

    /**
     * Returns null when there is no player or level, or when nothing at all is hit; otherwise
     * returns the closest candidate found across all passes.
     */
    public static Pick pick(float partial, double normalReach) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return null;
        }
        PlanetPickRay ray = ray();
        boolean optical = StellarTelescope.active() || WirelessCameraClient.advanced();
        double zoom = WirelessCameraClient.advanced() ? RemoteCameraTools.zoom() : StellarTelescope.magnification();
        // Optical reach grows with zoom but never drops below normal reach and is capped at 32768.
        // For example, reach 5 at zoom 40 gives 200, and zoom 0.5 keeps 5.
        double reach = optical
                ? Math.min(32768.0, Math.max(normalReach, normalReach * zoom))
                : normalReach;
        Pick best = null;

        // Uses outline shapes. Fluids are skipped while crouching, so a sneaking player can ping
        // through water. Sub-levels whose terrain is not visible are ignored by the clip.
        ClipContext context = new ClipContext(
                ray.eye(), ray.end(reach),
                ClipContext.Block.OUTLINE,
                mc.player.isCrouching() ? ClipContext.Fluid.NONE : ClipContext.Fluid.ANY,
                mc.player);
        ((ClipContextExtension) context).sable$setSubLevelIgnoring(body ->
                !ClientHugeWorld.visibleTerrain(body.getUniqueId()));
        // The fluid scope is left in a finally block, so it is released even if the clip throws.
        Entity fluidScope = NativeFluidScope.enter(mc.player);
        BlockHitResult block;
        try {
            block = mc.level.clip(context);
        } finally {
            NativeFluidScope.leave(fluidScope);
        }
        if (block.getType() != HitResult.Type.MISS) {
            Vec3 scene = block.getLocation();
            // Sable hits are in the sub-level's coordinate space; resolve them through its render pose.
            SubLevel body = Sable.HELPER.getContaining(mc.level, block.getBlockPos());
            if (body instanceof ClientSubLevel client) {
                scene = client.renderPose(partial).transformPosition(scene);
            }
            best = new Pick(scene, null, scene.distanceTo(ray.eye()));
            // Applies only when the hit sub-level has a known huge-world frame and the client is
            // on the local planet. The block hit is then replaced by a surface target in body
            // coordinates, keeping the same distance.
            if (body != null && ClientHugeWorld.knownFrame(body.getUniqueId()) != null && ClientHugeWorld.local()) {
                // A hit on the local planet's terrain becomes a surface point in body coordinates.
                HugeSurfaceFrame frame = ClientHugeWorld.frame(partial);
                UniverseRegistry.Entry entry = UniverseRegistry.entry(ClientHugeWorld.active().planet());
                AstralPingTarget surface = new AstralPingTarget(
                        AstralPingTarget.Kind.SURFACE, entry.system(), entry.body(),
                        vec(frame.sceneToBody(vector(scene))));
                best = new Pick(surface.point(), surface.identity(), best.distance());
            }
        }

        // Limiting the entity search to the block hit distance keeps entities behind terrain from
        // being picked. The box spans the ray segment, inflated by one block. The last argument is
        // a squared distance, and any entity found replaces the block pick.
        double limit = best == null ? reach : Math.min(reach, best.distance());
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(
                mc.player, ray.eye(), ray.end(limit), new AABB(ray.eye(), ray.end(limit)).inflate(1.0),
                e -> !e.isSpectator() && e.isPickable(), limit * limit);
        if (entity != null) {
            best = new Pick(entity.getLocation(), entity.getEntity().getUUID(), entity.getLocation().distanceTo(ray.eye()));
        }

        // Outside the universe view, only terrain and entities can be picked.
        if (!ClientUniverse.active()) {
            return best;
        }
        double scale = ClientUniverse.blocksPerAU();
        Vec3 observer = ClientUniverse.renderObserver(ray.eye(), partial);
        // Turns the scene ray direction into the cosmic frame by applying the inverse of the
        // cosmic-to-scene rotation.
        Vector3d cosmic = ClientUniverse.cosmicToScene(partial).conjugate()
                .transform(vector(ray.direction())).normalize();
        int system = ClientUniverse.system();
        List<UniverseCatalog.BodySpec> specs = ClientUniverse.catalog().system(system).bodies();
        for (int i = 0; i < specs.size(); i++) {
            if (!ImpactRuntime.alive(system, i)) {
                continue;
            }
            UniverseCatalog.BodySpec spec = specs.get(i);
            // If the current best is already a precise surface pick on this body, the coarse body
            // model is not tested, so it cannot override the terrain hit.
            AstralPingTarget exact = best == null ? null : AstralPingTarget.decode(best.entity(), best.position());
            if (exact != null && exact.kind() == AstralPingTarget.Kind.SURFACE && exact.system() == system && exact.id() == i) {
                continue;
            }
            Vec3 centre = ClientUniverse.body(i).subtract(observer);
            Quaterniond rotation = HugeBodyRotations.orientation(ClientUniverse.catalog().system(system), i, ClientUniverse.renderTick());
            // A star's radius comes from its evolved state at the current simulation time, divided
            // by a fixed constant. Other bodies use StellarSizes, which depends on whether huge
            // worlds are enabled.
            double radius = spec.kind() == UniverseCatalog.Kind.STAR
                    ? StellarEvolution.view(spec, ClientUniverse.simulationTime()).radiusBlocks() / 4.508364648312666E06
                    : StellarSizes.radiusAU(spec, ClientHugeWorld.enabled());
            // The eye is moved into the body's rotated frame: the centre offset is negated, scaled
            // from AU to blocks, then rotated by the inverse orientation. The same rotation is
            // applied to the ray, so the box tests below are axis-aligned for the body.
            Vector3d localEye = new Quaterniond(rotation).conjugate()
                    .transform(vector(centre).negate().mul(scale));
            Vector3d localRay = new Quaterniond(rotation).conjugate().transform(new Vector3d(cosmic));
            // A coarse cull against a cube padded by 4096 blocks. The body is skipped if the ray
            // misses the cube or enters it beyond the current best distance.
            double[] span = AstralPingRay.box(localEye, localRay, radius * scale + 4096.0);
            if (span == null || best != null && span[0] > best.distance()) {
                continue;
            }
            Vector3d hit;
            // For huge-world planets, a finite cached optical horizon distance is used directly.
            // Otherwise the hologram height field is marched, which may return null.
            if (ClientHugeWorld.enabled() && spec.kind() != UniverseCatalog.Kind.STAR) {
                UniverseRegistry.Entry entry = UniverseRegistry.find(system, i);
                CubeSurface surface = HugeBody.terrain(spec, WorldScale.HUGE).surface(entry.planet());
                // Prefer the cached optical horizon hit; otherwise march the hologram height field.
                double detail = SurfaceTerrainHorizon.cachedOpticalHit(entry.planet(), surface.fromBody(localEye), localRay);
                hit = Double.isFinite(detail)
                        ? new Vector3d(localRay).mul(detail).add(localEye)
                        : AstralPingRay.terrain(surface, localEye, localRay,
                                point -> HugeSurfaceRenderer.hologramSample(entry.planet(), point.face(), point.u(), point.v()).height());
            } else {
                double[] shell = AstralPingRay.box(localEye, localRay, radius * scale);
                // Uses the plain cube of the body's radius. A hit is discarded when its entry
                // distance is 0.02 or less, which includes an eye already inside the cube, since
                // the box clamps the entry to 0.
                hit = shell != null && !(shell[0] <= 0.02) ? new Vector3d(localRay).mul(shell[0]).add(localEye) : null;
            }
            if (hit != null) {
                double distance = hit.distance(localEye);
                if (best == null || !(distance >= best.distance())) {
                    // Non-star bodies become SURFACE targets when viewed optically or when the
                    // centre is within 20 radii. For example, radius 0.0001 AU qualifies within
                    // 0.002 AU. A SURFACE target stores the body-local hit point, while a BODY
                    // target stores zero.
                    boolean surfaceIntent = spec.kind() != UniverseCatalog.Kind.STAR
                            && (optical || centre.length() < radius * 20.0);
                    AstralPingTarget target = new AstralPingTarget(
                            surfaceIntent ? AstralPingTarget.Kind.SURFACE : AstralPingTarget.Kind.BODY,
                            system, i,
                            surfaceIntent
                                    ? vec(hit)
                                    : Vec3.ZERO);
                    best = new Pick(target.point(), target.identity(), distance);
                }
            }
        }

        // Candidate rocks near the observer, plus the tracked rock even if it is no longer a candidate.
        LinkedHashMap<Long, TelescopeRocks.Target> rocks = new LinkedHashMap<>();
        if (StellarTelescope.trackedRock() != null) {
            rocks.put(StellarTelescope.trackedRock().seed(), StellarTelescope.trackedRock());
        }
        for (ImpactPacket.Shard shard : TelescopeRocks.candidates(observer)) {
            TelescopeRocks.Target rock = TelescopeRocks.target(shard);
            rocks.put(rock.seed(), rock);
        }
        for (TelescopeRocks.Target rock : rocks.values()) {
            // The sphere test works in AU relative to the observer, and multiplying by blocks per
            // AU converts the distance to blocks. A miss gives infinity, which the isFinite check
            // rejects.
            double distance = AstralPingRay.sphere(vector(rock.position().subtract(observer)), cosmic, rock.radius()) * scale;
            if (Double.isFinite(distance) && (best == null || !(distance >= best.distance()))) {
                AstralPingTarget target = AstralPingTarget.rock(system, rock.id(), rock.seed());
                best = new Pick(target.point(), target.identity(), distance);
            }
        }
        for (GalacticPacket.Hole hole : ClientGalactic.holes()) {
            // A hole is picked within 15 times its horizon size.
            double distance = AstralPingRay.sphere(
                    vector(ClientGalactic.position(hole).subtract(observer)), cosmic,
                    GalacticModel.horizon(hole.mass()) * 15.0) * scale;
            if (Double.isFinite(distance) && (best == null || !(distance >= best.distance()))) {
                AstralPingTarget target = new AstralPingTarget(AstralPingTarget.Kind.HOLE, system, hole.id(), Vec3.ZERO);
                best = new Pick(target.point(), target.identity(), distance);
            }
        }
        return best;
    }

    /**
     * Returns null when the universe view is inactive, the system differs, the body id is out of
     * range or dead, a rock or hole cannot be resolved, or the offset is non-finite or almost
     * zero.
     */
    public static Placement place(AstralPingTarget target, float partial) {
        if (!ClientUniverse.active() || target.system() != ClientUniverse.system()) {
            return null;
        }
        Minecraft mc = Minecraft.getInstance();
        Vec3 eye = mc.gameRenderer.getMainCamera().getPosition();
        Vec3 delta;
        if (target.kind() == AstralPingTarget.Kind.BODY || target.kind() == AstralPingTarget.Kind.SURFACE) {
            List<UniverseCatalog.BodySpec> specs = ClientUniverse.catalog().system(target.system()).bodies();
            if (target.id() < 0 || target.id() >= specs.size() || !ImpactRuntime.alive(target.system(), (int) target.id())) {
                return null;
            }
            Vec3 centre = ClientUniverse.body((int) target.id());
            // A surface point on the planet the player is on goes through the live surface frame,
            // so it lines up with the rendered terrain.
            if (target.kind() == AstralPingTarget.Kind.SURFACE && ClientHugeWorld.local()
                    && UniverseRegistry.entry(ClientHugeWorld.active().planet()).body() == target.id()) {
                HugeSurfaceFrame frame = ClientHugeWorld.frame(partial);
                delta = vec(frame.bodyToScene(vector(target.point()))).subtract(eye);
            } else {
                // The body centre's offset from the observer is converted from AU to blocks.
                // SURFACE targets add their rotated body-local point, and the sum is then rotated
                // into the scene frame.
                Vector3d scene = vector(centre.subtract(ClientUniverse.renderObserver(eye, partial))).mul(ClientUniverse.blocksPerAU());
                if (target.kind() == AstralPingTarget.Kind.SURFACE) {
                    scene.add(HugeBodyRotations.orientation(ClientUniverse.catalog().system(target.system()), (int) target.id(), ClientUniverse.renderTick())
                            .transform(vector(target.point())));
                }
                delta = vec(ClientUniverse.cosmicToScene(partial).transform(scene));
            }
        } else {
            Vec3 cosmic = null;
            if (target.kind() == AstralPingTarget.Kind.ROCK) {
                // The rock is resolved again by id and seed relative to the current observer, so
                // it follows the rock's present position.
                TelescopeRocks.Target rock = TelescopeRocks.resolve(target.id(), target.seed(), ClientUniverse.renderObserver(eye, partial));
                if (rock != null) {
                    cosmic = rock.position();
                }
            } else {
                for (GalacticPacket.Hole hole : ClientGalactic.holes()) {
                    if (hole.id() == target.id()) {
                        cosmic = ClientGalactic.position(hole);
                        break;
                    }
                }
            }
            if (cosmic == null) {
                return null;
            }
            delta = vec(ClientUniverse.cosmicToScene(partial).transform(
                    vector(cosmic.subtract(ClientUniverse.renderObserver(eye, partial))).mul(ClientUniverse.blocksPerAU())));
        }
        double distance = delta.length();
        if (!Double.isFinite(distance) || distance < 1.0e-9) {
            return null;
        }
        // The proxy lies along the offset, at most 128 blocks from the eye, while the reported
        // distance stays the true length. An offset of 1000 puts the proxy at 128 with distance
        // 1000; an offset of 50 puts it on the target.
        return new Placement(eye.add(delta.scale(Math.min(distance, 128.0) / distance)), distance);
    }

    public static void drawRemote(GuiGraphics graphics, float partial) {
        OverlayRenderer.draw(graphics, partial);
    }

    static Vec3 vec(Vector3d p) {
        return new Vec3(p.x, p.y, p.z);
    }

    static Vector3d vector(Vec3 p) {
        return new Vector3d(p.x, p.y, p.z);
    }

    private AstralPingClient() {}
}
