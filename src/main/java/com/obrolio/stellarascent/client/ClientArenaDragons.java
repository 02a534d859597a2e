/*
 * Filters ender dragons down to those of the arena the client is showing: the local view must be
 * active, its patch must be an End patch, and the dragon's arena tag must match the frame's planet
 * and face. inView adds a 4096-block limit from the camera.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.world.huge.ArenaDragonIdentity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

/** Decides which ender dragons belong to the client's current arena view. */
public final class ClientArenaDragons {
    public static final double VIEW_DISTANCE = 4096.0;

    public static boolean belongsToView(Entity entity) {
        if (!(entity instanceof EnderDragon) || !ClientHugeWorld.local()) return false;
        HugeFramePacket frame = ClientHugeWorld.active();
        // The arena key has the form planet:face. The cast relies on every EnderDragon
        // implementing ArenaDragonIdentity, and throws ClassCastException otherwise.
        return frame != null && frame.patch().end()
                && (frame.planet() + ":" + frame.patch().face()).equals(((ArenaDragonIdentity)entity).stellarAscent$arena());
    }

    public static boolean inView(Entity entity, double cameraX, double cameraY, double cameraZ) {
        // Comparing squared distances avoids a square root; the limit is 4096 squared, which is
        // 16,777,216.
        return belongsToView(entity) && entity.distanceToSqr(cameraX, cameraY, cameraZ) <= VIEW_DISTANCE * VIEW_DISTANCE;
    }

    private ClientArenaDragons() {}
}
