/*
 * Runs a timed end-to-end check of the surveyor when the stellarascent.hugeClientSurveyor system
 * property is set. The client-side tick() drives it, and each client tick hands a step of owner()
 * to the integrated server thread. owner() works through stages: it builds a powered satellite,
 * surveyor and lamp, then launches a small colliding rock, then checks detection, units and
 * persistence. alarmTick runs on server level ticks at the same time and checks the redstone alarm
 * pulses and the lamp. The static fields are shared between the two threads. Any failure is stored
 * and rethrown by tick() on the client.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.AsteroidCatalog;
import com.obrolio.stellarascent.universe.CelestialImpacts;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.AsteroidSurveyorBlockEntity;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.SatelliteBlockEntity;
import com.obrolio.stellarascent.world.SatelliteContact;
import com.obrolio.stellarascent.world.SatelliteRelays;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.StellarSizes;
import com.obrolio.stellarascent.world.huge.WirePowerFixture;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Real-machine diagnostic gate for high-speed surveyor detection and threshold-crossing alarms. */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
final class SurveyorImpactValidation {
    /**
     * busy stops a second owner() step from being queued while one is still pending. complete and
     * failure end both loops.
     */
    private static boolean busy, complete;
    private static Throwable failure;
    /**
     * Alarm bookkeeping: the counts of rising and falling edges, the last signal seen, and the
     * number of ticks it has held.
     */
    private static int ticks, stage, alarmRises, alarmFalls, lastSignal, signalAge;
    private static boolean lampLit;
    /**
     * since is the game time at which the current stage began. launched is the id of the
     * diagnostic rock.
     */
    private static long since, launched;
    private static BlockPos satPos, surveyPos;

    @SubscribeEvent
    public static void alarmTick(LevelTickEvent.Post event) {
        // The check runs only on the server-side level, and only after the fixture exists.
        if (!Boolean.getBoolean("stellarascent.hugeClientSurveyor") || event.getLevel().isClientSide()
                || surveyPos == null || complete || failure != null) return;
        Level level = event.getLevel();
        if (!(level.getBlockEntity(surveyPos) instanceof AsteroidSurveyorBlockEntity survey)) return;
        try {
            int signal = level.getSignal(surveyPos, Direction.EAST);
            // Every face must give the same weak and direct signal strength as the east face.
            for (Direction side : Direction.values()) require(level.getSignal(surveyPos, side) == signal &&
                    level.getDirectSignal(surveyPos, side) == signal, "alarm does not power all faces");
            if (signal != lastSignal) {
                // A change to 15 is a rising edge. After an earlier fall, the signal must have
                // stayed low for at least 4 ticks.
                if (signal == 15) {
                    if (alarmFalls > 0) require(signalAge >= 4, "no low gap between alarm pulses");
                    alarmRises++;
                } else {
                    // Any other change is a falling edge, and the pulse must have been high for
                    // exactly 4 ticks. For example, a rise resets the age to 0 and the increment
                    // below makes it 1. Three more ticks make it 4, and a fall on the next tick
                    // passes.
                    require(signalAge == 4, "incorrect alarm pulse duration: " + signalAge);
                    alarmFalls++;
                }
                lastSignal = signal; signalAge = 0;
            }
            ++signalAge;
            int queued = survey.saveWithoutMetadata(level.registryAccess()).getInt("AlarmPending");
            long lifeThreats = survey.readings().stream().filter(r -> r.impactChance() > 1.0).count();
            // Each reading with an impact chance above 1 must alarm exactly once: either it has
            // already pulsed (counted in alarmRises) or it is still waiting in the saved
            // AlarmPending count.
            require(alarmRises + queued == lifeThreats,
                    "new discoveries were lost or refreshed contacts repeated the alarm");
            if (signal == 15) {
                require(level.getBlockState(surveyPos.north()).getValue(BlockStateProperties.LIT),
                        "alarm did not light adjacent redstone lamp");
                lampLit = true;
            }
        } catch (Throwable throwable) { failure = throwable; }
    }

    /**
     * Returns true once the run has passed. It throws if either thread failed, or if 1000 counted
     * ticks go by without success.
     */
    static boolean tick(Minecraft minecraft) {
        if (failure != null) throw new IllegalStateException("Surveyor impact stage " + stage, failure);
        if (complete) return true;
        // Ticks are only counted while a player and a level exist and no universe entry is in
        // progress.
        if (minecraft.player == null || minecraft.level == null || ClientUniverse.entering()) return false;
        minecraft.options.pauseOnLostFocus = false;
        if (++ticks > 1000) throw new IllegalStateException("Surveyor impact timeout");
        // After a 60-tick settle period, one owner() step is queued per client tick. The busy flag
        // blocks the next step until the server has run the current one.
        if (ticks > 60 && !busy) {
            busy = true;
            minecraft.getSingleplayerServer().execute(() -> {
                try { owner(minecraft.getSingleplayerServer().getPlayerList().getPlayer(minecraft.player.getUUID())); }
                catch (Throwable throwable) { failure = throwable; }
                finally { busy = false; }
            });
        }
        return false;
    }

    private static void owner(ServerPlayer player) {
        // Does nothing unless the player is in a huge-world habitat.
        if (player == null || HugeWorldRuntime.habitat(player) == null) return;
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        UniverseSavedData data = UniverseSavedData.get(level);
        UniverseRegistry.Entry entry = UniverseRegistry.entry(0);
        CelestialImpacts cloud = data.impacts(entry.system());
        if (stage == 0) {
            player.setGameMode(GameType.CREATIVE);
            player.getAbilities().flying = true; player.onUpdateAbilities();
            // The satellite goes 3 blocks above the player and the surveyor 3 blocks south of it.
            // The lamp sits on the surveyor's north side, which alarmTick checks.
            satPos = player.blockPosition().above(3); surveyPos = satPos.south(3);
            level.setBlock(satPos, ModBlocks.SATELLITE.get().defaultBlockState()
                    .setValue(BlockStateProperties.FACING, Direction.UP), 3);
            level.setBlock(surveyPos, ModBlocks.ASTEROID_SURVEYOR.get().defaultBlockState(), 3);
            level.setBlock(surveyPos.north(), Blocks.REDSTONE_LAMP.defaultBlockState(), 3);
            WirePowerFixture.attach(level, satPos); WirePowerFixture.attach(level, surveyPos);
            WirePowerFixture.connect(level, satPos.above(), surveyPos.above());
            ((AsteroidSurveyorBlockEntity) level.getBlockEntity(surveyPos)).context(entry.system(), entry.body());
            since = now; stage = 1;
            return;
        }
        SatelliteBlockEntity sat = (SatelliteBlockEntity) level.getBlockEntity(satPos);
        AsteroidSurveyorBlockEntity survey = (AsteroidSurveyorBlockEntity) level.getBlockEntity(surveyPos);
        // Waits 30 game ticks so that the wired power can settle before it checks that the fixture
        // is live.
        if (stage == 1 && now - since >= 30) {
            require(sat.powered() && survey.live(), "live wired survey fixture");
            Vec3 outward = UniverseTravel.observer(player).subtract(CollisionPhysics.position(
                    data.bodyNow(entry.system(), entry.body(), now))).normalize();
            // Turns the satellite toward the nearest block face to the outward direction from the
            // body to the observer, so that a rock launched from the body can come into its view.
            Vec3 scene = SatelliteRelays.frame(sat).sceneDirection(outward);
            Direction sideways = Direction.getNearest(scene.x, scene.y, scene.z);
            level.setBlock(satPos, sat.getBlockState().setValue(BlockStateProperties.FACING, sideways), 3);
            // A small but real colliding rock: impact risk is certain without risking extinction.
            player.getServer().getCommands().performPrefixedCommand(player.createCommandSourceStack()
                    .withPermission(4), "stellarimpact launch 0 1 1000000 diamond confirm");
            // Takes the newest fragment in the cloud as the launched rock. The 80-tick deadlines
            // below are measured from this moment.
            launched = cloud.fragments().getLast().id(); since = now; stage = 2;
        } else if (stage == 2) {
            CelestialImpacts.Fragment rock = cloud.fragment(launched);
            require(rock != null, "diagnostic projectile reached impact before being detected");
            // Builds the contact id from the system, the rock id and the terrain seed, so that the
            // satellite contact and the surveyor reading can be matched to this rock.
            UUID id = UUID.nameUUIDFromBytes((entry.system() + ":" + rock.id() + ":" + rock.terrainSeed())
                    .getBytes(StandardCharsets.UTF_8));
            Optional<SatelliteContact> gateway = sat.contacts().stream().filter(c -> c.id().equals(id)).findFirst();
            Optional<AsteroidSurveyorBlockEntity.Reading> reading = survey.readings().stream().filter(r -> r.id().equals(id) && r.live()).findFirst();
            if (gateway.isEmpty() || reading.isEmpty()) {
                SatelliteRelays.Frame frame = SatelliteRelays.frame(sat);
                // Moves the rock forward to the current time with position plus velocity times
                // age. This gives the range and the angle off the satellite axis reported in the
                // failure message.
                Vec3 current = CollisionPhysics.position(rock.state())
                        .add(CollisionPhysics.velocity(rock.state()).scale(data.age(now)));
                Vec3 metric = current.subtract(frame.position()).scale(StellarSizes.blocksPerAU(data.hugeWorld()));
                double angle = Math.toDegrees(Math.acos(Math.clamp(metric.normalize().dot(frame.axis()), -1, 1)));
                require(now - since < 80, "million-block/sec projectile was missed: powered=" + sat.powered() +
                        " live=" + survey.live() + " cached=" + gateway + " readings=" + survey.readings().size() +
                        " contactCount=" + sat.contacts().size() +
                        " range=" + metric.length() + " angle=" + angle + " facing=" + sat.getBlockState() +
                        " frame=" + frame + " position=" + current); return;
            }
            AsteroidSurveyorBlockEntity.Reading r = reading.get();
            // The reading must report a distance, speed and size in the units expected for the
            // launched rock.
            require(r.distance() > 5.0e6 && r.speed() > 900_000 && r.size() >= 1 && r.size() < 2, "far/fast projectile units incorrect: " + r);
            require(r.impactChance() >= 99 && r.threat() < 1, "small colliding asteroid must trigger without extinction risk: " + r);
            // Saves the surveyor, loads the data into a fresh block entity and compares the impact
            // chance, alarm signal and pending count with the original.
            CompoundTag saved = survey.saveWithoutMetadata(level.registryAccess());
            AsteroidSurveyorBlockEntity restored = new AsteroidSurveyorBlockEntity(surveyPos, survey.getBlockState());
            restored.loadWithComponents(saved, level.registryAccess());
            require(restored.readings().stream().anyMatch(x -> x.id().equals(id) && x.impactChance() == r.impactChance()), "impact chance not persisted");
            require(restored.alarmSignal() == survey.alarmSignal() && restored.saveWithoutMetadata(level.registryAccess()).getInt("AlarmPending") == saved.getInt("AlarmPending"),
                    "alarm queue not persisted");
            // Keeps waiting, within the same 80-tick window, until alarmTick has seen a full rise
            // and fall and the lamp has lit.
            if (alarmRises == 0 || alarmFalls == 0 || !lampLit) {
                require(now - since < 80, "dangerous discovery alarm never completed a real lamp pulse");
                return;
            }
            // Removes the diagnostic rock and invalidates the catalog so that the test leaves no
            // impact behind.
            cloud.removeFragment(launched);
            AsteroidCatalog.invalidate(entry.system()); data.setDirty(); complete = true;
            StellarAscent.LOGGER.info("SURVEYOR IMPACT PASSED: small diamond launch detected at {} blocks, {} blocks/sec; impact={}%, extinction={}%; chance persisted",
                    r.distance(), r.speed(), r.impactChance(), r.threat());
            StellarAscent.LOGGER.info("SURVEYOR ALARM PASSED: {} distinct pulses, {} falling edges, real lamp powered, all faces strength 15; refresh deduplication and pending alarms persisted",
                    alarmRises, alarmFalls);
        }
    }

    private static void require(boolean ok, String feature) { if (!ok) throw new IllegalStateException(feature); }

    private SurveyorImpactValidation() {}
}
