package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.mixinterface.particle.ParticleExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.TerrainParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Pings native terrain through a held telescope and checks the astral ping round trip, then
 * spawns terrain particles in the streamed surface scenes: a particle of the visible surface must
 * live on, one of a hidden surface must be dropped at once.
 */
final class OpticalPingValidation {
    /**
     * Name prefix of streamed surface sub-levels. Only such sub-levels are tried as hidden scenes.
     */
    private static final String STREAMED = "Stellar Ascent streamed surface ";
    /** Look 55 degrees down from 100 blocks up: flat ground lies about 122 blocks along the ray. */
    private static final float YAW = 30.0f, PITCH = 55.0f;
    /** Reach of an unaided ping; the telescope must pick further than this. */
    private static final double HAND_REACH = 64.0;
    /**
     * ticks runs for the whole fixture, while since records the tick when the current stage began.
     * Per-stage waits and timeouts are measured from since.
     */
    private static int stage, ticks, since, hiddenScenes;
    /**
     * Set on the integrated server thread and read on the client thread.
     */
    private static volatile boolean raised;
    private static volatile Throwable failure;
    private static Particle visible;
    private static double pinged;

    /**
     * Drives the fixture one stage per call; throws on a failed check and returns true once the
     * pings, the particle scenes and the release have all passed.
     */
    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Optical ping fixture", failure);
        if (mc.player == null || mc.level == null) return false;
        // Waits for a local huge world; after the start, entering no longer gates the tick.
        if (stage == 0 && (!ClientHugeWorld.local() || ClientUniverse.entering())) return false;
        // Keeps the game from pausing when the window loses focus, so the run keeps ticking.
        mc.options.pauseOnLostFocus = false;
        // 3,600 ticks is three minutes for the whole run.
        if (++ticks > 3_600) throw new IllegalStateException("Optical ping fixture timeout at stage " + stage);
        if (stage >= 1) {
            // Hover still and hold the aim, overriding mouse input.
            mc.player.getAbilities().flying = true;
            mc.player.setDeltaMovement(Vec3.ZERO);
            mc.player.setYRot(YAW);
            mc.player.yRotO = YAW;
            mc.player.setXRot(PITCH);
            mc.player.xRotO = PITCH;
        }
        if (stage == 0) {
            stage = 1;
            since = ticks;
            UUID id = mc.player.getUUID();
            // Player changes run on the integrated server thread; failures are stored there and
            // rethrown by the next client tick.
            mc.getSingleplayerServer().execute(() -> {
                try {
                    raise(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
                } catch (Throwable t) {
                    failure = t;
                }
            });
            return false;
        }
        if (stage == 1) {
            // Waits for the held telescope to reach the client and 3 seconds for terrain around
            // the raised observer.
            if (!raised || !mc.player.getMainHandItem().is(ModItems.TELESCOPE.get()) || ticks - since < 60) return false;
            // The use key is held so the telescope stays in use across ticks until stage 2
            // releases it.
            mc.options.keyUse.setDown(true);
            mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
            stage = 2;
            since = ticks;
            return false;
        }
        if (stage == 2) {
            // The scope needs a rendered frame before it supplies the optic rotation.
            if (!StellarTelescope.active() || !StellarTelescope.precise()) {
                // 400 ticks is 20 seconds.
                if (ticks - since > 400) throw new IllegalStateException("Telescope never took the optical view");
                return false;
            }
            // Pings are retried for 30 seconds while native terrain along the ray streams in.
            if (!ping(mc)) {
                if (ticks - since > 600) throw new IllegalStateException(
                        "No optical ping on native terrain: " + AstralPingClient.pick(partial(mc), HAND_REACH));
                return false;
            }
            mc.options.keyUse.setDown(false);
            mc.gameMode.releaseUsingItem(mc.player);
            stage = 3;
            since = ticks;
            return false;
        }
        // Stage 3: one second after the release.
        if (ticks - since < 20) return false;
        // ping() sets visible before stage 3 is reached, so it is non-null here.
        if (!visible.isAlive()) throw new IllegalStateException("Visible native scene dropped its terrain particle");
        visible.remove();
        // The release must reset the optic: no precise view and magnification back to exactly 1.0.
        if (StellarTelescope.precise() || StellarTelescope.magnification() != 1.0)
            throw new IllegalStateException("Telescope optic outlived its release");
        // Without the scope the ping ray must follow the plain camera again.
        Vec3 look = new Vec3(mc.gameRenderer.getMainCamera().getLookVector()).normalize();
        // A cosine of 0.9999 allows about 0.8 degrees between the ping ray and the camera.
        if (AstralPingClient.ray().direction().dot(look) < 0.9999)
            throw new IllegalStateException("Released ping ray kept the telescope attitude");
        StellarAscent.LOGGER.info(
                "OPTICAL PING PASSED: telescope ping on native terrain {} blocks away; visible scene particle lived, {} hidden scene particles dropped",
                pinged, hiddenScenes);
        return true;
    }

    /**
     * Server half of the start: creative flight 100 blocks above the ground and a telescope in the
     * main hand.
     */
    private static void raise(ServerPlayer p) {
        HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
        if (h == null) throw new IllegalStateException("Optical ping observer has no habitat");
        p.setGameMode(GameType.CREATIVE);
        p.getAbilities().flying = true;
        p.onUpdateAbilities();
        CubeSurface surface = h.frame().patch().surface();
        // The player's position is turned into a surface point. Only its height changes, by 100,
        // so the observer stays above the same face, u and v.
        CubeSurface.Point point = surface.fromBody(h.frame().sceneToBody(new Vector3d(p.getX(), p.getY(), p.getZ())));
        Vector3d at = h.frame().bodyToScene(surface.toBody(new CubeSurface.Point(
                point.face(), point.u(), point.v(), point.height() + 100.0)));
        TravelTeleport.move(p, at.x, at.y, at.z);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.TELESCOPE.get()));
        // Sends the new held stack to the client, where stage 1 waits for the telescope.
        p.containerMenu.broadcastChanges();
        // Set last, so the client goes on only after the move and the item are done.
        raised = true;
    }

    /**
     * Picks through the scope. Returns false while the pick has not yet landed on a loaded native
     * block of the local planet; once it has, checks the ping and the particle scenes.
     */
    private static boolean ping(Minecraft mc) {
        float partial = partial(mc);
        AstralPingClient.Pick pick = AstralPingClient.pick(partial, HAND_REACH);
        if (pick == null) return false;
        AstralPingTarget target = AstralPingTarget.decode(pick.entity(), pick.position());
        UniverseRegistry.Entry home = UniverseRegistry.entry(ClientHugeWorld.active().planet());
        // Only a surface ping on the local planet counts. Any other target keeps stage 2 retrying.
        if (target == null || target.kind() != AstralPingTarget.Kind.SURFACE
                || target.system() != home.system() || target.id() != home.body()) return false;
        HugeSurfaceFrame frame = ClientHugeWorld.frame(partial);
        ClientSubLevel body = ClientHugeWorld.body();
        if (frame == null || body == null) return false;
        // The ping point in the plot of the streamed surface; the ping counts as exact when a
        // native block touches it.
        Vector3d local = frame.patch().fromBody(AstralPingClient.vector(target.point()));
        ChunkPos center = body.getPlot().getCenterChunk();
        // Patch-local x and z are offset by the origin of the plot's center chunk. y is used
        // unchanged.
        Vec3 plot = new Vec3(center.getMinBlockX() + local.x, local.y, center.getMinBlockZ() + local.z);
        BlockPos block = null;
        BlockState state = null;
        // Searches the 3×3×3 block cube around the ping point and takes the first non-air block.
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(plot).offset(-1, -1, -1),
                BlockPos.containing(plot).offset(1, 1, 1))) {
            // A chunk that has not streamed in yet is null and counts as no block.
            LevelChunk chunk = body.getPlot().getChunk(body.getPlot().toLocal(new ChunkPos(pos)));
            if (chunk != null && !chunk.getBlockState(pos).isAir()) {
                block = pos.immutable();
                state = chunk.getBlockState(pos);
                break;
            }
        }
        if (block == null) return false;

        // The scope stretches reach by its zoom, so the ping lands beyond unaided reach.
        pinged = pick.distance();
        check(StellarTelescope.magnification() > 1.0 && pinged > HAND_REACH,
                "Telescope ping did not reach past " + HAND_REACH + ": " + pinged);
        // The encoded surface point lies on the optic ray at the picked distance.
        PlanetPickRay ray = AstralPingClient.ray();
        Vec3 scene = AstralPingClient.vec(frame.bodyToScene(AstralPingClient.vector(target.point())));
        // The tolerance grows with distance. At 122 blocks it is 0.25 + 0.61 = 0.86 blocks.
        double tolerance = 0.25 + pinged * 0.005;
        check(scene.distanceTo(ray.eye().add(ray.direction().scale(pinged))) < tolerance,
                "Ping point left the optic ray: " + scene + " eye=" + ray.eye() + " distance=" + pinged);
        // Placing the ping again must give the same spot: the proxy sits on the true direction,
        // no further than 128 blocks, and the true distance is kept.
        AstralPingClient.Placement placement = AstralPingClient.place(target, partial);
        check(placement != null, "Local surface ping could not be placed");
        check(Math.abs(placement.distance() - pinged) < tolerance,
                "Placed ping distance " + placement.distance() + " differs from picked " + pinged);
        Vec3 eye = mc.gameRenderer.getMainCamera().getPosition();
        Vec3 proxy = placement.proxy().subtract(eye);
        // The proxy length is the distance capped at 128. A ping 200 blocks away puts the proxy
        // 128 blocks out along the same direction.
        check(Math.abs(proxy.length() - Math.min(placement.distance(), 128.0)) < 1.0e-6
                        && proxy.normalize().dot(scene.subtract(eye).normalize()) > 0.9999,
                "Ping proxy off its target: " + placement.proxy() + " target=" + scene);
        // An ordinary entity UUID is no astral identity, so Ping Wheel keeps its own range for it.
        check(AstralPingTarget.decode(mc.player.getUUID(), pick.position()) == null,
                "Player UUID decoded as an astral ping");

        // A terrain particle at the ping point, carried by the visible streamed surface, lives on.
        visible = particle(mc, body, plot, state, block);
        check(visible.isAlive(), "Visible native scene dropped its terrain particle on add");
        // A particle carried by a streamed surface that is not shown is dropped as it is added.
        hiddenScenes = 0;
        ClientSubLevelContainer container = SubLevelContainer.getContainer(mc.level);
        if (container != null) for (ClientSubLevel other : container.getAllSubLevels()) {
            if (other == null || other.isRemoved() || other.getName() == null || !other.getName().startsWith(STREAMED)
                    || ClientHugeWorld.visibleTerrain(other.getUniqueId())) continue;
            ChunkPos hidden = other.getPlot().getCenterChunk();
            // Probes the middle of the hidden plot's center chunk (+8 of 16) at the height of the
            // pinged block.
            BlockPos at = new BlockPos(hidden.getMinBlockX() + 8, block.getY(), hidden.getMinBlockZ() + 8);
            Particle dropped = particle(mc, other, Vec3.atCenterOf(at), Blocks.STONE.defaultBlockState(), at);
            // A particle of a hidden scene must already be dead straight after add.
            check(!dropped.isAlive(), "Hidden streamed surface kept a particle: " + other.getName());
            hiddenScenes++;
        }
        StellarAscent.LOGGER.info("OPTICAL PING: {} at {} blocks, body={} scene={} zoom={}",
                target.kind(), pinged, target.id(), body.getName(), StellarTelescope.magnification());
        return true;
    }

    /** Adds a long-lived, still terrain particle carried by the given surface. */
    private static Particle particle(Minecraft mc, ClientSubLevel body, Vec3 plot, BlockState state, BlockPos pos) {
        TerrainParticle particle = new TerrainParticle(mc.level, plot.x, plot.y, plot.z, 0, 0, 0, state, pos);
        // The constructor adds random motion even with zero speed. This sets the particle still so
        // it stays at the ping point.
        particle.setParticleSpeed(0, 0, 0);
        // 200 ticks outlasts the 20-tick wait after release. A dead visible particle at stage 3
        // therefore means it was dropped, not that it expired.
        particle.setLifetime(200);
        ((ParticleExtension) particle).sable$setTrackingSubLevel(body, plot);
        mc.particleEngine.add(particle);
        return particle;
    }

    private static float partial(Minecraft mc) {
        return mc.getTimer().getGameTimeDeltaPartialTick(false);
    }

    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    private OpticalPingValidation() {}
}
