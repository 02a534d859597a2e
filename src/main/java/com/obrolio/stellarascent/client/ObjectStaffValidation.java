/*
 * Tests the creative staff end to end. verify runs on the server for a player: it moves black hole
 * 0 and a natural asteroid through ObjectStaffPacket.apply and checks position, mass, radius and
 * identity after each move. After all checks pass it stores the asteroid's seed. client is then
 * polled on the client side until that relocated rock appears in the impact snapshots, and it
 * checks that the staff ray selects the rock and then the black hole.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.GalacticPacket;
import com.obrolio.stellarascent.network.ImpactPacket;
import com.obrolio.stellarascent.network.ObjectStaffPacket;
import com.obrolio.stellarascent.universe.AsteroidCatalog;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.GalacticState;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

final class ObjectStaffValidation {
    /**
     * expectedSeed is written by verify and read by client, possibly on another thread, hence
     * volatile; waits counts client calls.
     */
    private static volatile long expectedSeed; private static int waits;

    /**
     * Polled until it returns true: it returns false while the moved rock has not reached the
     * client, and throws after 400 calls.
     */
    static boolean client(net.minecraft.client.Minecraft mc) {
        if (++waits > 400) throw new IllegalStateException("Moved asteroid did not reach client staff targeting");
        ImpactPacket.Shard rock = ClientImpacts.shards().stream()
                .filter(shard -> shard.terrainSeed() == expectedSeed).findFirst().orElse(null);
        if (rock == null) return false;
        net.minecraft.world.phys.Vec3 eye = ClientUniverse.renderObserver(
                mc.gameRenderer.getMainCamera().getPosition(), 1);
        net.minecraft.world.phys.Vec3 target = ClientImpacts.position(rock);
        // Aiming straight at the rock's centre guarantees a hit, so the seed check proves the rock
        // was the nearest thing on the ray.
        net.minecraft.world.phys.Vec3 direction = target.subtract(eye).normalize();
        require(ObjectStaffClient.select(eye, direction, Double.POSITIVE_INFINITY)
                && ObjectStaffClient.selectedSeed() == expectedSeed,
                "client staff ray failed to select moved asteroid");
        // Each selection is released so the next one starts idle and the server receives a
        // release.
        ObjectStaffClient.release();

        GalacticPacket.Hole hole = ClientGalactic.holes().stream()
                .filter(candidate -> candidate.id() == 0).findFirst().orElseThrow();
        direction = ClientGalactic.position(hole).subtract(eye).normalize();
        require(ObjectStaffClient.select(eye, direction, Double.POSITIVE_INFINITY),
                "client staff ray failed to select black hole");
        ObjectStaffClient.release();
        StellarAscent.LOGGER.info(
                "OBJECT STAFF CLIENT PASSED: real relocated snapshots selectable through astronomical staff ray");
        return true;
    }

    static void verify(ServerPlayer p) {
        // The held item is swapped for the creative staff during the test and put back at the end.
        ItemStack previous = p.getMainHandItem();
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(
                BuiltInRegistries.ITEM.get(ResourceLocation.parse("simulated:creative_physics_staff"))));
        var data = UniverseSavedData.get(p.serverLevel());
        int system = UniverseTravel.system(p);
        long tick = p.serverLevel().getGameTime();
        double age = data.age(tick), time = data.seconds() + age;
        GalacticState.Hole hole = data.galactic().hole(0, time);
        OrbitalGravity.State origin = data.location(system);
        // Packet targets are relative to the system origin; the small offset makes the move a real
        // change of position.
        Vec3 selected = hole.position().subtract(CollisionPhysics.position(origin)).add(.01, .02, .03);
        require(ObjectStaffPacket.apply(p, new ObjectStaffPacket(1, system, true, 0, 0, selected)),
                "creative staff refused black hole");
        GalacticState.Hole moved = data.galactic().hole(0, time);
        // The hole must end at the requested offset plus the origin, within 1e-6, with its mass
        // unchanged.
        require(moved.position().distanceTo(selected.add(CollisionPhysics.position(origin))) < 1e-6
                && moved.mass() == hole.mass(), "black-hole edit did not preserve mass/position");
        ObjectStaffPacket.apply(p, new ObjectStaffPacket(0, system, true, 0, 0, Vec3.ZERO));

        // Negative ids are natural asteroids; the first one found is used.
        var rock = AsteroidCatalog.targets(data, system).stream()
                .filter(candidate -> candidate.id() < 0).findFirst().orElseThrow();
        Vec3 first = rock.position(age).add(.001, .002, .003);
        require(ObjectStaffPacket.apply(p, new ObjectStaffPacket(1, system, false, rock.id(), rock.seed(), first)),
                "creative staff refused natural asteroid");
        AsteroidCatalog.Target promoted = AsteroidCatalog.find(data, system, rock.id(), rock.seed());
        // Moving a natural rock must promote it to a positive id that find still resolves from the
        // original id and seed, with position, radius (relative 1e-12) and mass kept.
        require(promoted != null && promoted.id() > 0
                && promoted.position(age).distanceTo(first) < 1e-9
                && Math.abs(promoted.radius() - rock.radius()) < rock.radius() * 1e-12
                && promoted.state().mass() == rock.state().mass(),
                "asteroid identity/material/mass/position lost on promotion");
        // The second drag uses the original id, which checks that the promoted rock stays
        // reachable under its old identity.
        Vec3 second = first.add(.002, 0, 0);
        require(ObjectStaffPacket.apply(p, new ObjectStaffPacket(1, system, false, rock.id(), rock.seed(), second)),
                "continued drag lost promoted rock");
        promoted = AsteroidCatalog.find(data, system, rock.id(), rock.seed());
        require(promoted.position(age).distanceTo(second) < 1e-9, "continued drag did not reach requested position");
        ObjectStaffPacket.apply(p, new ObjectStaffPacket(0, system, false, rock.id(), rock.seed(), Vec3.ZERO));
        p.setItemInHand(InteractionHand.MAIN_HAND, previous);
        // Set only after every server check has passed, so client looks for this seed only once
        // the moves are confirmed.
        expectedSeed = rock.seed();
        StellarAscent.LOGGER.info(
                "OBJECT STAFF PASSED: black-hole relocation, natural asteroid promotion, repeated drag via original identity, mass/material retained and release");
    }

    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException(why);
    }
}
