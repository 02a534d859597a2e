/*
 * Runs a server-side self-test of how a player's respawn home is kept and replaced, switched on by
 * a JVM system property and driven only from the post-tick event. The first tick spawns a fake
 * player into the huge world. Every tick advances the huge-world runtime for that player, answers
 * any preparation frame and checks the block underfoot once the player stands on a body. A static
 * stage counter then works through four steps: binding a home with the real spawn setter,
 * destroying that home, respawning a death clone, and destroying the replacement home. After each
 * respawn event it checks which planet was chosen. Any failed check, any exception or a
 * seven-minute timeout logs a failure and halts the server, and a full pass also halts it.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.SpaceEvents;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.HugeFrameAckPacket;
import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.universe.ImpactRuntime;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.RespawnPlanets;
import com.obrolio.stellarascent.universe.TerraformAtmospheres;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.mojang.authlib.GameProfile;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3d;

@EventBusSubscriber(modid = "stellarascent")
public final class RespawnPlanetValidation {
    /**
     * Read once when the class loads; when false the tick handler returns at once and nothing else
     * in this class runs.
     */
    private static final boolean ENABLED = Boolean.getBoolean("stellarascent.respawnPlanetValidation");
    /**
     * State kept between ticks: the player is swapped for its death clone in stage 1, target holds
     * the planet index the next respawn must reach, and finished stops all work after a pass or a
     * failure.
     */
    private static ServerPlayer player;
    private static long started;
    private static int stage, target;
    private static boolean finished;

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // finished is set on both pass and failure, so the halt is not requested again on the
        // ticks that run while the server stops.
        if (!ENABLED || finished) return;
        MinecraftServer server = event.getServer();
        ServerLevel level = server.overworld();
        try {
            // Only the first tick enters here, which also starts the timer used by the timeout
            // below.
            if (player == null) {
                started = System.nanoTime();
                player = make(level, new GameProfile(UUID.randomUUID(), "RespawnPlanetTest"));
                player.setPos(0.5, 512, 0.5);
                HugeWorldRuntime.spawn(player, 0);
            }
            // 420_000_000_000 ns is 420 seconds, measured from the first tick across all stages
            // rather than per stage.
            if (System.nanoTime() - started > 420_000_000_000L) {
                throw new IllegalStateException("Respawn timeout stage " + stage);
            }
            // The fake player's tick count is advanced by hand so that the runtime's per-player
            // tick sees time pass.
            player.tickCount++;
            HugeWorldRuntime.playerTick(player);
            HugeFramePacket prepare = HugeWorldRuntime.validationPreparation(player);
            // Echoes the frame's session, sequence and body straight back as an acknowledgement,
            // answering in place of a client, so arrival on a body can complete.
            if (prepare != null) HugeWorldRuntime.acknowledge(player, new HugeFrameAckPacket(prepare.session(), prepare.sequence(), prepare.body()));
            ServerSubLevel body = HugeWorldRuntime.validationBody(player);
            // Until the player is on a body, the floor check and the stages wait; the timeout
            // still applies.
            if (body == null) return;
            // Block just below the player's feet, in the body's plot coordinates
            Vector3d plot = body.logicalPose().transformPositionInverse(new Vector3d(player.getX(), player.getY() - .05, player.getZ()));
            BlockPos floor = BlockPos.containing(plot.x, plot.y, plot.z);
            LevelChunk chunk = body.getPlot().getChunk(body.getPlot().toLocal(new ChunkPos(floor)));
            // Runs on every tick after arrival, so each respawn in every stage must land on a
            // loaded, non-air block that holds no fluid.
            if (chunk == null || chunk.getBlockState(floor).isAir() || !chunk.getBlockState(floor).getFluidState().isEmpty()) {
                throw new IllegalStateException("Respawn did not reach a real dry floor");
            }
            if (stage == 0) {
                // Goes through the real setter with forced set to true; the check below expects
                // that this binds planet 0 as home and writes SpawnPlanet into the travel tag.
                player.setRespawnPosition(Level.OVERWORLD, floor.above(), 0, true, false);
                if (RespawnPlanets.home(player) != 0 || !player.getPersistentData().getCompound("StellarAscentUniverseTravel").contains("SpawnPlanet")) {
                    throw new IllegalStateException("Actual spawn setter did not bind Aster: requested=" + floor.above() + " saved=" + player.getRespawnPosition() + " dimension=" + player.getRespawnDimension() + " habitat=" + HugeEcology.atBlock(level, floor.above()) + " travel=" + player.getPersistentData().getCompound("StellarAscentUniverseTravel"));
                }
                destroy(level, 0);
                // Computes the expected replacement for lost planet 0; a negative result means no
                // other planet qualifies.
                target = RespawnPlanets.replacement(UniverseSavedData.get(level), 0, level.getGameTime(), TerraformAtmospheres.get(level));
                if (target < 0) throw new IllegalStateException("No alternative in fixture catalogue");
                StellarAscent.LOGGER.info("RESPAWN PLANET: destroyed Aster; expected nearest living planet {}", UniverseRegistry.entry(target).spec().name());
                // Calls the respawn handler directly, then requires that the home and the current
                // planet both moved to target and that the bed position was cleared.
                SpaceEvents.respawned(new PlayerEvent.PlayerRespawnEvent(player, false));
                if (RespawnPlanets.home(player) != target || UniverseTravel.planet(player) != target || player.getRespawnPosition() != null) {
                    throw new IllegalStateException("Lost home not replaced / obsolete bed retained");
                }
                stage = 1;
            } else if (UniverseTravel.planet(player) != target || UniverseTravel.transit(player)) {
                throw new IllegalStateException("Wrong respawn body");
            } else if (stage == 1) {
                player.setRespawnPosition(Level.OVERWORLD, floor.above(), 0, true, false);
                if (RespawnPlanets.home(player) != target) throw new IllegalStateException("Replacement spawn binding failed");
                ServerPlayer original = player;
                ServerPlayer copy = make(level, original.getGameProfile());
                // A Clone event flagged as a death copies data from the original onto a fresh fake
                // player, which must keep the saved home.
                SpaceEvents.clonePlayer(new PlayerEvent.Clone(copy, original, true));
                if (RespawnPlanets.home(copy) != target) throw new IllegalStateException("Death clone lost the saved home");
                // Pretend the death happened on another body
                copy.getPersistentData().getCompound("StellarAscentUniverseTravel").putInt("Planet", 0);
                // The clone replaces the original for every later tick, so stages 2 and 3 test the
                // cloned data.
                player = copy;
                SpaceEvents.respawned(new PlayerEvent.PlayerRespawnEvent(player, false));
                if (UniverseTravel.planet(player) != target) throw new IllegalStateException("Respawn used death location rather than home");
                stage = 2;
            } else if (stage == 2) {
                int lost = target;
                // The current home is destroyed as well; planet 0 is already dead, so the
                // replacement must differ from both lost planets.
                destroy(level, lost);
                target = RespawnPlanets.replacement(UniverseSavedData.get(level), lost, level.getGameTime(), TerraformAtmospheres.get(level));
                if (target < 0 || target == lost || target == 0) throw new IllegalStateException("Second lost home not skipped");
                SpaceEvents.respawned(new PlayerEvent.PlayerRespawnEvent(player, false));
                // The home check for stage 3 runs on a later tick, after the floor check has
                // passed for the new arrival.
                stage = 3;
            } else {
                if (RespawnPlanets.home(player) != target) throw new IllegalStateException("Second fallback not persisted");
                finished = true;
                StellarAscent.LOGGER.info("RESPAWN PLANET VALIDATION PASSED: run={} two destroyed homes, nearest living replacements, accepted spawn setter, clone persistence, death on another body, obsolete bed cleared, three acknowledged dry terrain arrivals", System.getProperty("stellarascent.hugeValidationRun", "unspecified"));
                server.halt(false);
            }
        } catch (Throwable e) {
            finished = true;
            StellarAscent.LOGGER.error("RESPAWN PLANET VALIDATION FAILED", e);
            server.halt(false);
        }
    }

    /**
     * Builds a fake player whose packet listener drops every outgoing packet and reports no
     * channels, so code that sends to the player works without a connected client.
     */
    private static ServerPlayer make(ServerLevel level, GameProfile profile) {
        FakePlayer p = new FakePlayer(level, profile);
        p.connection = new ServerGamePacketListenerImpl(level.getServer(), new Connection(PacketFlow.SERVERBOUND), p, CommonListenerCookie.createInitial(profile, false)) {
            @Override public void send(Packet<?> packet) {}
            public void send(Packet<?> packet, PacketSendListener listener) {}
            public boolean hasChannel(ResourceLocation id) { return false; }
        };
        return p;
    }

    // Zeroes the planet's mass in its active orbital system so it counts as destroyed
    private static void destroy(ServerLevel level, int planet) throws Exception {
        // Marks a planet as destroyed by editing the saved orbital data of its system, then hands
        // the system's updated bodies to the impact runtime.
        UniverseSavedData data = UniverseSavedData.get(level);
        UniverseRegistry.Entry entry = UniverseRegistry.entry(planet);
        // Activating the system first makes sure its orbital state is in the active map before
        // that map is read.
        data.activate(Set.of(entry.system()));
        // The private active map, keyed by system index, is reached by reflection.
        Field field = UniverseSavedData.class.getDeclaredField("active");
        field.setAccessible(true);
        @SuppressWarnings("unchecked") Map<Integer, OrbitalGravity> map = (Map<Integer, OrbitalGravity>) field.get(data);
        OrbitalGravity old = map.get(entry.system());
        OrbitalGravity.State[] states = new OrbitalGravity.State[old.size()];
        // Every body's state is copied, and only the target body's entry is rebuilt with a zero
        // first field while keeping its position and velocity.
        for (int i = 0; i < states.length; i++) states[i] = old.state(i);
        OrbitalGravity.State s = states[entry.body()];
        states[entry.body()] = new OrbitalGravity.State(0, s.x(), s.y(), s.z(), s.vx(), s.vy(), s.vz());
        map.put(entry.system(), new OrbitalGravity(states, 1.0e-9));
        // The data is invalidated and marked dirty, so values derived from the old orbital state
        // are not reused and the change is saved.
        data.invalidateFields(); data.setDirty();
        ImpactRuntime.server(entry.system(), data.impactBodies(entry.system()));
    }

    private RespawnPlanetValidation() {}
}
