/*
 * Each server tick, collects the ships carrying a live autopilot, a charging time warper, a
 * redstone timer that asks to load, or an active beacon, then widens that set along each ship's
 * connected chain. It then walks every level's ships, stamping a game-time deadline into the user
 * data of wanted ships and holding a force-load ticket on them. An unwanted ship keeps its ticket
 * until that deadline passes, and then both tag and ticket are dropped. systems reads the same
 * deadline through active. Protected bodies are skipped throughout.
 */
package com.obrolio.stellarascent.physics;

import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.AstralFlightAssistBlockEntity;
import com.obrolio.stellarascent.world.RedstoneTimerBlockEntity;
import com.obrolio.stellarascent.world.StellarBeaconBlockEntity;
import com.obrolio.stellarascent.world.TimeWarperBlockEntity;
import com.mojang.serialization.Codec;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelHelper;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "stellarascent")
public final class AutonomousShips {
    /**
     * Key of the user-data long holding the last game tick through which the ship counts as on a
     * mission.
     */
    private static final String UNTIL = "StellarAutonomousUntil";

    /// Force-load ticket that keeps ships on an autonomous mission resident.
    public static final SubLevelLoadingTicketType<String> TICKET = SubLevelLoadingTicketType.create(
            ResourceLocation.parse("stellarascent:autonomous_mission"), Codec.STRING);

    /**
     * Empty; calling it forces class initialization, which creates the static TICKET type.
     */
    public static void init() {}

    public static boolean active(ServerSubLevel ship) {
        CompoundTag n = ship.getUserDataTag();
        // Active while the stored deadline is at or after the level's current game time; a missing
        // tag or key means inactive.
        return n != null && n.contains(UNTIL) && n.getLong(UNTIL) >= ship.getLevel().getGameTime();
    }

    /// Systems in use in this level: those of the gravity owners of active autonomous ships and
    /// those of the target planets of loaded autopilots.
    public static Set<Integer> systems(ServerLevel level) {
        HashSet<Integer> systems = new HashSet<>();
        ServerSubLevelContainer c = SubLevelContainer.getContainer(level);
        if (c == null) return systems;
        for (ServerSubLevel sub : c.getAllSubLevels()) if (sub instanceof ServerSubLevel ship && active(ship)) {
            CompoundTag n = ship.getUserDataTag();
            // A ship with no gravity owner falls back to -1, which is then left to
            // UniverseRegistry.valid to accept or reject.
            int planet = n.contains("StellarAscentGravityOwner") ? n.getInt("StellarAscentGravityOwner") : -1;
            if (UniverseRegistry.valid(planet)) systems.add(UniverseRegistry.entry(planet).system());
        }
        // Autopilots count only for their own level, whereas tick gathers wanted ships from all
        // levels into one set.
        for (AstralFlightAssistBlockEntity a : AstralFlightAssistBlockEntity.LOADED)
            if (a.getLevel() == level && a.autopilot() && UniverseRegistry.valid(a.targetPlanet())) systems.add(UniverseRegistry.entry(a.targetPlanet()).system());
        return systems;
    }

    /**
     * Highest priority, so the loading state is refreshed before lower-priority pre-tick handlers
     * run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(ServerTickEvent.Pre e) {
        HashSet<ServerSubLevel> wanted = new HashSet<>();
        for (AstralFlightAssistBlockEntity a : AstralFlightAssistBlockEntity.LOADED)
            if (a.autopilot() && PilotResidence.live(a)
                    && Sable.HELPER.getContaining(a) instanceof ServerSubLevel ship
                    && !CelestialProtection.protectedBody(ship)) wanted.add(ship);
        for (TimeWarperBlockEntity warp : TimeWarperBlockEntity.CHARGING)
            if (PilotResidence.live(warp)
                    && Sable.HELPER.getContaining(warp) instanceof ServerSubLevel ship
                    && !CelestialProtection.protectedBody(ship)) wanted.add(ship);
        // Timers that ask for their ship to stay loaded.
        for (RedstoneTimerBlockEntity timer : RedstoneTimerBlockEntity.LOADED)
            if (timer.wantsLoad() && PilotResidence.live(timer)
                    && Sable.HELPER.getContaining(timer) instanceof ServerSubLevel ship
                    && !CelestialProtection.protectedBody(ship)) wanted.add(ship);
        // Active beacons keep their ship loaded.
        for (StellarBeaconBlockEntity beacon : StellarBeaconBlockEntity.loadedAll())
            if (beacon.active() && Sable.HELPER.getContaining(beacon) instanceof ServerSubLevel ship
                    && !CelestialProtection.protectedBody(ship)) wanted.add(ship);
        // Iterates over a copy because ships are added to wanted inside the loop; the size check
        // stops growth at 512, but every original root is still walked.
        for (ServerSubLevel root : List.copyOf(wanted)) for (SubLevel linked : SubLevelHelper.getConnectedChain(root))
            if (linked instanceof ServerSubLevel ship && !ship.isRemoved() && !CelestialProtection.protectedBody(ship) && wanted.size() < 512) wanted.add(ship);
        for (ServerLevel level : e.getServer().getAllLevels()) {
            ServerSubLevelContainer c = SubLevelContainer.getContainer(level);
            if (c == null) continue;
            long now = level.getGameTime();
            // Removed and protected ships are neither stamped nor released here, so any ticket
            // they already hold is left untouched.
            for (ServerSubLevel sub : c.getAllSubLevels()) if (sub instanceof ServerSubLevel ship
                    && !ship.isRemoved() && !CelestialProtection.protectedBody(ship)) {
                CompoundTag n = ship.getUserDataTag();
                if (wanted.contains(ship)) {
                    if (n == null) n = new CompoundTag();
                    // The deadline is 200 ticks ahead, so a ship that is last wanted at tick 1000
                    // stays active through 1200 and is released at tick 1201.
                    n.putLong(UNTIL, now + 200);
                    ship.setUserDataTag(n);
                    c.addForceLoadTicket(ship, TICKET, "mission");
                } else if (n != null && n.contains(UNTIL)) {
                    // Until the deadline passes, the ticket is requested again each tick; after
                    // it, the key and the ticket are both removed.
                    if (n.getLong(UNTIL) < now) {
                        n.remove(UNTIL);
                        c.removeForceLoadTicket(ship, TICKET, "mission");
                    } else c.addForceLoadTicket(ship, TICKET, "mission");
                }
            }
        }
    }

    private AutonomousShips() {}
}
