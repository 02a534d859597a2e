/*
 * Drives a scripted riding check from the client tick, returning true once every phase has passed
 * and throwing on the first failed expectation. Spawning, mounting and block edits run as tasks on
 * the integrated server thread, and any error there is stored in the volatile failure field and
 * rethrown on the next client tick. Phase 0 rides a flying mount through a held-key climb, a
 * sprint descent and a client/server position comparison. Phase 2 rides a ground mount forward and
 * makes it jump, and phase 3 holds Shift until the player is off.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.ModEntities;
import com.obrolio.stellarascent.world.huge.AlienTraits;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

final class RidingClientValidation {
    /**
     * Counts ticks within the current phase and is reset at each phase switch; in phases 0 and 2
     * it only advances while the player rides a procedural alien.
     */
    private static int tick;
    private static int phase;
    private static boolean requested;
    private static volatile Throwable failure;
    private static Vec3 start;
    private static Vec3 high;
    /**
     * Written by a server task and read on the client thread, hence volatile; null means the
     * server has not answered yet.
     */
    private static volatile Vec3 serverPosition;
    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Riding fixture", failure);
        if (!requested) {
            requested = true; var id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> { try {
                var p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                var spawned = ModEntities.PROCEDURAL_ALIEN.get().create(p.level()); long seed = 0L;
                // Tries seeds 0, 1, 2 and so on until the genome is a flying, non-aquatic,
                // rideable alien with scale in [0.5, 2); the loop has no upper bound.
                while (true) { spawned.generateGenome(seed); if (spawned.flying() && !spawned.aquatic() && spawned.getScale()>=.5 && spawned.getScale()<2.0f && spawned.behaviour().has(AlienTraits.Trait.RIDEABLE)) break; seed++; }
                spawned.moveTo(p.getX(),p.getY()+6,p.getZ(),0,0); spawned.setInvulnerable(true); spawned.getPersistentData().putBoolean("StellarCommandSpawn", true); p.serverLevel().addFreshEntity(spawned);
                // Clearing Shift and the main hand makes interact take the plain right-click path;
                // if the player is not then riding the new entity, the failure is stored for the
                // client to rethrow.
                p.setShiftKeyDown(false); p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY); spawned.interact(p, InteractionHand.MAIN_HAND); if (p.getVehicle()!=spawned) throw new IllegalStateException("Normal right-click failed to mount");
            } catch (Throwable e) { failure = e; } });
            // The mount is applied asynchronously on the server, so the checks start on later
            // ticks.
            return false;
        }
        if (phase == 3) {
            // Twenty ticks after Shift is pressed the player must no longer be a passenger;
            // releasing Shift and returning true ends the fixture.
            if (++tick > 20) { if (mc.player.isPassenger()) throw new IllegalStateException("Shift did not dismount"); mc.options.keyShift.setDown(false); StellarAscent.LOGGER.info("RIDING DISMOUNT PASSED: normal Shift exit"); return true; } return false;
        }
        if (!(mc.player.getVehicle() instanceof ProceduralAlienEntity a)) {
            // Before the first mounted tick the counter is zero, so waiting is allowed; in phase 2
            // the server dismounts and remounts, so a gap is expected there.
            if (tick > 0 && phase != 2) throw new IllegalStateException("Unexpected dismount"); return false;
        }
        // Yaw 0 faces +z, so forward travel shows as a growing z coordinate, which the tick-80
        // check relies on.
        mc.player.setYRot(0); mc.player.setXRot(0); tick++;
        if (phase == 2) {
            // Ticks spent still on the old flying mount advance the counter but trigger none of
            // these steps.
            if (!a.flying()) {
                if (tick == 30) { start = a.position(); mc.options.keyUp.setDown(true); }
                // After 60 ticks of forward input the mount must have moved at least 3 blocks
                // horizontally, otherwise it was pulled back to its start.
                if (tick == 90) { mc.options.keyUp.setDown(false); if (a.position().subtract(start).horizontalDistance() < 3) throw new IllegalStateException("Ground mount rubber-banded: " + start + " -> " + a.position()); mc.options.keyJump.setDown(true); high = a.position(); }
                if (tick == 95) mc.options.keyJump.setDown(false);
                // The jump must lift the mount at least 0.25 blocks over the tick-90 height; for
                // example 64.0 to 64.4 passes.
                if (tick == 100) { if (a.getY() - high.y < .25) throw new IllegalStateException("Ground mount did not jump"); StellarAscent.LOGGER.info("GROUND RIDING PASSED: native WASD travel={} and jump={}", a.position().subtract(start), a.getY()-high.y); mc.options.keyShift.setDown(true); phase = 3; tick = 0; }
            }
            return false;
        }
        if (tick == 20) { start = a.position(); mc.options.keyUp.setDown(true); mc.options.keyJump.setDown(true); }
        // After 60 ticks of forward plus jump the flying mount must be at least 2 blocks higher
        // and 2 blocks further along z; sprint is then held as the descend key.
        if (tick == 80) { high = a.position(); mc.options.keyUp.setDown(false); mc.options.keyJump.setDown(false); mc.options.keySprint.setDown(true); if (high.y-start.y < 2 || high.z-start.z < 2) throw new IllegalStateException("Flying ride did not ascend/move: " + start + " -> " + high); StellarAscent.LOGGER.info("RIDING ASCENT: from={} to={}", start, high); }
        // Sixty ticks of sprint must drop the mount 2 or more blocks below the tick-80 height,
        // after which the server's vehicle position is requested.
        if (tick == 140) { mc.options.keySprint.setDown(false); if (high.y-a.getY() < 2) throw new IllegalStateException("Ctrl did not descend"); var id = mc.player.getUUID(); mc.getSingleplayerServer().execute(() -> serverPosition = mc.getSingleplayerServer().getPlayerList().getPlayer(id).getVehicle().position()); }
        // Client and server positions may differ by at most 2 blocks; the phase then switches to 2
        // and the server swaps in a ground mount.
        if (tick > 145 && serverPosition != null) { if (a.position().distanceTo(serverPosition) > 2) throw new IllegalStateException("Mount desynchronised: client="+a.position()+" server="+serverPosition); StellarAscent.LOGGER.info("RIDING INPUT PASSED: normal mount, held WASD+Space ascent, Ctrl descent, server vehicle position={}, client={}", serverPosition, a.position()); phase = 2; tick = 0; serverPosition=null; var id=mc.player.getUUID(); mc.getSingleplayerServer().execute(() -> { try {
            var p=mc.getSingleplayerServer().getPlayerList().getPlayer(id); Entity old=p.getVehicle(); p.stopRiding(); if(old!=null)old.discard(); var h=HugeWorldRuntime.habitat(p); if(h==null)throw new IllegalStateException("No ground habitat"); var base=h.source(p.position()).below(6);
            // Builds a strip 9 wide and 33 long (x from -4 to 4, z from -4 to 28): stone at y 0
            // and five air layers above, only where the habitat position is loaded; flag 2 sends
            // each change to clients.
            for(int z=-4;z<=28;z++)for(int x=-4;x<=4;x++)for(int y=0;y<6;y++){var at=base.offset(x,y,z); if(h.loaded(at))p.serverLevel().setBlock(h.plot(at), (y==0?Blocks.STONE:Blocks.AIR).defaultBlockState(),2);} 
            // The ground mount must be non-flying, non-aquatic and rideable with scale in [0.5,
            // 1.2); it is placed 0.05 above the stone floor, and player flight is switched off
            // before mounting.
            var ground=ModEntities.PROCEDURAL_ALIEN.get().create(p.level()); long g=0; while(true){ground.generateGenome(g); if(!ground.flying()&&!ground.aquatic()&&ground.getScale()>=.5&&ground.getScale()<1.2&&ground.behaviour().has(AlienTraits.Trait.RIDEABLE))break; g++;} var point=h.frame().bodyToScene(h.bodyPoint(base.above())); ground.moveTo(point.x,point.y+.05,point.z,0,0); ground.setInvulnerable(true); ground.getPersistentData().putBoolean("StellarCommandSpawn",true); p.serverLevel().addFreshEntity(ground); p.setShiftKeyDown(false); p.getAbilities().flying=false; p.onUpdateAbilities(); ground.interact(p,InteractionHand.MAIN_HAND);
        }catch(Throwable e){failure=e;}}); return false; }
        return false;
    }
}
