/*
 * Reconciles a finished /teleport with the huge-world physics when the moved entity is in a server
 * level where the huge format is enabled. The teleport's context is the target entity or, without
 * one, the command's source. That context decides which ship and which habitat frame count.
 * Players are either boarded as ship passengers or arrived on a habitat. Corpse bodies are
 * detached from every tracker and re-attached to exactly one.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.physics.CabinEntityForces;
import com.obrolio.stellarascent.universe.UniverseTravel;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** Converts a completed server /teleport into every local body's live physical state. */
public final class CommandTeleports { private CommandTeleports() {}
    /**
     * The ship is dropped unless the moved position, mapped into ship-local coordinates, lies
     * inside its cabin, so landing beside a ship does not board it. A player's spacewalk and
     * passenger state are ended first, and a successful transit hand-off returns before fall
     * distance is cleared. A habitat arrival runs only when the frame differs from the player's
     * current one. Corpse bodies are detached from all four trackers with null before being
     * re-attached, and the impulse and hurt-marked flags make the changed motion be synchronised.
     */
    public static void completed(Entity moved, Entity target, CommandSourceStack source) { if(!(moved.level() instanceof ServerLevel level) || !HugeWorldFormat.enabled(level))return; Entity context=target!=null?target:source.getEntity(); ServerSubLevel ship=context instanceof ServerPlayer p?HugeShipPhysics.occupied(p):context==null?null:ShipCorpses.ship(context); if(ship!=null&&!ShipCabin.inside(ship,ship.logicalPose().transformPositionInverse(moved.position())))ship=null; HugeWorldRuntime.Habitat frame=context instanceof ServerPlayer p?HugeWorldRuntime.habitat(p):context==null?null:NativeCorpses.habitat(context); if(moved instanceof ServerPlayer p){HugeSpacewalk.end(p);ShipPassengers.cancel(p);p.connection.resetPosition();if(target!=null&&TransitCorpses.teleportTo(p,target))return;if(ship!=null&&!ship.isRemoved()){Vec3 local=ship.logicalPose().transformPositionInverse(p.position());HugeWorldRuntime.leave(p);ShipPassengers.begin(p,new ShipPassengerAnchor(ship.getUniqueId(),p.level().dimension().location().toString(),local,Vec3.ZERO,null,Direction.DOWN));}else if(frame!=null&&!frame.id().equals(HugeWorldRuntime.frameId(p))){Vector3d at=frame.frame().sceneToBody(new Vector3d(p.getX(),p.getY(),p.getZ()));HugeWorldRuntime.portalArrival(p,frame.planet(),at,null);}p.fallDistance=0;}else if(moved instanceof NativeCorpseBody){CabinEntityForces.teleported(moved);TransitCorpses.teleported(moved);NativeCorpses.teleported(moved,null);ShipCorpses.teleported(moved,null);((NativeCorpseBody)moved).stellarAscent$planetCorpse(false);if(ship!=null)ShipCorpses.teleported(moved,ship);else if(context instanceof ServerPlayer p&&UniverseTravel.transit(p))TransitCorpses.adopt(p,moved);else NativeCorpses.teleported(moved,frame);moved.hasImpulse=true;moved.hurtMarked=true;}}
}
