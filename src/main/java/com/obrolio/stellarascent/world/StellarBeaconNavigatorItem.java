/*
 * Shows a player a one-line action-bar readout toward whatever they are navigating to, and is
 * meant to be called every server tick through tick(). A tracked SpaceNavigation coordinate takes
 * priority. Only when there is none does it fall back to the beacon whose UUID is stored under
 * TARGET in the player's persistent data, which is looked up in StellarBeaconSavedData. Per-player
 * distance samples sit in one static map keyed by player UUID, so closing-speed estimates carry
 * across ticks until clearApproach drops them.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.navigation.SpaceCoordinates;
import com.obrolio.stellarascent.world.navigation.SpaceNavigation;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class StellarBeaconNavigatorItem {
    /**
     * One sample per player: the coordinate being approached, its distance, the game tick it was
     * taken and the smoothed closing speed in blocks per second.
     */
    private record Approach(SpaceCoordinates target, double distance, long tick, double speed) {}
    /**
     * Plain static HashMap shared by every player; an entry stays until clearApproach removes it
     * or a later sample overwrites it.
     */
    private static final Map<UUID, Approach> approaches = new HashMap<>();

    public static void clearApproach(UUID player) { approaches.remove(player); }

    /**
     * Returns null when no TARGET UUID is stored, when the stored id has no entry, or when that
     * entry is inactive.
     */
    public static StellarBeaconSavedData.Entry tracked(ServerPlayer player) {
        StellarBeaconSavedData data = StellarBeaconSavedData.get(player.serverLevel());
        StellarBeaconSavedData.Entry e = player.getPersistentData().hasUUID(TARGET) ? data.entry(player.getPersistentData().getUUID(TARGET)) : null;
        return e != null && e.active() ? e : null;
    }

    /**
     * For a beacon tied to a body that is still present and not removed, x,y,z are local to that
     * body and go through its current logical pose. Otherwise the raw x,y,z are used only when the
     * beacon's dimension string matches the player's level; if not, the result is null.
     */
    public static Vec3 targetPosition(ServerPlayer player, StellarBeaconSavedData.Entry entry) {
        if (entry == null) return null;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(player.serverLevel());
        if (container != null) for (ServerSubLevel body : container.getAllSubLevels()) if (entry.body() != null && entry.body().equals(body.getUniqueId()) && !body.isRemoved())
            return body.logicalPose().transformPosition(new Vec3(entry.x(), entry.y(), entry.z()));
        return entry.dimension().equals(player.serverLevel().dimension().location().toString())
                ? new Vec3(entry.x(), entry.y(), entry.z()) : null;
    }

    /**
     * Returns the closing speed in blocks per second. The player's per-tick velocity is projected
     * onto the unit direction to the target and multiplied by 20 ticks per second. Moving away
     * clamps to 0, so 0.5 blocks/tick straight at the target reads 10.
     */
    public static double speedToward(Player player, Vec3 target) {
        if (target == null) return 0;
        Vec3 delta = target.subtract(player.position());
        // Standing on the target would make normalize() divide by a near-zero length, so this
        // returns 0 first.
        if (delta.lengthSqr() < 1.0E-9) return 0;
        double personal = Math.max(0, player.getDeltaMovement().dot(delta.normalize()) * 20);
        if (player instanceof ServerPlayer server) {
            StellarBeaconSavedData.Entry entry = tracked(server);
            if (entry != null) {
                // A positive reading from a speedometer linked to the tracked beacon replaces the
                // player's own speed; zero or less falls back to personal speed.
                double instrument = SpaceSpeedometerBlockEntity.linkedSpeed(entry.id());
                if (instrument > 0) return instrument;
            }
        }
        return personal;
    }

    public static void tick(ServerPlayer player) {
        SpaceCoordinates coordinate = SpaceNavigation.tracked(player);
        if (coordinate != null) {
            SpaceCoordinates here = SpaceNavigation.position(player);
            double blocksPerAu = UniverseTravel.blocksPerAU(player);
            Vector3d delta = SpaceNavigation.inSector(player.serverLevel(), coordinate, here.sector(), blocksPerAu).sub(here.position());
            double distance = delta.length();
            long tick = player.serverLevel().getGameTime();
            Approach previous = approaches.get(player.getUUID());
            double speed = 0;
            // The estimate builds on the previous sample only for the same target, a later tick
            // and a gap under 100 ticks; otherwise it restarts at 0. For example, a previous speed
            // of 10 with distance falling from 1000 to 990 over 10 ticks gives a raw 20 b/s,
            // blended to 0.8*10+0.2*20 = 12.
            if (previous != null && previous.target.equals(coordinate) && tick > previous.tick && tick - previous.tick < 100)
                speed = 0.8 * previous.speed + 0.2 * ((previous.distance - distance) * 20 / (tick - previous.tick));
            // The sample is stored before the instrument override, so instrument readings never
            // feed into the smoothing.
            approaches.put(player.getUUID(), new Approach(coordinate, distance, tick, speed));
            double instrument = SpaceSpeedometerBlockEntity.linkedCoordinateSpeed(player, coordinate);
            if (Double.isFinite(instrument)) speed = instrument;
            Vector3d scene = UniverseTravel.sceneToCosmic(player).conjugate().transform(new Vector3d(delta));
            // The offset is rotated back into the player's scene frame by the inverse of
            // sceneToCosmic. atan2(-x, z) then yields a yaw in Minecraft's convention, where yaw 0
            // faces +Z and 90 faces -X.
            double bearing = Math.toDegrees(Math.atan2(-scene.x, scene.z));
            // The bearing wrapped to ±180°: under 12° reads AHEAD, negative LEFT, positive RIGHT.
            // UP or DOWN is added when the vertical part exceeds a quarter of the distance.
            double turn = Mth.wrapDegrees(bearing - player.getYRot());
            player.displayClientMessage(Component.literal(String.format(Locale.ROOT, "§bSPACE TARGET §f%s §7%.0f blocks  %s",
                    (Math.abs(turn) < 12 ? "AHEAD" : turn < 0 ? "LEFT" : "RIGHT") + (scene.y > distance * 0.25 ? " / UP" : scene.y < -distance * 0.25 ? " / DOWN" : ""), distance, SpaceNavigation.eta(distance, speed))), true);
            return;
        }
        StellarBeaconSavedData.Entry entry = tracked(player);
        if (entry == null) return;
        Vec3 target = targetPosition(player, entry);
        if (target == null) return;
        Vec3 delta = target.subtract(player.position());
        double distance = delta.length();
        double speed = speedToward(player, target);
        // Speeds under 0.01 b/s show infinity instead of dividing by a near-zero value.
        String eta = speed < 0.01 ? "ETA ∞" : String.format(Locale.ROOT, "ETA %.1fs", distance / speed);
        player.displayClientMessage(Component.literal(String.format(Locale.ROOT, "§b%s §7%.0f blocks §f%s §8[%.1f, %.1f, %.1f]",
                entry.name(), distance, eta, delta.x, delta.y, delta.z)), true);
    }

    /**
     * Persistent-data key under which the player's tracked beacon UUID is stored.
     */
    public static final String TARGET = "StellarBeaconTarget";
}
