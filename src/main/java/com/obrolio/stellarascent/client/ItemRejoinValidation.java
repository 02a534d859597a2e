/*
 * A client-side check, enabled by the stellarascent.hugeClientItemRejoin system property for its
 * server-side handlers, that confirms dropped item stacks on a resident habitat body survive
 * saving and rejoining. tick() is polled on the client thread; after 40 calls it hands prepare()
 * to the integrated server thread. On a first run prepare() builds a stone pad and spawns twelve
 * stacks, recording their ids and counts in the player's persistent data; on a rejoin it only logs
 * the saved cycle. held() and server() then check those stacks on the server side, with server()
 * also checking the fluid and item positions the client saw. Any error is stored in the shared
 * volatile failure field, and tick() rethrows it on the client thread.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.NativeFluidValidation;
import com.obrolio.stellarascent.world.huge.NativeMobTerrain;
import com.obrolio.stellarascent.world.huge.NativeTerrainItems;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3d;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
final class ItemRejoinValidation {
    /**
     * Key for the fixture tag in the player's persistent data; its presence is what makes
     * prepare() treat a load as a rejoin instead of a first run.
     */
    private static final String FIXTURE = "StellarItemRejoinFixture";
    /**
     * Written from server-side handlers and read by the client tick, hence volatile; the first
     * recorded error stops server() and held() from doing further work.
     */
    private static volatile Throwable failure;
    private static volatile boolean passed;
    private static boolean started;
    private static int ticks;
    private static int wait;
    private static int heldSamples;
    private static ServerPlayer player;
    private static ServerSubLevel body;
    /**
     * First position seen for each stack waiting on terrain; every later sample of that stack must
     * equal it exactly.
     */
    private static final Map<UUID, Vec3> held = new HashMap<>();
    private static volatile boolean clientFlow;
    private static volatile boolean clientDrain;
    private static volatile boolean clientLava;
    /**
     * Concurrent because the client thread fills it while server() reads it on the server thread.
     */
    private static final Map<UUID, Vec3> clientItems = new ConcurrentHashMap<>();

    /**
     * Returns true only after server() has set passed, returns false to mean keep polling, and
     * throws once any handler has stored a failure.
     */
    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Item rejoin fixture", failure);
        if (passed) return true;
        if (mc.player == null || mc.getSingleplayerServer() == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        // The fluid flags latch and are never reset: flow must be seen on the client before the
        // server-side fluid counter reaches 60, and drain at or after 100, both at the block east
        // of the recorded water position.
        if (mc.level != null && NativeFluidValidation.water != null && NativeFluidValidation.lava != null) {
            if (NativeFluidValidation.ticks < 60
                    && mc.level.getFluidState(NativeFluidValidation.water.east()).is(FluidTags.WATER)) clientFlow = true;
            if (NativeFluidValidation.ticks >= 100
                    && mc.level.getFluidState(NativeFluidValidation.water.east()).isEmpty()) clientDrain = true;
            if (mc.level.getFluidState(NativeFluidValidation.lava.east()).is(FluidTags.LAVA)) clientLava = true;
            // Keeps the latest client-side position of every visible item so that server() can
            // compare it with the authoritative server position.
            for (Entity e : mc.level.entitiesForRendering()) {
                if (e instanceof ItemEntity item) clientItems.put(item.getUUID(), item.position());
            }
        }
        // Counts only calls that pass the guard above, so the timeout measures time spent in a
        // local world; preparation is scheduled on call 40.
        if (++wait > 3600) throw new IllegalStateException("Item rejoin preparation timed out");
        if (!started && wait >= 40) {
            started = true;
            UUID id = mc.player.getUUID();
            // prepare() must run on the server thread, and its errors are caught into failure so
            // that tick() can rethrow them here.
            mc.getSingleplayerServer().execute(() -> {
                try { prepare(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
                catch (Throwable t) { failure = t; }
            });
        }
        return false;
    }

    // Stacks still waiting for terrain must have their tick cancelled and stay in place.
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void held(EntityTickEvent.Pre event) {
        // Only server-side items still waiting for terrain are sampled, and only when the property
        // is set.
        if (!Boolean.getBoolean("stellarascent.hugeClientItemRejoin")
                || !(event.getEntity() instanceof ItemEntity item)
                || item.level().isClientSide || !NativeTerrainItems.waiting(item)) return;
        try {
            // LOWEST priority with receiveCanceled lets this run after the other handlers and see
            // the final cancel state, even when the event is already cancelled.
            check(event.isCanceled(), "Restoring stack tick was not cancelled");
            Vec3 previous = held.putIfAbsent(item.getUUID(), item.position());
            if (previous != null) check(previous.equals(item.position()), "Pending item fell while collision pages were loading");
            heldSamples++;
        } catch (Throwable t) {
            failure = t;
        }
    }

    /**
     * Always calls NativeFluidValidation.prepare, but builds the item fixture only when the player
     * has no saved fixture tag.
     */
    private static void prepare(ServerPlayer serverPlayer) {
        player = serverPlayer;
        var habitat = HugeWorldRuntime.habitat(serverPlayer);
        check(habitat != null, "No resident habitat");
        body = habitat.scene().body();
        NativeFluidValidation.prepare(serverPlayer);
        if (!serverPlayer.getPersistentData().contains(FIXTURE)) {
            // Maps the player's position into body-local coordinates through the inverse logical
            // pose, then lifts the pad origin four blocks.
            BlockPos base = BlockPos.containing(body.logicalPose().transformPositionInverse(serverPlayer.position())).offset(0, 4, 0);
            // Clears a 19×19 area seven blocks tall: layer y=0 becomes the stone floor and y=1..6
            // become air, with flag 2 sending the changes to clients.
            for (int x = -9; x <= 9; x++) for (int z = -9; z <= 9; z++) for (int y = 0; y <= 6; y++) {
                BlockPos at = base.offset(x,y,z);
                // Every block of the pad must lie in a loaded chunk, otherwise preparation fails
                // before it edits anything.
                check(serverPlayer.serverLevel().hasChunkAt(at), "Fixture escaped resident plot");
                serverPlayer.serverLevel().setBlock(at, y == 0 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
            }
            ListTag list = new ListTag();
            for (int i = 0; i < 12; i++) {
                // Lays the stacks in a 4×3 grid: for example i=5 gives local x −2.5 and z −0.5
                // from base, at 0.25 above the stone's top face, then maps back to world space.
                Vec3 position = body.logicalPose().transformPosition(new Vec3(base.getX()-6.5+(i%4)*4, base.getY()+1.25, base.getZ()-4.5+(i/4)*4));
                // Counts run from 1 to 12 and no two are equal, so any merge, split or loss shows
                // up as a count mismatch later.
                ItemEntity item = new ItemEntity(serverPlayer.serverLevel(), position.x, position.y, position.z, new ItemStack(i % 2 == 0 ? Items.DIAMOND : Items.IRON_INGOT, 1 + i));
                item.setDeltaMovement(Vec3.ZERO);
                item.setExtendedLifetime();
                // Keeps players from picking up the probe stacks during the run.
                item.setPickUpDelay(32767);
                check(serverPlayer.serverLevel().addFreshEntity(item), "Probe stack rejected");
                NativeTerrainItems.capture(item);
                // capture() must have written the StellarTerrainItem tag; server() later copies
                // this tag as each stack's saved address.
                check(item.getPersistentData().contains("StellarTerrainItem"), "Missing canonical item address");
                CompoundTag entry = new CompoundTag();
                entry.putUUID("Id", item.getUUID());
                entry.putInt("Count", 1 + i);
                list.add(entry);
            }
            // Refreshes the plot, body and global bounds after the block edits, in that order.
            body.getPlot().updateBoundingBox();
            body.updateBoundingBox();
            body.forceUpdateGlobalBounds();
            CompoundTag fixture = new CompoundTag();
            fixture.put("Items", list);
            // Cycle 0 means no resting addresses are saved yet, so server() skips the
            // resting-place check until a pass has completed.
            fixture.putInt("Cycle", 0);
            serverPlayer.getPersistentData().put(FIXTURE, fixture);
        } else {
            CompoundTag fixture = serverPlayer.getPersistentData().getCompound(FIXTURE);
            // On a rejoin nothing is respawned; the twelve stacks must come back from the save.
            StellarAscent.LOGGER.info("ITEM REJOIN LOADED: cycle={} expected={} heldSamples={}", fixture.getInt("Cycle"), fixture.getList("Items", Tag.TAG_COMPOUND).size(), heldSamples);
        }
    }

    @SubscribeEvent
    public static void server(ServerTickEvent.Post event) {
        // Does nothing until prepare() has set player, and stops for good once a failure is stored
        // or the run has passed.
        if (!Boolean.getBoolean("stellarascent.hugeClientItemRejoin") || player == null || failure != null || passed) return;
        try {
            ticks++;
            NativeFluidValidation.tick();
            CompoundTag fixture = player.getPersistentData().getCompound(FIXTURE);
            ListTag list = fixture.getList("Items", Tag.TAG_COMPOUND);
            int found = 0;
            for (Tag raw : list) {
                CompoundTag entry = (CompoundTag) raw;
                Entity e = player.serverLevel().getEntity(entry.getUUID("Id"));
                // Missing entities are skipped here and are only counted at the final found == 12
                // check.
                if (!(e instanceof ItemEntity item)) continue;
                found++;
                check(!item.isRemoved(), "Probe item disappeared");
                check(item.getItem().getCount() == entry.getInt("Count"), "Stack duplicated/merged/lost items");
                var habitat = HugeWorldRuntime.habitat(player); check(habitat != null, "Lost habitat");
                // Converts to body-fixed coordinates so the result can be compared with the
                // PositionX/Y/Z values saved in the previous cycle's address.
                Vector3d at = habitat.frame().sceneToBody(new Vector3d(item.getX(), item.getY(), item.getZ()));
                // Gives terrain 60 server ticks to load before requiring the stacks to have
                // resumed and to sit within 0.08 of their saved rest point.
                if (ticks >= 60) {
                    check(!NativeTerrainItems.waiting(item), "Stack never resumed after terrain became ready");
                    if (fixture.getInt("Cycle") > 0) {
                        CompoundTag saved = entry.getCompound("Address");
                        Vector3d point = new Vector3d(saved.getDouble("PositionX"), saved.getDouble("PositionY"), saved.getDouble("PositionZ"));
                        check(at.distance(point) < 0.08, "Stack left its real body-fixed resting place: " + at.distance(point));
                    }
                }
            }
            if (ticks % 40 == 0) StellarAscent.LOGGER.info("ITEM REJOIN PROGRESS: cycle={} tick={} stacks={}/{} held={}", fixture.getInt("Cycle"), ticks, found, list.size(), heldSamples);
            // The final checks run once, at tick 160, because passed or failure then stops any
            // further calls.
            if (ticks < 160) return;
            check(clientFlow && clientDrain && clientLava, "Client fluid updates failed: flow=" + clientFlow + " drain=" + clientDrain + " lava=" + clientLava);
            StellarAscent.LOGGER.info("CLIENT FLUID UPDATES PASSED: real client receives water spreading/draining and lava flow");
            check(found == 12, "Rejoin lost saved stacks: " + found + "/12");
            for (Tag raw : list) {
                UUID id = ((CompoundTag) raw).getUUID("Id");
                Entity item = player.serverLevel().getEntity(id);
                Vec3 client = clientItems.get(id);
                // Each client-seen position must lie within one block of the server position, and
                // an id the client never saw fails the check.
                check(client != null && client.distanceTo(item.position()) < 1d, "Client stack fell away from authoritative terrain: " + id + " client=" + client + " server=" + item.position());
            }
            StellarAscent.LOGGER.info("CLIENT ITEM POSITIONS PASSED: all twelve visible stacks stay at authoritative terrain positions");
            ItemEntity probe = (ItemEntity) player.serverLevel().getEntity(((CompoundTag) list.getFirst()).getUUID("Id"));
            // Delta movement is saved and restored around the 500-block probe move, which must
            // come back as exactly zero.
            Vec3 old = probe.getDeltaMovement();
            check(NativeMobTerrain.residentMove(probe, new Vec3(500, 0, 0)).equals(Vec3.ZERO), "Item crossed missing pages");
            probe.setDeltaMovement(old);
            // A tiny downward move into the air above the stack must pass through unchanged.
            check(NativeMobTerrain.residentMove(probe, new Vec3(0, -0.001, 0)).equals(new Vec3(0, -0.001, 0)), "Real air became an invisible floor");
            // An emerald starting five blocks up is moved twelve blocks down in one step and must
            // end no more than 0.05 below the probe's height, resting on the one-block floor.
            ItemEntity falling = new ItemEntity(player.serverLevel(), probe.getX() + .5, probe.getY() + 5, probe.getZ(), new ItemStack(Items.EMERALD));
            falling.setDeltaMovement(Vec3.ZERO);
            NativeTerrainItems.capture(falling);
            falling.move(MoverType.SELF, new Vec3(0, -12, 0));
            check(falling.getY() >= probe.getY() - .05, "Fast item tunneled through one-block native floor");
            falling.discard();
            // Re-captures every stack and copies its address tag into the fixture, which provides
            // the resting points checked on the next cycle.
            for (Tag raw : list) {
                CompoundTag entry = (CompoundTag) raw;
                ItemEntity item = (ItemEntity) player.serverLevel().getEntity(entry.getUUID("Id"));
                NativeTerrainItems.capture(item);
                entry.put("Address", item.getPersistentData().getCompound("StellarTerrainItem").copy());
            }
            fixture.putInt("Cycle", fixture.getInt("Cycle") + 1);
            // Saves everything after the cycle increment so the next load sees the new cycle and
            // the saved addresses.
            event.getServer().saveEverything(false, true, true);
            StellarAscent.LOGGER.info("ITEM REJOIN PASSED: cycle={} twelve stacks, unchanged counts, canonical resting positions, missing-page hold, fast-item floor, heldSamples={}", fixture.getInt("Cycle"), heldSamples);
            passed = true;
        } catch (Throwable t) {
            failure = t;
        }
    }

    /**
     * Throws IllegalStateException; every caller catches it and stores it in failure.
     */
    private static void check(boolean condition, String message) { if (!condition) throw new IllegalStateException(message); }
    private ItemRejoinValidation() {}
}
