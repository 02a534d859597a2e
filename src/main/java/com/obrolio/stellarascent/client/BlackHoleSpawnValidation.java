/*
 * Runs a self-checking test on the single-player integrated server: it moves the player into
 * black-hole space, pastes a large contraption blueprint through the library upload path, and
 * checks that the pasted ship stays still. Each client call to tick hands work to the server
 * thread through execute, and results come back through the static fields, with failure and done
 * as the volatile hand-off. The steps run in a fixed order: setup and approach, a wait, the lift
 * and upload, finding the ship, then 200 ticks of watching it. Particles made near the player are
 * checked on every tick for non-finite motion.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.mixin.CabinParticleAccess;
import com.obrolio.stellarascent.network.LibraryActionPacket;
import com.obrolio.stellarascent.physics.CelestialProtection;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.library.ContraptionBlueprint;
import com.obrolio.stellarascent.world.library.ContraptionLibraryServer;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

import org.joml.Vector3d;

final class BlackHoleSpawnValidation {
    private static boolean started;
    /**
     * Set by the server-thread tasks and read at the top of each client tick, so an exception
     * thrown on the server comes back out on the client thread.
     */
    private static volatile Throwable failure;
    private static volatile boolean done;
    /**
     * pasteTick stays at -1 until the pasted ship is first found, approachTick is the server game
     * time when the approach started, and requested turns true once the blueprint upload has been
     * sent.
     */
    private static long pasteTick = -1, approachTick; private static boolean requested;
    private static UUID shipId;
    private static Vector3d shipStart;
    private static boolean emitted;
    private static final List<Particle> particles = new ArrayList<>();

    /**
     * Returns true only after the server task has set done; it returns false while the test is
     * still running and throws once any server step has failed.
     */
    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Black hole spawn", failure);
        if (done) return true;
        if (mc.player == null || !ClientUniverse.active()) return false;
        mc.options.pauseOnLostFocus = false; mc.options.hideGui = false;
        // Setup waits until the client reports a local huge world; after that the check no longer
        // applies, because started is already true.
        if (!started && !ClientHugeWorld.local()) return false;
        if (!started) {
            started = true; UUID id = mc.player.getUUID();
            // This runs later on the server thread, so this tick returns false and later ticks
            // wait on approachTick and requested.
            mc.getSingleplayerServer().execute(() -> {
                try {
                    ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                    p.setGameMode(GameType.CREATIVE);
                    SpaceData settings = SpaceData.load(p); settings.spaceFlyEnabled = false; settings.save(p);
                    p.getAbilities().flying = false; p.onUpdateAbilities();
                    UUID frame = HugeWorldRuntime.frameId(p);
                    for (ServerSubLevel s : SubLevelContainer.getContainer(p.serverLevel()).getAllSubLevels()) {
                        var t = s.getUserDataTag();
                        // Only unprotected sublevels that already carry the window tag are moved
                        // to the player's current frame; a null frame leaves every tag as it was.
                        if (!CelestialProtection.protectedBody(s) && t != null && t.hasUUID("StellarHugeShipWindow") && frame != null)
                            t.putUUID("StellarHugeShipWindow", frame);
                    }
                    UniverseTravel.approachBlackHole(p, 0); approachTick = p.level().getGameTime();
                } catch (Throwable t) { failure = t; }
            });
            return false;
        }
        // Once the upload has been requested, eight block particles are spawned a single time,
        // spaced 0.1 blocks apart along x above the player's feet.
        if (ClientHugeWorld.local() && requested && !emitted) {
            emitted = true;
            for (int i = 0; i < 8; i++) {
                Particle p = mc.particleEngine.createParticle(new BlockParticleOption(ParticleTypes.BLOCK,
                                Blocks.POLISHED_DEEPSLATE.defaultBlockState()),
                        mc.player.getX() + .1 * i, mc.player.getY() + 1, mc.player.getZ(), 0, 0, 0);
                if (p != null) particles.add(p);
            }
        }
        for (Particle p : particles) {
            CabinParticleAccess a = (CabinParticleAccess) p;
            // The six values are summed so that a NaN or infinity in any one of them makes the
            // whole sum non-finite, and that one test then covers all of them.
            if (!Double.isFinite(a.stellarX() + a.stellarY() + a.stellarZ() + a.stellarDX() + a.stellarDY() + a.stellarDZ()))
                throw new IllegalStateException("Deep-space particle acquired invalid motion");
        }
        // The server check is queued every 10 player ticks instead of every tick, so a 200-tick
        // window means about 20 checks.
        if (mc.player.tickCount % 10 == 0) {
            UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                try {
                    ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                    ServerSubLevelContainer c = SubLevelContainer.getContainer(p.serverLevel());
                    if (!requested) {
                        // The upload waits at least 160 game ticks after the approach and until
                        // the player is in a construction frame; until then the task returns
                        // before looking for any ship.
                        if (p.level().getGameTime() - approachTick < 160 || !HugeWorldRuntime.constructionFrame(p)) return;
                        // The player is lifted 1024 blocks, and resetPosition syncs that move to
                        // the client before the library item is placed in the main hand.
                        requested = true; p.setPos(p.getX(), p.getY() + 1024, p.getZ());
                        p.connection.resetPosition();
                        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CONTRAPTION_LIBRARY.get()));
                        p.inventoryMenu.broadcastChanges();
                        CompoundTag t = ContraptionBlueprint.decode(Files.readAllBytes(Path.of("validation/large-contraption.nbt")));
                        t.putString("Name", "Black hole spawn"); byte[] b = ContraptionBlueprint.encode(t);
                        UUID blueprint = UUID.randomUUID();
                        // The encoded blueprint is sent in 30,000-byte slices, each carrying its
                        // offset and the total length. A 75,000-byte blueprint goes out as offsets
                        // 0, 30,000 and 60,000, with the last slice 15,000 bytes long.
                        for (int at = 0; at < b.length; at += 30_000)
                            ContraptionLibraryServer.receive(p, new LibraryActionPacket(1, blueprint,
                                    new UUID(0,0), "Black hole spawn", 0, b.length, at,
                                    Arrays.copyOfRange(b, at, Math.min(b.length, at + 30_000))));
                    }
                    // The ship is looked up by its pasted name until it has first been found, and
                    // by its stored id after that, so a later sublevel with the same name is not
                    // picked up.
                    SubLevel ship = shipId == null ? c.getAllSubLevels().stream()
                            .filter(s -> "Black hole spawn".equals(s.getName())).findFirst().orElse(null)
                            : c.getSubLevel(shipId);
                    // If the ship is still missing more than 500 game ticks after the approach,
                    // the paste counts as failed; before that the task simply tries again next
                    // time.
                    if (ship == null) { if (requested && p.level().getGameTime() - approachTick > 500) throw new IllegalStateException("Library paste did not complete"); return; }
                    // The first sighting fixes the time and position that both the 200-tick wait
                    // and the drift check are measured from.
                    if (pasteTick < 0) { pasteTick = p.level().getGameTime(); shipId = ship.getUniqueId(); shipStart = new Vector3d(ship.logicalPose().position()); }
                    if (p.level().getGameTime() - pasteTick < 200) return;
                    Vector3d v = RigidBodyHandle.of((ServerSubLevel) ship).getLinearVelocity(new Vector3d());
                    // The ship passes only if its speed is at most 1 and it has moved at most 2
                    // from its first-seen position after 200 ticks.
                    if (v.length() > 1 || ship.logicalPose().position().distance(shipStart) > 2)
                        throw new IllegalStateException("Spawn escaped shared freefall " + v);
                    StellarAscent.LOGGER.info("BLACK HOLE SPAWN PASSED: exact rocket blueprint pasted with Creative flight initially off; real native hull stable for 200 ticks");
                    done = true;
                } catch (Throwable t) { failure = t; }
            });
        }
        return false;
    }
}
