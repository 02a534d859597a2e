/*
 * Sends hand-push requests to the server and applies the impulse the server sends back. click runs
 * only when a player exists, no screen is open, and the player is in passive space contact or a
 * spacewalk. It tries a ship ray trace first and otherwise falls back to the vanilla block hit
 * result, which it may first replace with the hull block the eye sits inside. impulse may first
 * move the player to an escape point converted through HandPush.world. It then hands the push to
 * the spacewalk or orbital-fall handler, or adds it to velocity.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.HandPushPacket;
import com.obrolio.stellarascent.physics.HandPush;
import com.obrolio.stellarascent.physics.PassiveSpaceContact;
import com.obrolio.stellarascent.world.huge.NativeSceneIsolation;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client side of hand pushing: picks a target on click and applies the impulse sent back. */
public final class HandPushClient {
    public static void click() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // Diagnostic logging happens only when this system property is set.
        if (Boolean.getBoolean("stellarascent.hugeClientLibrarySpace"))
            StellarAscent.LOGGER.info("HAND CLICK: active={} hit={} pos={}",
                p != null && PassiveSpaceContact.active(p), mc.hitResult, p == null ? null : p.position());
        if (p == null || mc.screen != null || !(PassiveSpaceContact.active(p) || ClientSpacewalk.active(p))) return;
        // If the eye sits inside a hull block's collision shape, target that block of the
        // first such hull instead of the vanilla hit result.
        ClientSubLevelContainer c = SubLevelContainer.getContainer(mc.level);
        if (c != null) for (ClientSubLevel body : c.getAllSubLevels()) {
            if (body.isRemoved() || !NativeSceneIsolation.allows(p, body)) continue;
            // The eye position is converted into the hull's plot coordinates, so
            // BlockPos.containing gives the hull block the eye lies in.
            Vec3 local = HandPush.local(body, p.getEyePosition());
            BlockPos at = BlockPos.containing(local);
            // Hulls whose plot bounding box does not hold the eye are skipped before any block
            // state lookup.
            if (!body.getPlot().getBoundingBox().toAABB().contains(local)) continue;
            // point is the eye's offset inside its block; for example, local (10.3, 40.7, 8.5)
            // gives (0.3, 0.7, 0.5), which matches the block-relative collision boxes.
            Vec3 point = local.subtract(Vec3.atLowerCornerOf(at));
            if (mc.level.getBlockState(at).getCollisionShape(mc.level, at).toAabbs()
                    .stream().noneMatch(box -> box.contains(point))) continue;
            // No face was really hit, so UP is a fixed choice, and only the first matching hull is
            // used.
            mc.hitResult = new BlockHitResult(local, Direction.UP, at, true);
            break;
        }
        var camera = mc.gameRenderer.getMainCamera();
        // The ray comes from the camera mixin accessor; when it has none, the camera position and
        // look direction form one.
        PlanetPickRay ray = ((PlanetCameraRayAccess) camera).stellarAscent$pickRay();
        if (ray == null) ray = new PlanetPickRay(camera.getPosition(), p.getLookAngle());
        ShipClientRay.Hit target = ShipClientRay.trace(p, ray, p.blockInteractionRange());
        // A ship ray hit takes priority and returns early, so the hit result set above only
        // matters in the fallback below.
        if (target != null) {
            PacketDistributor.sendToServer(new HandPushPacket(target.result().getBlockPos(),
                target.result().getDirection()));
            return;
        }
        if (Boolean.getBoolean("stellarascent.hugeClientLibrarySpace"))
            StellarAscent.LOGGER.info("HAND TARGET: type={} block={}", mc.hitResult == null ? null : mc.hitResult.getType(),
                mc.hitResult instanceof BlockHitResult h ? h.getBlockPos() : null);
        // Only a block hit is sent; a miss or an entity hit sends nothing.
        if (mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK)
            PacketDistributor.sendToServer(new HandPushPacket(hit.getBlockPos(), hit.getDirection()));
    }

    /** Moves the player to the escape point, if one is given, and applies the push impulse. */
    public static void impulse(Vec3 impulse, java.util.UUID ship, Vec3 escape) {
        Minecraft mc = Minecraft.getInstance();
        // The escape move needs an escape point, a player and a level, and the ship id must
        // resolve to a loaded hull or equal the fixed UUID checked below.
        if (escape != null && mc.player != null && mc.level != null) {
            ClientSubLevelContainer container = SubLevelContainer.getContainer(mc.level);
            SubLevel body = container == null || ship == null ? null : container.getSubLevel(ship);
            if (body != null || new java.util.UUID(0L, 0L).equals(ship)) {
                Vec3 at = HandPush.world(body, escape);
                mc.player.setPos(at);
                // Old and previous coordinates are set to the new spot too, so rendering does not
                // interpolate the player from the old position.
                mc.player.xo = mc.player.xOld = at.x;
                mc.player.yo = mc.player.yOld = at.y;
                mc.player.zo = mc.player.zOld = at.z;
            }
        }
        LocalPlayer p = Minecraft.getInstance().player;
        // Even when the push is dropped here, the escape move above has already been applied.
        if (p == null || !(PassiveSpaceContact.active(p) || ClientSpacewalk.active(p))) return;
        // In the plain velocity case, a twentieth of the impulse is added; for example, (20, 0, 0)
        // adds (1, 0, 0).
        FreeFlightCamera.handPush();
        // Spacewalk and orbital fall take the push through their own handlers;
        // otherwise it is added to the current velocity.
        if (ClientSpacewalk.active(p)) ClientSpacewalk.handPush(impulse);
        else if (OrbitalFall.active(p)) OrbitalFall.handPush(p, impulse);
        else p.setDeltaMovement(p.getDeltaMovement().add(impulse.scale(0.05)));
        if (Boolean.getBoolean("stellarascent.hugeClientLibrarySpace"))
            LibraryClientValidation.handPushReceived();
    }

    private HandPushClient() {}
}
