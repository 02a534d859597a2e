/*
 * Tests walking on an open, spinning deck: the ship is lifted 250000 up into vacuum and held still
 * until tick 40. The player is then unseated onto the deck in survival mode, and from tick 44 to
 * 219 the ship moves at 20000 up while it spins. The client presses forward at server ticks 150 to
 * 157 and jump at 220 to 225. At tick 260 the player must be off the deck in a spacewalk that kept
 * at least 10000 of the ship's speed; passed is then set.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.client.ClientSpacewalk;
import com.obrolio.stellarascent.physics.SpacewalkMomentum;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class HugeDeckValidation {
    public static volatile int ticks;
    /**
     * Client ticks spent in cabin mode from server tick 41 on; at least 130 are needed at tick
     * 260.
     */
    public static volatile int clientTicks;
    public static volatile boolean passed;
    private static Vec3 feet;
    private static float health;
    public static void tick(ServerPlayer p, ServerSubLevel ship, Object engine, BlockPos seat) throws Exception {
        ticks++;
        var handle = RigidBodyHandle.of(ship);
        if (ticks == 1) {
            engine.getClass().getMethod("setDigitalInput", float.class).invoke(engine, 0f);
            // A 7x7 iron floor one below the seat, seat column included.
            for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++)
                p.serverLevel().setBlock(seat.offset(x, -1, z), Blocks.IRON_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS, 0);
            var position = new Vector3d(ship.logicalPose().position()).add(0, 250_000, 0);
            handle.teleport(position, ship.logicalPose().orientation());
            ship.logicalPose().position().set(position);
            ship.updateLastPose();
            ship.updateBoundingBox();
        }
        if (ticks < 40) {
            // Before tick 40 all motion is cancelled each tick; ticks 40 to 43 leave the body
            // untouched.
            handle.addLinearAndAngularVelocity(handle.getLinearVelocity(new Vector3d()).negate(), handle.getAngularVelocity(new Vector3d()).negate());
            return;
        }
        if (ticks == 40) {
            if (HugeShipPhysics.pressure(p.level(), p.position()) > 1.0e-6)
                throw new IllegalStateException("Deck fixture is not in vacuum");
            p.setGameMode(GameType.SURVIVAL);
            p.stopRiding();
            // Health is recorded so the rotating phase can fail on any damage.
            health = p.getHealth();
            if (!HugeSpacewalk.deck(p)) throw new IllegalStateException("Open deck was not recognized on dismount");
            feet = HugeSpacewalk.cabinFeet(p);
            // Feet are recorded before HugeSpacewalk.end; from tick 44 the player must still count
            // as on deck.
            HugeSpacewalk.end(p);
            p.setDeltaMovement(Vec3.ZERO);
        }
        if (ticks >= 44 && ticks < 220) {
            // Linear velocity is set to (0, 20000, 0) and angular velocity to (0.08, 0.8, 0.05) by
            // adding their differences.
            handle.addLinearAndAngularVelocity(new Vector3d(0, 20_000, 0).sub(handle.getLinearVelocity(new Vector3d())),
                    new Vector3d(0.08, 0.8, 0.05).sub(handle.getAngularVelocity(new Vector3d())));
            if (!HugeSpacewalk.deck(p) || p.getHealth() < health)
                throw new IllegalStateException("Rotating deck lost player at " + ticks);
            // Feet must stay within 0.05 of their recorded plot position until tick 150, when the
            // client starts walking.
            if (ticks < 150 && HugeSpacewalk.cabinFeet(p).distanceTo(feet) > 0.05)
                throw new IllegalStateException("Idle deck feet slid in plot frame");
        }
        // Checked only at tick 260; after that the method has nothing left to do.
        if (ticks == 260) {
            if (clientTicks < 130 || HugeSpacewalk.deck(p) || !HugeSpacewalk.active(p))
                throw new IllegalStateException("Deck jump did not release to inertial spacewalk: client=" + clientTicks
                        + " deck=" + HugeSpacewalk.deck(p));
            if (!SpacewalkMomentum.finite(HugeSpacewalk.velocity(p)) || HugeSpacewalk.velocity(p).length() < 10_000)
                throw new IllegalStateException("Deck jump lost ship momentum");
            passed = true;
            StellarAscent.LOGGER.info("DECK FIXTURE PASSED: rotating/translated open deck retained contact, walking and jump release inherited momentum; clientTicks={}", clientTicks);
        }
    }

    public static void client(Minecraft mc) {
        if (mc.player == null || ticks < 41) return;
        if (ClientSpacewalk.cabin(mc.player)) clientTicks++;
        // Both windows use the server's tick counter, so they match the phases of tick().
        mc.options.keyUp.setDown(ticks >= 150 && ticks < 158);
        mc.options.keyJump.setDown(ticks >= 220 && ticks < 226);
    }

    private HugeDeckValidation() {
    }
}
