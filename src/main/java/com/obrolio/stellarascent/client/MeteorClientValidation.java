/*
 * Drives an in-game meteor test scenario through numbered stages on an integrated single-player
 * session. tick runs on every client frame: it steers the camera, captures screenshots, checks
 * rendered trails and mines. From tick 100 on, every tenth tick schedules server on the integrated
 * server thread, which moves the shared volatile stage counter through planet arrival,
 * classification scans, black-hole targeting, rock promotion, landing and the mining check. An
 * exception on the server thread is parked in failure and rethrown on the next client tick, and
 * busy keeps at most one server step pending. tick returns true only when stage 8 is reached.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.ImpactPacket;
import com.obrolio.stellarascent.physics.PlanetBodyFrame;
import com.obrolio.stellarascent.universe.AsteroidCatalog;
import com.obrolio.stellarascent.universe.AsteroidScenes;
import com.obrolio.stellarascent.universe.AsteroidTravel;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.GalacticState;
import com.obrolio.stellarascent.universe.MeteorField;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.PlanetWeather;
import com.obrolio.stellarascent.universe.StellarClimate;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.discovery.DiscoveryService;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.HugePlanetDynamics;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.StellarSizes;
import com.obrolio.stellarascent.world.huge.WorldScale;

import gravitychanger.api.GravityChangerAPI;

import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class MeteorClientValidation {
    /**
     * stage is written on the server thread and read on the client thread. ticks counts only
     * frames where a player, level and active universe exist, and since holds the server game time
     * of the last stage change.
     */
    private static int ticks; private static volatile int stage; private static volatile Throwable failure; private static volatile boolean busy;
    /**
     * rockId and rockSeed identify the meteor picked in stage 3 for stages 4 and 5. initialDraws
     * is the meteor draw-count baseline for the final log. mined is set by the client in stage 7
     * and read by the server.
     */
    private static long since; private static long rockId, rockSeed, initialDraws; private static volatile BlockPos mined;
    private static volatile boolean trailCheckRequested, trailCheckPassed;

    /**
     * Returns false while the run continues and throws IllegalStateException on any failed check
     * or timeout.
     */
    public static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Meteor fixture", failure);
        if (mc.player == null || mc.level == null || !ClientUniverse.active()) return false;
        mc.options.pauseOnLostFocus = false; ticks++;
        // 5000 counted ticks is the budget for the whole run; the message reports the stage that
        // was reached.
        if (ticks > 5000) throw new IllegalStateException("Meteor fixture timeout stage=" + stage);
        if (stage == 1) {
            mc.player.getAbilities().flying = true;
            mc.player.setDeltaMovement(Vec3.ZERO);
            mc.player.setXRot(-35.0F);
            // Yaw is zero at tick 100 and turns a quarter degree per tick, for example 20 degrees
            // at tick 180, so each 80-tick screenshot faces a different part of the sky.
            mc.player.setYRot((ticks - 100) * 0.25F);
            if (ticks % 80 == 0) capture(mc, "dev66-meteor-sky-" + ticks + ".png");
        }
        if (stage == 1 && ticks % 20 == 0) {
            int checked = 0;
            for (ImpactPacket.Shard shard : ClientMeteors.shards(ClientUniverse.observer())) {
                Vec3 trail = ClientMeteors.position(shard).subtract(ClientMeteors.tail(shard));
                // Trails or velocities with a squared length of at most 1e-24 are skipped, because
                // the cosine below would divide by almost zero.
                if (!(trail.lengthSqr() > 1e-24 && shard.velocity().lengthSqr() > 1e-24)) continue;
                // The cosine between the drawn trail (position minus tail) and the velocity must
                // exceed 0.9, which is within about 26 degrees.
                require(trail.dot(shard.velocity()) / (trail.length() * shard.velocity().length()) > .9,
                        "trail direction id=" + shard.id() + " dot="
                                + ((trail.dot(shard.velocity()))/(trail.length()*shard.velocity().length()))
                                + " trail=" + trail + " velocity=" + shard.velocity()
                                + " scale=" + ClientUniverse.timeScale());
                checked++;
            }
            // Every 20-tick check in stage 1 needs at least one qualifying shard, so an empty sky
            // fails the run.
            require(checked > 0, "live asteroid paths available for directional check");
        }
        // The server thread only sets the request flag; the check reads ClientUniverse here on the
        // client thread and stops repeating once it has passed.
        if (trailCheckRequested && !trailCheckPassed) checkTrails();
        if (stage == 2 && ticks % 20 == 0) capture(mc, "dev66-body-type.png");
        if (stage == 3 && ticks % 20 == 0) capture(mc, "dev66-black-hole.png");
        if (stage == 5 || stage == 6) if (ticks % 40 == 0) capture(mc, "dev66-landing-debug.png");
        if (stage == 7) {
            // xRotO is set along with the pitch so that the interpolated view also looks straight
            // down; pick then refreshes hitResult, and mining starts only once because mined stays
            // set.
            mc.player.setXRot(90.0F); mc.player.xRotO = 90.0F;
            if (mined == null) {
                mc.gameRenderer.pick(1.0F);
                if (mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
                    mined = hit.getBlockPos(); mc.gameMode.startDestroyBlock(mined, hit.getDirection());
                }
            }
        }
        if (stage == 8) {
            require(trailCheckPassed, "environment checks completed");
            capture(mc, "dev66-meteor-mining.png");
            StellarAscent.LOGGER.info("METEOR CLIENT PASSED: environment-gated entry and comet trails, body classification, black-hole optical targeting, deterministic rock promotion, native landing and crosshair mining; draws={}",
                    CollisionSkyRenderer.meteorDraws() - initialDraws);
            StellarAscent.LOGGER.info("METEOR SAMPLE PROFILE: average {} ms, four samples per second",
                    ClientMeteors.averageSampleMillis());
            return true;
        }
        // The finally block clears busy even when a server check throws, so later steps can still
        // be scheduled; the player is looked up again by UUID on the server thread.
        if (ticks > 100 && ticks % 10 == 0 && !busy) {
            busy = true;
            UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> { try { server(mc, mc.getSingleplayerServer().getPlayerList().getPlayer(id)); } catch (Throwable e) { failure = e; } finally { busy = false; } });
        }
        return false;
    }

    private static void validateTrailEnvironment() { trailCheckRequested = true; }
    /**
     * The body search starts at index 1 because index 0 is the star (see body(0) below), and
     * orElseThrow fails when no body has pressure above 0.1.
     */
    private static void checkTrails() {
        List<UniverseCatalog.BodySpec> bodies = ClientUniverse.catalog().system(ClientUniverse.system()).bodies();
        int body = IntStream.range(1, bodies.size())
                .filter(i -> PlanetEnvironment.of(bodies.get(i)).pressure() > 0.1)
                .findFirst().orElseThrow();
        UniverseCatalog.BodySpec spec = bodies.get(body);
        double units = ClientUniverse.blocksPerAU();
        double radius = HugeBody.terrain(spec, WorldScale.HUGE).halfExtent();
        Quaterniond orientation = HugeBodyRotations.orientation(ClientUniverse.catalog().system(ClientUniverse.system()),
                body, ClientUniverse.renderTick());
        // Positions are in AU, so block distances are divided by blocksPerAU. The head sits one
        // block above the terrain half-extent along the body's rotated up axis, and the velocity
        // adds 10,000 blocks straight down to the body's own velocity.
        Vec3 head = ClientUniverse.body(body).add(UniverseTravel.rotate(orientation,
                new Vec3(0, (radius + 1.0) / units, 0)));
        Vec3 velocity = ClientUniverse.bodyVelocity(body).add(UniverseTravel.rotate(
                orientation, new Vec3(0, -10_000.0 / units, 0)));
        ImpactPacket.Shard rock = new ImpactPacket.Shard(-1L, 1.0 / units, head, velocity,
                0x968a7c, false, -1.0e12, 100L);
        RockTrails environment = new RockTrails();
        RockTrails.Wake entry = environment.wake(rock, head);
        require(entry != null && !entry.comet(), "fast stone in real planetary atmosphere has entry trail");
        // The same rock placed ten radii above the body centre, out of the atmosphere, must
        // produce no wake.
        require(environment.wake(rock, ClientUniverse.body(body).add(0, radius * 10.0 / units, 0)) == null,
                "ordinary stone has no vacuum trail");
        // Takes the first seed from 1 to 999 that counts as a comet with ice 1.0; orElseThrow
        // fails if none does.
        long seed = LongStream.range(1, 1_000)
                .filter(n -> MeteorPresentation.comet(n, 1.0))
                .findFirst().orElseThrow();
        double luminosity = StellarClimate.luminosity(bodies.getFirst());
        Vec3 star = ClientUniverse.body(0);
        // A distance of sqrt(L) AU makes the inverse-square flux L/d² exactly 1; the zero velocity
        // shows that activation doesn't depend on motion.
        Vec3 cometHead = star.add(new Vec3(1.0, 0.3, 0.2).normalize().scale(Math.sqrt(luminosity)));
        ImpactPacket.Shard comet = new ImpactPacket.Shard(-2L, 1.0 / units, cometHead, Vec3.ZERO,
                0xaec7d1, false, -1.0e12, seed);
        RockTrails.Wake wake = environment.wake(comet, cometHead);
        require(wake != null && wake.comet(), "icy comet activates near star even without motion");
        // A positive dot product with the vector from the star to the head means that the tail
        // points away from the star.
        require(wake.tail().subtract(cometHead).dot(cometHead.subtract(star)) > 0,
                "comet tail points away from star");
        // This point is about 10.6·sqrt(L) AU from the star, which gives a flux of about 0.009.
        require(environment.wake(comet, star.add(new Vec3(10.0, 3.0, 2.0).scale(Math.sqrt(luminosity)))) == null,
                "comet tail fades far from star");
        trailCheckPassed = true;
        StellarAscent.LOGGER.info("ROCK TRAILS PASSED: air-only fast stone, vacuum suppression, stationary near-star comet, anti-stellar direction and cold comet suppression");
    }

    /**
     * Each branch returns after it changes stage and resets since, so every later wait is counted
     * from that change.
     */
    private static void server(Minecraft mc, ServerPlayer p) {
        ServerLevel level = p.serverLevel(); UniverseSavedData data = UniverseSavedData.get(level);
        long now = level.getGameTime(); int system = UniverseTravel.system(p);
        if (stage == 0) {
            if (HugeWorldRuntime.habitat(p) == null) return;
            p.setGameMode(GameType.CREATIVE); p.getAbilities().flying = true; p.onUpdateAbilities();
            level.setWeatherParameters(6000, 0, false, false); level.setDayTime(18000L);
            HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p); UniverseRegistry.Entry e = UniverseRegistry.entry(h.planet());
            // Sun direction from planet to star in universe space, rotated into the planet's body
            // frame by the conjugate of its current orientation.
            double r = h.frame().patch().surface().halfExtent(); Vec3 sun = CollisionPhysics.position(data.body(system,0)).subtract(CollisionPhysics.position(data.body(system,e.body()))).normalize();
            Vector3d localSun = HugePlanetDynamics.orientation(level,e.planet(),now).conjugate().transform(new Vector3d(sun.x,sun.y,sun.z));
            Vector3d site = null; double best = Double.POSITIVE_INFINITY;
            // Samples a 5×5 grid on every cube face, at offsets of up to 0.44 half-extents and 220
            // blocks up. The score is rain×8 plus the dot of the face normal with the local sun,
            // and the lowest score wins, so dry sites on faces turned from the sun are preferred.
            for(CubeSurface.Face f:CubeSurface.Face.values()) for(int u=-2;u<=2;u++)for(int v=-2;v<=2;v++){
                Vector3d c=f.toBody(u*r*.22,r+220,v*r*.22); PlanetWeather.State w=PlanetWeather.sample(PlanetEnvironment.of(e.spec()),288,r,c.x,c.y,c.z,220,.8,true,now); double score=w.rain()*8+f.toBody(0,1,0).dot(localSun); if(score<best){best=score;site=c;}
            }
            HugeWorldRuntime.validationImpactArrival(p, UniverseTravel.planet(p), site);
            initialDraws = CollisionSkyRenderer.meteorDraws();
            stage = 1; since = now; return;
        }
        // After 240 game ticks of sky observation, the client trail check is requested and the
        // planet's scan must report BodyType "planet".
        if (stage == 1 && now - since > 240) {
            require(HugeWorldRuntime.habitat(p) != null, "sky test remained on the planet");
            validateTrailEnvironment();
            CompoundTag scan = DiscoveryService.body(p, UniverseRegistry.entry(UniverseTravel.planet(p)));
            require(scan.getString("BodyType").equals("planet"), "planet explicitly classified");
            DiscoveryService.celestial(p, scan, true); stage = 2; since = now; return;
        }
        if (stage == 2 && now - since > 60) {
            // The player departs and is stored 150 horizon radii from the galaxy's black hole,
            // relative to the system centre. The telescope then aims along minus offset, back at
            // the hole, and the reported mass must equal hole.mass() exactly.
            GalacticState.Hole hole = data.galactic().hole(data.galactic().orbit(system).galaxy().id(), data.seconds());
            UniverseTravel.depart(p); Vec3 offset = new Vec3(.371,.815,.447).normalize().scale(hole.horizon() * 150.0);
            Vec3 point = hole.position().subtract(CollisionPhysics.position(data.center(system))).add(offset);
            UniverseTravel.storeAsteroidPosition(p, point, Vec3.ZERO); UniverseService.send(p);
            CompoundTag scan = DiscoveryService.telescopeTarget(p, offset.scale(-1).normalize());
            require(scan != null && scan.getString("Category").equals("black_hole"), "actual black-hole line-of-sight target");
            require(scan.getDouble("MassSolar") == hole.mass() && scan.getDouble("Radius") > 0, "physical black-hole stats");
            DiscoveryService.celestial(p, scan, true); stage = 3; since = now; return;
        }
        if (stage == 3 && now - since > 60) {
            // Clearing the screen is queued on the client thread, which owns the screens.
            mc.execute(() -> mc.setScreen(null));
            UniverseRegistry.Entry home = UniverseRegistry.entry(0); system = home.system();
            MeteorField.Field field = MeteorField.field(data.catalog(), system, home.body(), true);
            // Picks the first rock of the home system's field whose enlarged radius is between 20
            // and 28 blocks.
            MeteorField.Rock rock = field.rocks().stream()
                    .filter(r -> { double size = r.radius()*StellarSizes.enlargement(); return size >= 20 && size <= 28; })
                    .findFirst().orElseThrow();
            p.server.getCommands().performPrefixedCommand(p.createCommandSourceStack().withPermission(4), "spaceflight disable");
            rockId = rock.id(); rockSeed = rock.seed(); stage = 4; since = now; return;
        }
        if (stage == 4) {
            AsteroidCatalog.Target target = AsteroidCatalog.find(data, 0, rockId, rockSeed);
            require(target != null, "natural meteor address resolves");
            // Stage 4 repeats on each server step until enter returns true. The entry point lies
            // 0.9 entry radii above the rock's current position, and the rock's velocity is stored
            // with it.
            Vec3 point = target.position(data.age(now)).add(0, target.entryRadius() * .9, 0);
            UniverseTravel.storeAsteroidPosition(p, point, CollisionPhysics.velocity(target.state()));
            if (AsteroidTravel.enter(p, target, point)) { stage = 5; since = now; }
            return;
        }
        if (stage == 5 && AsteroidTravel.ready(p)) {
            if (now % 20 == 0) StellarAscent.LOGGER.info("METEOR landing ready, seed={}, elapsed={}", rockSeed, now - since);
            // The removed-belt index is minus rockId minus 1, so id -1 maps to index 0.
            require(data.beltRemoved(0, (int)(-rockId - 1)), "promoted meteor removed exactly once");
            require(data.impacts(0).fragments().stream().anyMatch(f -> f.terrainSeed() == rockSeed), "live rock retains mining identity");
            AsteroidScenes.Scene scene = AsteroidScenes.get(rockSeed);
            int base = scene.body.getUserDataTag().getInt("BaseY");
            // The 100-tick deadline is checked before the column scan on every step.
            if (now - since > 100) throw new IllegalStateException("Meteor terrain has no centre-column solid: radius=" + scene.radius + " base=" + base + " bounds=" + scene.body.getPlot().getCenterChunk());
            // Scans the plot's x=0, z=0 column from +radius down to -radius around BaseY. The
            // player goes to the centre of the first solid block, two blocks above it, looking
            // down, with flight off and velocity zeroed so that gravity lands them; if the column
            // has no solid block, the scan repeats on the next step.
            for (int y = scene.radius; y >= -scene.radius; y--) {
                BlockPos block = PlanetBodyFrame.toPlot(scene.body, new BlockPos(0, base + y, 0));
                if (level.getBlockState(block).isAir()) continue;
                Vec3 at = PlanetBodyFrame.toWorld(scene.body, new Vec3(.5, base + y + 2, .5));
                TravelTeleport.move(p, at.x, at.y, at.z, 0, 90); p.getAbilities().flying = false; p.onUpdateAbilities(); p.setDeltaMovement(Vec3.ZERO); stage = 6; since = now; return;
            }
            return;
        }
        // Fails when the asteroid session isn't ready within 180 ticks of entry, reporting the
        // session state.
        if (stage == 5 && now - since > 180) throw new IllegalStateException("Meteor session lost: active=" + AsteroidTravel.active(p) + " local=" + AsteroidTravel.local(p));
        if (stage == 6 && p.onGround()) { StellarAscent.LOGGER.info("METEOR NATIVE LANDING PASSED: seeded meteor {} / {}", rockId, rockSeed); stage = 7; since = now; return; }
        if (stage == 6 && now - since > 180) throw new IllegalStateException("Meteor native ground contact missing: position=" + p.position() + " local=" + AsteroidTravel.sceneRelative(p) + " velocity=" + p.getDeltaMovement() + " gravity=" + GravityChangerAPI.getBaseGravityStrength(p) + " flying=" + p.getAbilities().flying + " ready=" + AsteroidTravel.ready(p) + " held=" + p.getPersistentData().getBoolean("StellarAscentSurfaceSpawnHold"));
        // Waits until the client has picked a block and 30 ticks have passed, then requires that
        // voxel to be air.
        if (stage == 7 && mined != null && now - since > 30) { require(level.getBlockState(mined).isAir(), "crosshair mining removed actual rock voxel"); StellarAscent.LOGGER.info("METEOR NATIVE MINING PASSED: {}", mined); stage = 8; }
    }
    private static void require(boolean b, String m) { if (!b) throw new IllegalStateException(m); }
    /**
     * The screenshot result message is discarded.
     */
    private static void capture(Minecraft mc, String file) { Screenshot.grab(mc.gameDirectory, file, mc.getMainRenderTarget(), m -> {}); }
    private MeteorClientValidation() {}
}
