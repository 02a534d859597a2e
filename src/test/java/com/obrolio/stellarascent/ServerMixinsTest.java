/*
 * Each test hands a nested class to Launch.inMixinLoader, which runs that class's static run() on
 * classes loaded with the start's mixins, and compares the list it returns. TickGate builds a
 * LevelTicks whose level check refuses every position. It adds three chunk containers, one
 * watched, one watched and paused, and one plain, each holding a tick due at time 0. It then ticks
 * once and records which containers ran. PatchImpulse creates a server and registers a sub-level
 * as a surface patch of body 0. It pushes the patch, ticks the planet dynamics, and reports
 * whether the body's orbital velocity changed and whether the patch's linear velocity stayed at
 * zero.
 */
package com.obrolio.stellarascent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.HugePatchMass;
import com.obrolio.stellarascent.world.huge.HugePlanetDynamics;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.NativeDirtyWatch;
import com.obrolio.stellarascent.world.huge.WorldScale;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.world.ticks.LevelTicks;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickPriority;
import net.neoforged.fml.loading.ModLauncher;

import org.joml.Vector3d;

import org.junit.jupiter.api.Test;

/** Server mixins that apply at the start, their rules seen on classes loaded through the start's Mixin loader. */
class ServerMixinsTest {
    @Test
    void aWatchedChunkRunsItsScheduledTicksByItsPauseFlagAloneAndOthersByTheLevelsCheck() throws Exception {
        // The expected list holds "watched" alone: the paused and plain containers must not run.
        assertEquals(List.of("watched"), Launch.inMixinLoader(TickGate.class));
    }

    /**
     * HugeScheduledTickGateMixin: the level's check refuses every chunk, yet the watched, unpaused
     * container runs its due tick; a watched, paused one and an unwatched one do not.
     */
    public static final class TickGate {
        public static List<String> run() {
            // The level's check answers false for every chunk, so any tick that runs has passed
            // through another gate.
            LevelTicks<String> ticks = new LevelTicks<>(pos -> false);
            List<String> ran = new ArrayList<>();
            List<String> kinds = List.of("watched", "paused", "plain");
            for (int i = 0; i < kinds.size(); i++) {
                String kind = kinds.get(i);
                LevelChunkTicks<String> container = new LevelChunkTicks<>();
                // LevelChunkTicks is a game class, so this cast works only when the mixin has
                // added NativeDirtyWatch, that is, under the mixin loader.
                if (!kind.equals("plain")) ((NativeDirtyWatch) container).stellarAscent$watch(section -> {});
                if (kind.equals("paused")) ((NativeDirtyWatch) container).stellarAscent$pauseWhen(() -> true);
                // The tick's trigger time is 0, so it is due on the tick call at time 0; its type
                // is the kind name, which the consumer records.
                container.schedule(new ScheduledTick<>(kind, BlockPos.ZERO, 0L, TickPriority.NORMAL, 0L));
                // Each container gets its own chunk at x = i, so the three stay apart.
                ticks.addContainer(new ChunkPos(i, 0), container);
            }
            // The budget of 10 is above the three due ticks, so the cap cannot be what stops a
            // container from running.
            ticks.tick(0L, 10, (pos, kind) -> ran.add(kind));
            return ran;
        }
    }

    @Test
    void anImpulseOnAPlanetsSurfacePatchMovesThePlanetAndNotThePatch() throws Exception {
        assertEquals(List.of(true, true), Launch.inMixinLoader(PatchImpulse.class));
    }

    /**
     * HugePatchImpulseMixin: a point impulse through the handle of a registered surface patch of
     * Aster: whether Aster's orbital velocity changed, and whether the patch stayed at rest.
     */
    public static final class PatchImpulse {
        public static List<Boolean> run() throws Exception {
            ModLauncher.bootstrap();
            ServerLevel level = ModLauncher.createServer(Files.createTempDirectory("stellarascent-world")).overworld();
            UniverseSavedData saved = UniverseSavedData.get(level);
            // The registry is set from the saved seed and catalog revision before entry(0) is
            // read, so the body matches this world.
            UniverseRegistry.configure(saved.seed(), saved.catalog().revision());
            var entry = UniverseRegistry.entry(0);
            var surface = HugeBody.terrain(entry.spec(), WorldScale.HUGE).surface(0);
            // The patch is a new sub-level allocated at a default pose.
            ServerSubLevel body = SubLevelContainer.getContainer(level).allocateNewSubLevel(new Pose3d());
            CompoundTag tag = new CompoundTag();
            // The tag marks the sub-level as a surface patch and gives it the planet's inertia as
            // its mass before it is registered.
            tag.putBoolean("StellarHugeSurfacePatch", true);
            HugePatchMass.write(tag, HugePlanetDynamics.inertia(level, 0));
            body.setUserDataTag(tag);
            // The frame is centred at halfExtent up the y axis on face 0 of the body's surface.
            HugePlanetDynamics.register(body, HugeSurfaceFrame.around(surface, new Vector3d(0, surface.halfExtent(), 0)), false);
            // Both readings use the body's state at level.getGameTime(); the first result reports
            // whether they differ.
            var before = CollisionPhysics.velocity(saved.bodyNow(entry.system(), entry.body(), level.getGameTime()));
            RigidBodyHandle handle = RigidBodyHandle.of(body);
            // Applied at the centre of mass, the impulse adds no spin. Its size is 0.2 × mass, so
            // a free body would gain 0.2 in x velocity.
            handle.applyImpulseAtPoint(new Vector3d(body.getMassTracker().getCenterOfMass()),
                    new Vector3d(0.2, 0.0, 0.0).mul(body.getMassTracker().getMass()));
            HugePlanetDynamics.get(level).tick(level);
            var after = CollisionPhysics.velocity(saved.bodyNow(entry.system(), entry.body(), level.getGameTime()));
            // The second result needs the patch's linear speed to be exactly 0.
            return List.of(after.distanceTo(before) > 0, handle.getLinearVelocity(new Vector3d()).length() == 0);
        }
    }
}
