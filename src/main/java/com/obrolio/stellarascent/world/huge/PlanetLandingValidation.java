/*
 * Runs a self-check that landing speed decides fall damage for a survival player in a huge-world
 * habitat, throwing IllegalStateException if there is no habitat or a result is wrong. It saves
 * the player's game mode, health and position, then lifts the player 40 blocks. For each of three
 * speeds it feeds PlanetLanding.tick a series of body-space positions falling along the local up
 * axis, ends with a grounded tick, and checks health. At the end it restores the saved state.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.LandingImpact;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class PlanetLandingValidation {
    public static void run(ServerPlayer source) {
        HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(source);
        if (habitat == null) throw new IllegalStateException("Missing landing fixture habitat");
        ServerPlayer player = source;
        GameType previousMode = player.gameMode.getGameModeForPlayer();
        float previousHealth = player.getHealth();
        Vec3 original = player.position();
        player.setGameMode(GameType.SURVIVAL);
        player.setHealth(20.0F);
        // The lift and base tick come before the frame is read, so base below is taken from the
        // raised position, because source and player are the same object.
        player.setPos(original.add(0.0, 40.0, 0.0));
        player.baseTick();
        HugeSurfaceFrame frame = habitat.frame();
        Vector3d base = frame.sceneToBody(new Vector3d(source.getX(), source.getY(), source.getZ()));
        // Local +Y of the patch face expressed in body space; every sample below is base plus a
        // height times this vector.
        Vector3d up = frame.patch().face().toBody(0.0, 1.0, 0.0);
        // 0.20 and 2.00 must leave health at 20; 0.80 must lower it.
        for (double speed : new double[] {0.20D, 0.80D, 2.00D}) {
            PlanetLanding.reset(player);
            player.setHealth(20.0F);
            // Cleared each round so that a hit in an earlier round cannot block damage in this
            // one.
            player.invulnerableTime = 0;
            player.setOnGround(false);
            player.tickCount++;
            PlanetLanding.tick(player, habitat.planet(), frame, new Vector3d(base).fma(12.0D, up));
            player.tickCount++;
            // The second sample is 11.80 for 0.20, 11.20 for 0.80 and 11.0 for 2.00, so the 2.00
            // case moves only one block here.
            PlanetLanding.tick(player, habitat.planet(), frame, new Vector3d(base).fma(12.0D - (speed == 2.0D ? 1.0D : speed), up));
            // For 0.20 and 0.80, steps 2 to 12 keep falling by speed per tick; at step 12 the
            // height is 9.6 and 2.4.
            if (speed != 2.0D) for (int step = 2; step <= 12; step++) {
                player.tickCount++;
                PlanetLanding.tick(player, habitat.planet(), frame, new Vector3d(base).fma(12.0D - speed * step, up));
            }
            player.setOnGround(true);
            player.tickCount++;
            // The grounded sample is 12 - 12.5*speed, which gives 9.5 and 2.0; the 2.00 case lands
            // at 10.0, so its last move is also 1.0.
            PlanetLanding.tick(player, habitat.planet(), frame, new Vector3d(base).fma(speed == 2.0D ? 10.0D : 12.0D - speed * 12.5D, up));
            if (((speed == 0.20D || speed == 2.00D) && player.getHealth() != 20.0F) || (speed == 0.80D && player.getHealth() >= 20.0F)) {
                // Building the message calls causeFallDamage directly, which can change health,
                // and then reads health again as "after".
                throw new IllegalStateException("Impact speed did not control actual player damage: " + speed + " / " + player.getHealth() + " fly=" + player.mayFly() + " water=" + player.isInWaterOrBubble() + " climb=" + player.onClimbable() + " immunity=" + player.isInvulnerableTo(player.damageSources().fall()) + " distance=" + LandingImpact.distance(speed) + " direct=" + player.causeFallDamage(8.0F, 1.0F, player.damageSources().fall()) + " after=" + player.getHealth());
            }
        }
        PlanetLanding.reset(player);
        player.setHealth(previousHealth);
        player.setGameMode(previousMode);
        player.setPos(original);
        player.baseTick();
        StellarAscent.LOGGER.info("LANDING DAMAGE PASSED: slow landing safe, fast landing damages survival player");
    }

    private PlanetLandingValidation() {
    }
}
