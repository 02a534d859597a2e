/*
 * Tests that a boat carrying the player survives saving and rejoining, with one round of checks
 * per login. On a login with no fixture tag, prepare builds a water pool in the habitat body,
 * spawns a boat, and seats the player and a pig in it. The server tick handler then checks the
 * ride for 160 ticks, writes the boat's body-space position, the player's health and a cycle count
 * into the player's persistent data, and saves. On later logins, prepare checks the restored boat
 * against that record. Checks on the server thread store their error in failure, and tick rethrows
 * it on the client.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.mixin.BoatWaterAccess;
import com.obrolio.stellarascent.physics.BoatWaterFrame;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.NativeBoatLogin;
import com.obrolio.stellarascent.world.huge.NativeBoatTerrain;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.entity.vehicle.ChestBoat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3d;

/** Client-driven fixture checking that a mounted boat and its passengers survive saving and rejoining. */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
final class BoatRejoinValidation {
    /**
     * Key of the compound in the player's persistent data. It holds the Boat and Pig UUIDs, the
     * body-space X/Y/Z, Health and Cycle across sessions.
     */
    private static final String TAG = "BoatRejoinFixture";
    /**
     * Written by server-thread code and read by the client tick; volatile so the client sees the
     * write.
     */
    private static volatile Throwable failure;
    private static volatile boolean passed;
    private static boolean started;
    private static ServerPlayer player;
    private static Boat boat;
    private static int ticks;
    private static int wait;
    private static int heldSamples;
    private static int clientSamples;
    /**
     * First position seen for each waiting boat, keyed by UUID; later samples must match it.
     */
    private static final Map<UUID, Vec3> held = new HashMap<>();

    /**
     * Returns true once passed. Rethrows any stored server error on the client. The 3600-call
     * timeout counts from when both the player and the integrated server exist, including time
     * spent waiting for the local huge world.
     */
    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Boat restart fixture", failure);
        if (passed) return true;
        if (mc.player == null || mc.getSingleplayerServer() == null) return false;
        check(mc.player.isAlive(), "Client died during login");
        if (++wait > 3600) throw new IllegalStateException("Boat fixture preparation timed out");
        if (!ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        // Counts client ticks spent riding a boat; the server handler needs more than 80 of them
        // by its 160th tick.
        if (mc.player.getRootVehicle() instanceof Boat) clientSamples++;
        // Starts prepare once, after more than 40 counted ticks, on the server thread. Only the
        // UUID crosses threads, so the ServerPlayer is looked up on the server.
        if (!started && wait > 40) {
            started = true;
            UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                try {
                    prepare(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
                } catch (Throwable t) { failure = t; }
            });
        }
        return false;
    }

    /**
     * Runs at LOWEST priority and receives canceled events, so it sees the final cancel state. It
     * only acts on server-side boats that NativeBoatLogin reports as waiting, and only when the
     * system property is set.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void held(EntityTickEvent.Pre event) {
        if (!Boolean.getBoolean("stellarascent.hugeClientBoatRejoin")
                || !(event.getEntity() instanceof Boat b)
                || b.level().isClientSide || !NativeBoatLogin.waiting(b)) return;
        try {
            check(event.isCanceled(), "Restoring boat was allowed to simulate");
            // Keeps the first recorded position. Any later tick must be within 1e-8 of it, so a
            // held boat may not drift at all.
            Vec3 prior = held.putIfAbsent(b.getUUID(), b.position());
            if (prior != null) check(prior.distanceTo(b.position()) < 1e-8, "Boat moved while waiting for terrain");
            heldSamples++;
        } catch (Throwable t) { failure = t; }
    }

    private static void prepare(ServerPlayer p) {
        player = p;
        HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
        check(h != null, "No ready surface");
        CompoundTag f = p.getPersistentData().getCompound(TAG);
        // An empty tag means this is the first session.
        if (f.isEmpty()) {
            ServerSubLevel body = h.scene().body();
            // The pool base is 4 blocks above the player's position, mapped into body-local
            // coordinates through the inverse logical pose.
            BlockPos base = BlockPos.containing(body.logicalPose()
                            .transformPositionInverse(p.position()))
                    .offset(0, 4, 0);
            // Builds a 19x19x8 box. The floor at y 0 and the ring where |x| or |z| is 9 are stone,
            // y 1..4 inside is water and y 5..7 is air. Every block must lie in a loaded chunk.
            for (int x = -9; x <= 9; x++) for (int z = -9; z <= 9; z++) for (int y = 0; y <= 7; y++) {
                BlockPos at = base.offset(x, y, z);
                check(p.serverLevel().hasChunkAt(at), "Pool left resident terrain");
                p.serverLevel().setBlock(at,
                        y == 0 || Math.abs(x) == 9 || Math.abs(z) == 9
                                ? Blocks.STONE.defaultBlockState()
                                : y <= 4 ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(),
                        Block.UPDATE_CLIENTS);
            }
            boat = new Boat(EntityType.BOAT, p.serverLevel());
            // The position is given in local coordinates: base Y plus 4.7 falls inside the top
            // water layer (offset 4), centred on the column. It is then transformed to world
            // space.
            boat.setPos(body.logicalPose().transformPosition(
                    new Vec3(base.getX() + 0.5, base.getY() + 4.7, base.getZ() + 0.5)));
            p.serverLevel().addFreshEntity(boat);
            // Survival mode at full health gives a known value for the Health comparison on
            // rejoin.
            p.setGameMode(GameType.SURVIVAL);
            p.setHealth(p.getMaxHealth());
            check(p.startRiding(boat, true), "Could not mount boat");
            // The pig has no AI and is made persistent, so it stays a passenger through the save.
            Pig pig = EntityType.PIG.create(p.serverLevel());
            pig.setNoAi(true);
            pig.setPersistenceRequired();
            pig.setPos(boat.position());
            p.serverLevel().addFreshEntity(pig);
            check(pig.startRiding(boat, true), "Could not mount second passenger");
            f.putUUID("Boat", boat.getUUID());
            f.putUUID("Pig", pig.getUUID());
            // X/Y/Z, Health and the incremented Cycle are written later by the server handler
            // before it saves.
            f.putInt("Cycle", 0);
            p.getPersistentData().put(TAG, f);
            body.getPlot().updateBoundingBox();
            body.updateBoundingBox();
            body.forceUpdateGlobalBounds();
        } else {
            // Rejoin path: the player must already sit in a boat with the recorded UUID.
            check(p.getRootVehicle() instanceof Boat, "Vanilla did not restore the mounted boat");
            boat = (Boat) p.getRootVehicle();
            check(boat.getUUID().equals(f.getUUID("Boat")), "Boat replaced/duplicated on login");
            // Compared in body space, so the 0.15-block tolerance does not depend on where the
            // scene sits in the world.
            Vector3d point = h.frame().sceneToBody(
                    new Vector3d(boat.getX(), boat.getY(), boat.getZ()));
            Vector3d expected = new Vector3d(f.getDouble("X"), f.getDouble("Y"), f.getDouble("Z"));
            check(point.distance(expected) < 0.15,
                    "Boat restored at wrong permanent location: " + point.distance(expected));
            // Requires held to have sampled a waiting boat before this runs, which is at least 40
            // client ticks after the world is local.
            check(heldSamples > 0, "No real pre-terrain hold was exercised");
            check(p.getHealth() == f.getFloat("Health"), "Passenger took damage while logging in");
            // The first session saves Cycle 1, so the next login checks the pig. Cycle 1 then
            // swaps in the chest boat, so the login after that sees Cycle 2 and checks the chest.
            if (f.getInt("Cycle") == 1) check(boat.getPassengers().stream()
                    .anyMatch(e -> e.getUUID().equals(f.getUUID("Pig"))),
                    "Second passenger lost across restart");
            if (f.getInt("Cycle") == 2) {
                check(boat instanceof ChestBoat, "Chest boat changed type");
                check(((ChestBoat) boat).getItem(0).is(Items.DIAMOND)
                                && ((ChestBoat) boat).getItem(0).getCount() == 32,
                        "Chest inventory lost/duplicated");
            }
            StellarAscent.LOGGER.info(
                    "BOAT REJOIN HOLD PASSED: cycle={} held={} health={} canonicalError={}",
                    f.getInt("Cycle"), heldSamples, p.getHealth(), point.distance(expected));
        }
    }

    /**
     * Active once prepare has set player and until pass or failure. Every tick it requires a live,
     * mounted player on the outer, non-end patch.
     */
    @SubscribeEvent
    public static void server(ServerTickEvent.Post event) {
        if (!Boolean.getBoolean("stellarascent.hugeClientBoatRejoin") || player == null
                || failure != null || passed) return;
        try {
            ticks++;
            HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(player);
            check(h != null, "Lost active terrain");
            check(player.isAlive() && player.getRootVehicle() == boat,
                    "Mounted player fell/dismounted/died");
            check(!h.frame().patch().inverted() && !h.frame().patch().end(),
                    "Boat crossed to an interior layer");
            CompoundTag f = player.getPersistentData().getCompound(TAG);
            // Later checks wait until 160 ticks of riding have been confirmed.
            if (ticks < 160) return;
            check(clientSamples > 80, "Client did not retain mounted vehicle");
            check(!boat.isNoGravity(), "Temporary login hold became permanent boat no-gravity");
            check(!NativeBoatTerrain.awaiting(boat), "Client never acknowledged restored boat frame");
            check(BoatWaterFrame.find(boat) != null
                            && ((BoatWaterAccess) boat).stellarAscent$status()
                                    == Boat.Status.IN_WATER,
                    "Boat did not float in real saved water");
            // On Cycle 1 everyone dismounts and the boat is replaced at the same spot by a chest
            // boat with 32 diamonds in slot 0. Only the player remounts, and only the new boat
            // UUID is recorded.
            if (f.getInt("Cycle") == 1) {
                Vec3 at = boat.position();
                player.stopRiding();
                for (Entity e : List.copyOf(boat.getPassengers())) e.stopRiding();
                boat.discard();
                boat = new ChestBoat(EntityType.CHEST_BOAT, player.serverLevel());
                boat.setPos(at);
                ((ChestBoat) boat).setItem(0, new ItemStack(Items.DIAMOND, 32));
                player.serverLevel().addFreshEntity(boat);
                check(player.startRiding(boat, true), "Cannot mount chest boat");
                f.putUUID("Boat", boat.getUUID());
            }
            // capture must leave a StellarBoatPassenger entry in the player's persistent data.
            NativeBoatLogin.capture(player);
            check(player.getPersistentData().contains("StellarBoatPassenger"),
                    "Missing permanent boat address");
            Vector3d point = h.frame().sceneToBody(
                    new Vector3d(boat.getX(), boat.getY(), boat.getZ()));
            f.putDouble("X", point.x);
            f.putDouble("Y", point.y);
            f.putDouble("Z", point.z);
            f.putFloat("Health", player.getHealth());
            // Incremented before the save: Cycle 0 becomes 1, so the saved state tells the next
            // login which checks to run.
            f.putInt("Cycle", f.getInt("Cycle") + 1);
            // Vanilla's arguments here are suppressLog false, flush true, forced true.
            player.server.saveEverything(false, true, true);
            StellarAscent.LOGGER.info(
                    "BOAT REJOIN PASSED: cycle={} vehicle={} mounted={} held={} health={} chest={}",
                    f.getInt("Cycle"), boat.getUUID(), player.getRootVehicle() == boat,
                    heldSamples, player.getHealth(), boat instanceof ChestBoat);
            // Once this is set, tick returns true and the server handler stops.
            passed = true;
        } catch (Throwable t) { failure = t; }
    }

    /**
     * Throws IllegalStateException; every caller catches it into failure.
     */
    private static void check(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    private BoatRejoinValidation() {}
}
