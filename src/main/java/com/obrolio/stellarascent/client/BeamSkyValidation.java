/*
 * Feeds the client beam sky one beam that stands 4,000 units away along the viewer's current cube
 * face, then turns the player to look at its upper part. The beam is built as an NBT row and
 * passed to StellarBeamSky.receive. Nothing happens if there is no surface frame.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.StellarBeamData;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

final class BeamSkyValidation {
    /**
     * A fixed id, so every call describes the same beam.
     */
    private static final UUID ID = UUID.fromString("2547bbc5-6b12-4f62-bdd4-f0259996a248");

    static void surface(Minecraft mc, boolean capture) {
        HugeSurfaceFrame frame = ClientHugeWorld.frame(1.0F);
        if (frame == null) return;
        Vector3d eye = frame.sceneToBody(ClientHugeWorld.vector(mc.gameRenderer.getMainCamera().getPosition()));
        CubeSurface surface = frame.patch().surface();
        // Converts the camera into a cube-surface point and moves it 4,000 units along u on the
        // same face, raising the height to at least 200.
        CubeSurface.Point p = surface.fromBody(eye);
        var point = surface.toBody(new CubeSurface.Point(p.face(), p.u() + 4_000.0, p.v(),
                Math.max(p.height(), 200.0)));
        // The face's local up direction in body coordinates serves as the beam axis.
        var axis = p.face().toBody(0.0, 1.0, 0.0);
        CompoundTag tag = new CompoundTag();
        tag.putInt("ViewerSector", ClientUniverse.system());
        ListTag rows = new ListTag();
        CompoundTag row = new CompoundTag();
        row.putUUID("Id", ID);
        row.putInt("Sector", ClientUniverse.system());
        row.putInt("AnchorPlanet", ClientUniverse.planet());
        StellarBeamData.put(row, "Anchor", new Vec3(point.x, point.y, point.z));
        StellarBeamData.put(row, "Axis", new Vec3(axis.x, axis.y, axis.z));
        // The start is 60 seconds before the current simulation time, and the stop is -1.
        row.putDouble("Start", ClientUniverse.simulationTime() - 60.0);
        row.putDouble("Stop", -1.0);
        row.putInt("Color", 0x50DDFF);
        rows.add(row);
        tag.put("Beams", rows);
        StellarBeamSky.receive(tag);

        // Aims at a point 1,700 units up the beam, converted to scene space relative to the
        // camera.
        var aim = frame.bodyToScene(new org.joml.Vector3d(point).add(new org.joml.Vector3d(axis).mul(1_700.0)))
                .sub(ClientHugeWorld.vector(mc.gameRenderer.getMainCamera().getPosition()));
        // Yaw atan2(-x, z) gives 0 for an aim straight along +z; pitch is negated so an upward aim
        // gives a negative pitch, which looks up.
        mc.player.setYRot((float) Math.toDegrees(Math.atan2(-aim.x, aim.z)));
        mc.player.setXRot((float) -Math.toDegrees(Math.atan2(aim.y, Math.hypot(aim.x, aim.z))));
        if (capture) Screenshot.grab(mc.gameDirectory, "dev248-distant-surface-beam.png", mc.getMainRenderTarget(), message -> {});
    }

    private BeamSkyValidation() {
    }
}
