/*
 * Runs a client-side check, enabled by the stellarascent.hugeClientControls system property, while
 * the player rides a ship sub-level. First it confirms that the staff's pick ray chooses the
 * ship's creative thruster over a planet. Then, from altitude 5000 up, it opens a chat screen and
 * checks each tick that the same screen and draft text survive changes of the active frame
 * session. All state is static: tick must run every client tick and finish once at the end, which
 * demands a passed staff pick, at least three session changes and 60 counted ticks.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;

final class HugeControlValidation {
    private static ChatScreen chat;
    private static int changes;
    private static int ticks;
    /**
     * Last seen ClientHugeWorld session id; each tick it differs counts as one handover in
     * changes.
     */
    private static UUID session;
    private static boolean staffPassed;
    /**
     * Text the chat box must hold; it grows by one '2' every 20 ticks up to 200 characters.
     */
    private static String draft = "/spaceflight ";

    static void tick(Minecraft mc) {
        if (!Boolean.getBoolean("stellarascent.hugeClientControls")
                || !ClientHugeWorld.local() || !mc.player.isPassenger()) return;
        // Only runs while the vehicle sits in a client sub-level, bound as ship for the rest of
        // the method.
        if (!(Sable.HELPER.getContaining(mc.player.getVehicle()) instanceof ClientSubLevel ship)) return;
        if (!staffPassed) {
            var bounds = ship.getPlot().getBoundingBox();
            BlockPos target = null;
            // Scans every block of the plot's bounding box and keeps the first creative thruster;
            // betweenClosed hands out a reused mutable position, hence immutable() before keeping
            // it.
            for (BlockPos candidate : BlockPos.betweenClosed(bounds.minX(), bounds.minY(), bounds.minZ(),
                    bounds.maxX(), bounds.maxY(), bounds.maxZ())) {
                var id = BuiltInRegistries.BLOCK.getKey(mc.level.getBlockState(candidate).getBlock()).toString();
                if (id.equals("createpropulsion:creative_thruster")) {
                    target = candidate.immutable();
                    break;
                }
            }
            if (target == null) return;
            // Moves the thruster's block centre from plot space into world space using the render
            // pose at partial tick 1.
            org.joml.Vector3d world = ship.renderPose(1f).transformPosition(new org.joml.Vector3d(
                    target.getX() + .5, target.getY() + .5, target.getZ() + .5));
            // The ray starts 30 blocks toward -Z from the thruster and points along +Z, so a
            // correct pick must land on this ship.
            var origin = new net.minecraft.world.phys.Vec3(world.x, world.y,
                    world.z - 30.0);
            // The ray installed by enter is undone in finally even when the check throws.
            var scope = PlanetPickRay.enter(mc.player,
                    new PlanetPickRay(origin, new net.minecraft.world.phys.Vec3(0, 0, 1)));
            try {
                var hit = StaffTargeting.pick(mc);
                if (!StaffTargeting.ordinaryContraption(hit)
                        || Sable.HELPER.getContainingClient(hit.getLocation()) != ship) {
                    throw new IllegalStateException("Staff's long ray did not select the real nearby ship: " + hit);
                }
            } finally {
                PlanetPickRay.restore(scope);
            }
            staffPassed = true;
            StellarAscent.LOGGER.info("HUGE STAFF PICK PASSED: native ship 30 blocks away wins over planet");
        }
        if (ClientHugeWorld.altitude(mc.player.position(), 1f) < 5000.0) return;
        // The first qualifying tick opens chat with the draft, records the session, and returns
        // before any checks.
        if (chat == null) {
            chat = new ChatScreen(draft);
            mc.setScreen(chat);
            session = ClientHugeWorld.active().session();
            return;
        }
        if (mc.screen != chat) throw new IllegalStateException("High-speed frame handover closed/replaced chat");
        var input = chat.children().stream().filter(EditBox.class::isInstance)
                .map(EditBox.class::cast).findFirst().orElseThrow();
        if (!draft.equals(input.getValue()))
            throw new IllegalStateException("Chat draft changed during flight");
        // One character every 20 ticks, e.g. at ticks 0, 20 and 40, mirrored into draft so the
        // next tick's comparison expects it.
        if (ticks % 20 == 0 && draft.length() < 200) {
            chat.charTyped('2', 0);
            draft += "2";
        }
        if (!session.equals(ClientHugeWorld.active().session())) {
            changes++;
            session = ClientHugeWorld.active().session();
        }
        ticks++;
    }

    static void finish(Minecraft mc) {
        if (!Boolean.getBoolean("stellarascent.hugeClientControls")) return;
        // Every condition must hold at once; e.g. 3 handovers over 59 ticks still fails.
        if (!staffPassed || chat == null || mc.screen != chat || changes < 3 || ticks < 60)
            throw new IllegalStateException("Control test did not cross enough live handovers: "
                    + changes + " ticks=" + ticks);
        StellarAscent.LOGGER.info("HUGE CHAT PASSED: same editable chat survived {} handovers and {} ticks; retained {} typed characters",
                changes, ticks, draft.length());
    }

    private HugeControlValidation() {}
}
