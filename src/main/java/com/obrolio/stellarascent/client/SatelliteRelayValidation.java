/*
 * Runs an in-game relay check, one client tick per call, once the radio-instrument checks report
 * done. Each client tick queues at most one call of owner onto the integrated server thread. That
 * call advances a stage counter kept in static fields, which both threads share. Stage 0 builds
 * the fixture and seeds a contact. Stages 1 to 5 each wait out a delay while reseeding the contact
 * they expect, then assert on satellite contacts and surveyor readings before moving on. An
 * assertion failure is stored and rethrown from the next client tick, and completion makes tick
 * return true.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.SurveyorConnection;
import com.obrolio.stellarascent.world.AsteroidSurveyorBlockEntity;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.SatelliteBlockEntity;
import com.obrolio.stellarascent.world.SatelliteContact;
import com.obrolio.stellarascent.world.SatelliteRelays;
import com.obrolio.stellarascent.world.huge.WirePowerFixture;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

/** Places three wired satellites and a surveyor, then checks that discoveries relay over radio and wire. */
final class SatelliteRelayValidation {
    /**
     * busy stops a second server task from being queued before the previous one finishes; complete
     * and powerChecks stay true once set.
     */
    private static boolean busy, complete, powerChecks;
    /**
     * Written on the server thread when owner throws, then rethrown on the client thread wrapped
     * with the current stage.
     */
    private static Throwable failure;
    private static int stage, ticks;
    /**
     * started is the game time at which the current stage's wait began; observed is the latest
     * source sighting time for ROCK, which surveyor readings are compared against.
     */
    private static long started, observed;
    private static BlockPos sourcePos, relayPos, groundPos, surveyPos;
    /**
     * Fixed contact ids: ROCK is seeded in stage 1 and SECOND in stages 2 to 4; stage 5 builds a
     * third id inline with low bits 44.
     */
    private static final UUID ROCK = new UUID(Long.MIN_VALUE, 42);
    private static final UUID SECOND = new UUID(Long.MIN_VALUE, 43);

    static boolean tick(Minecraft mc) {
        // The radio-instrument result is only stored here, so this check starts on the tick after
        // that one reports done.
        if (!powerChecks) { powerChecks = RadioInstrumentsValidation.tick(mc); return false; }
        if (failure != null) throw new IllegalStateException("Satellite relay stage " + stage, failure);
        if (complete) return true;
        // The 800-tick budget counts client ticks from the first tick after the radio checks,
        // including ticks spent waiting on a busy server task.
        if (++ticks > 800) throw new IllegalStateException("Relay fixture timeout");
        mc.setScreen(null);
        // busy is cleared in finally, so a failing owner call still frees the slot and its error
        // surfaces on the next tick.
        if (!busy) { busy = true; mc.getSingleplayerServer().execute(() -> {
            try { owner(mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID())); }
            catch (Throwable t) { failure = t; }
            finally { busy = false; }
        }); }
        return false;
    }

    /**
     * Runs on the server thread and advances at most one stage per call. Every call that gets past
     * the delay without returning early resets started, so each stage's delay is measured from the
     * end of the previous stage.
     */
    private static void owner(ServerPlayer player) {
        ServerLevel level = player.serverLevel(); long now = level.getGameTime();
        if (stage == 0) {
            // Worked example: a player at (0,64,0) gives source (0,109,0), relay 10 east and 10
            // north at (10,109,-10), ground 20 below at (10,89,-10) and surveyor 8 south at
            // (10,89,-2).
            sourcePos = player.blockPosition().offset(0, 45, 0); relayPos = sourcePos.offset(10, 0, -10); groundPos = relayPos.below(20); surveyPos = groundPos.south(8);
            level.setBlock(sourcePos, ModBlocks.SATELLITE.get().defaultBlockState().setValue(BlockStateProperties.FACING, Direction.EAST), 3);
            level.setBlock(relayPos, ModBlocks.SATELLITE.get().defaultBlockState().setValue(BlockStateProperties.FACING, Direction.SOUTH), 3);
            level.setBlock(groundPos, ModBlocks.SATELLITE.get().defaultBlockState().setValue(BlockStateProperties.FACING, Direction.DOWN), 3);
            level.setBlock(surveyPos, ModBlocks.ASTEROID_SURVEYOR.get().defaultBlockState(), 3);
            // Each of the four blocks gets its own wire-power attachment.
            for (BlockPos pos : List.of(sourcePos, relayPos, groundPos, surveyPos)) WirePowerFixture.attach(level, pos);
            // Only relay, ground and surveyor are wired together; the source has no wire link yet,
            // so the relay can learn of ROCK only by radio.
            WirePowerFixture.connect(level, relayPos.above(), groundPos.above());
            WirePowerFixture.connect(level, groundPos.above(), surveyPos.above());
            // Ignore every other loaded satellite in this level so only the fixture terminals take part.
            List<SatelliteBlockEntity> terminals = List.of((SatelliteBlockEntity) level.getBlockEntity(sourcePos),
                    (SatelliteBlockEntity) level.getBlockEntity(relayPos), (SatelliteBlockEntity) level.getBlockEntity(groundPos));
            for (SatelliteBlockEntity other : SatelliteBlockEntity.loaded()) if (other.levelRef() == level && !terminals.contains(other))
                for (SatelliteBlockEntity terminal : terminals) terminal.ignore(other.identity(), true);
            // observed starts at the build time, so stage 1 can demand a genuine detection made
            // after the fixture existed.
            observed = now; seed((SatelliteBlockEntity) level.getBlockEntity(sourcePos), ROCK, now); started = now; stage = 1; return;
        }
        // Stage 2 waits 120 game ticks and every other stage 30. While waiting, the stage's
        // expected contact is reseeded on each call; stage 2 reseeds nothing.
        if (now - started < (stage == 2 ? 120 : 30)) {
            if (stage == 1) seed((SatelliteBlockEntity) level.getBlockEntity(sourcePos), ROCK, now); if (stage == 3 || stage == 4) seed((SatelliteBlockEntity) level.getBlockEntity(sourcePos), SECOND, now);
            if (stage == 5) seed((SatelliteBlockEntity) level.getBlockEntity(sourcePos), new UUID(Long.MIN_VALUE, 44), now); return;
        }
        SatelliteBlockEntity first = (SatelliteBlockEntity) level.getBlockEntity(sourcePos), relay = (SatelliteBlockEntity) level.getBlockEntity(relayPos), ground = (SatelliteBlockEntity) level.getBlockEntity(groundPos);
        AsteroidSurveyorBlockEntity console = (AsteroidSurveyorBlockEntity) level.getBlockEntity(surveyPos);
        if (stage == 1) {
            // ROCK must be held by the source, the relay and the ground satellite, and must show
            // as a live surveyor reading.
            boolean delivered = first.contacts().stream().anyMatch(r -> r.id().equals(ROCK)) && relay.contacts().stream().anyMatch(r -> r.id().equals(ROCK))
                    && ground.contacts().stream().anyMatch(r -> r.id().equals(ROCK))
                    && console.readings().stream().anyMatch(r -> r.id().equals(ROCK) && r.live());
            // Delivery may take up to 200 game ticks from the stage start; started is not reset on
            // this early return, so retries do not extend the window.
            if (!delivered && now - started < 200) { seed(first, ROCK, now); return; }
            require(first.powered() && relay.powered() && ground.powered() && console.live(), "real electrical supply");
            // A real sighting is required: an asteroid contact other than the seeded ROCK, seen
            // after the fixture was built.
            require(first.contacts().stream().anyMatch(r -> r.asteroid() && !r.id().equals(ROCK) && r.seen() > observed), "actual directional asteroid detection");
            require(relay.contacts().stream().anyMatch(r -> r.id().equals(ROCK)) && ground.contacts().stream().anyMatch(r -> r.id().equals(ROCK)),
                    "crossing radio signal then shared wire relay: source=" + first.contacts().size()
                            + " sourceHas=" + first.contacts().stream().anyMatch(r -> r.id().equals(ROCK)) + " relay=" + relay.contacts().size()
                            + " ground=" + ground.contacts().size() + " a=" + SatelliteRelays.frame(first) + " b=" + SatelliteRelays.frame(relay));
            AsteroidSurveyorBlockEntity.Reading reading = console.readings().stream().filter(r -> r.id().equals(ROCK)).findFirst().orElseThrow();
            require(reading.live() && reading.last() >= observed, "surveyor did not receive source observation: " + reading
                    + " now=" + now + " observed=" + observed + " source=" + SurveyorConnection.satellite(console).contacts().stream().filter(r -> r.id().equals(ROCK)).toList());
            // observed now holds the source's own ROCK sighting time, which stage 2 uses as an
            // upper bound for the surveyor's last reading.
            observed = first.contacts().stream().filter(r -> r.id().equals(ROCK)).findFirst().orElseThrow().seen();
            long groundObserved = ground.contacts().stream().filter(r -> r.id().equals(ROCK)).findFirst().orElseThrow().seen();
            // Round-trips the ground satellite through save and load into a fresh entity that is
            // not placed in the level, and requires the relayed ROCK to keep its exact seen time.
            CompoundTag saved = ground.saveWithoutMetadata(level.registryAccess()); SatelliteBlockEntity restored = new SatelliteBlockEntity(groundPos, ground.getBlockState());
            restored.loadWithComponents(saved, level.registryAccess());
            require(restored.contacts().stream().anyMatch(r -> r.id().equals(ROCK) && r.seen() == groundObserved), "reload lost relayed discovery");
            // The source now ignores the relay, which cuts the radio path before the staleness
            // check.
            first.ignore(relay.identity(), true); stage = 2;
        } else if (stage == 2) {
            // With no reseeding during the 120-tick wait, ROCK must read as not live, and its last
            // time must not pass observed.
            require(console.readings().stream().anyMatch(r -> r.id().equals(ROCK) && !r.live() && r.last() <= observed), "relay cycle revived stale data");
            seed(first, SECOND, now); stage = 3;
        } else if (stage == 3) {
            // With the relay ignored and the source still unwired, SECOND must not reach the
            // ground satellite.
            require(ground.contacts().stream().noneMatch(r -> r.id().equals(SECOND)), "ignored/disconnected radio must not leak new discoveries");
            // Wiring the source to the relay's wire point joins it to the existing wire network.
            WirePowerFixture.connect(level, sourcePos.above(), relayPos.above()); stage = 4;
        } else if (stage == 4) {
            // SECOND gets the same 200-tick window as stage 1 to reach the surveyor over wire.
            if (console.readings().stream().noneMatch(r -> r.id().equals(SECOND)) && now - started < 200) { seed(first, SECOND, now); return; }
            require(console.readings().stream().anyMatch(r -> r.id().equals(SECOND)), "same live-wire network did not forward discoveries");
            // Removing the block above the relay cuts the point where both of its wire links meet.
            // The third contact is seeded to test that nothing crosses the gap.
            level.removeBlock(relayPos.above(), false); seed(first, new UUID(Long.MIN_VALUE, 44), now); stage = 5;
        } else if (stage == 5) {
            require(first.powered() && ground.powered() && !relay.powered(), "branch loss must leave independent powered endpoints live");
            require(ground.contacts().stream().noneMatch(r -> r.id().equals(new UUID(Long.MIN_VALUE, 44))), "broken wire must stop forwarding");
            StellarAscent.LOGGER.info("SATELLITE RELAYS PASSED: crossing signals, radio-to-wire multi-hop, live survey data, persistence, unchanged observation timestamps, stale cycles, ignored radio, same-wire transfer and cut-wire isolation");
            complete = true;
        }
        // Starts the next stage's wait; the stage 1 and stage 4 retries return before this line.
        started = now;
    }

    /**
     * Injects a contact by editing the satellite's saved tag and loading it back. The contact is
     * placed along the frame's axis from the satellite's position, 20 blocks out or 0.00001 when
     * the frame is cosmic, with zero velocity and the current game time.
     */
    private static void seed(SatelliteBlockEntity sat, UUID id, long now) {
        SatelliteRelays.Frame frame = SatelliteRelays.frame(sat); CompoundTag data = sat.saveWithoutMetadata(sat.getLevel().registryAccess());
        // Type 10 selects compound entries; when Contacts is missing, an empty list is returned,
        // filled and put back.
        ListTag contacts = data.getList("Contacts", 10);
        contacts.add(new SatelliteContact(id, "Relay test asteroid", frame.system(), frame.cosmic(), true, frame.position().add(frame.axis().scale(frame.cosmic() ? 0.00001 : 20)), Vec3.ZERO, 3, now).save());
        data.put("Contacts", contacts); sat.loadWithComponents(data, sat.getLevel().registryAccess());
    }

    /**
     * The thrown message reaches tick through failure and is rethrown there wrapped with the stage
     * number.
     */
    private static void require(boolean condition, String message) { if (!condition) throw new IllegalStateException(message); }
    private SatelliteRelayValidation() {}
}
