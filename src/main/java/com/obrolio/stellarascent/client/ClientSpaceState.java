/*
 * Holds the client's copy of the player's space position, region and flight settings as last sent
 * by the server through receive and receiveFlight, and exposes them through static getters. Most
 * getters report inactive values unless universeDimension holds, which is true in the overworld or
 * while a wireless camera view is rendering. receive also pushes body poses into CelestialSystem
 * and PlanetMotion, and clears surface and sun caches when the active planet changes. reset
 * restores the defaults and clears those dependent client caches.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.CubeFace;
import com.obrolio.stellarascent.FlightSettings;
import com.obrolio.stellarascent.network.SpaceFlightSettingsPacket;
import com.obrolio.stellarascent.network.SpaceSyncPacket;
import com.obrolio.stellarascent.physics.CelestialSystem;
import com.obrolio.stellarascent.physics.PlanetMotion;
import com.obrolio.stellarascent.world.PhysicalCube;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;

public final class ClientSpaceState {
    /**
     * Last synced position and surface origin, stored as received and zero after reset.
     */
    private static double x, y, z, originX, originZ;
    private static boolean inSpace, planetary;
    private static boolean buildFlight;
    private static double altitude;
    /**
     * face uses id 6 for the core, which inCore and regionName test before any CubeFace lookup.
     */
    private static int face, activePlanet;
    private static FlightSettings flight = FlightSettings.OFF;
    private static boolean terrainReady = true, flightAssist = true;

    /**
     * Also needs flight enabled; flight() is OFF outside the universe dimension, so this is false
     * there.
     */
    public static boolean buildFlight() { return buildFlight && flight().enabled(); }

    public static boolean flightAssist() {
        return flightAssist;
    }

    public static int activePlanet() {
        // During a wireless camera render this reports the camera's planet instead of the synced
        // one.
        return WirelessCameraClient.renderContext()
            ? ClientUniverse.planet() : activePlanet;
    }

    public static void reset() {
        PlanetSurfaceRenderer.reset();
        SunVisibilityCache.reset();
        x = y = z = originX = originZ = altitude = 0.0;
        flight = FlightSettings.OFF; flightAssist = true; buildFlight = false;
        inSpace = planetary = false;
        terrainReady = true;
        face = 0;
        PlanetMotion.resetClient();
        activePlanet = 0;
        ClientUniverse.reset();
    }

    public static void receive(SpaceSyncPacket packet) {
        // On a planet change the caches are cleared before the new pose is applied, so nothing
        // from the old planet carries over.
        if (activePlanet != packet.planet()) {
            activePlanet = packet.planet();
            PlanetSurfaceRenderer.reset();
            SunVisibilityCache.reset();
            PlanetMotion.resetClient();
        }
        x = packet.x(); y = packet.y(); z = packet.z();
        originX = packet.originX(); originZ = packet.originZ();
        altitude = packet.altitude();
        inSpace = packet.inSpace();
        planetary = packet.planetary();
        face = packet.face();
        flight = new FlightSettings(packet.requestedFlightSpeed(), packet.spaceFlySpeed());
        terrainReady = packet.terrainReady();
        var asterPose = new Quaterniond(packet.asterQx(), packet.asterQy(),
            packet.asterQz(), packet.asterQw());
        // The aster's global state is set only while planet 0 is active, but PlanetMotion gets the
        // pose for whichever planet is active; sun and moon always carry an identity rotation.
        if (activePlanet == 0) CelestialSystem.setClientState(CelestialSystem.Body.ASTER,
            packet.asterX(), packet.asterY(), packet.asterZ(), asterPose);
        PlanetMotion.setClientPose(activePlanet, packet.asterX(), packet.asterY(),
            packet.asterZ(), asterPose);
        CelestialSystem.setClientState(CelestialSystem.Body.SUN,
            packet.sunX(), packet.sunY(), packet.sunZ(), new Quaterniond());
        CelestialSystem.setClientState(CelestialSystem.Body.MOON,
            packet.moonX(), packet.moonY(), packet.moonZ(), new Quaterniond());
    }

    public static double x() { return x; }
    public static double y() { return y; }
    public static double z() { return z; }
    public static double originX() { return originX; }
    public static double originZ() { return originZ; }
    public static boolean universeDimension() {
        ClientLevel level = Minecraft.getInstance().level;
        return WirelessCameraClient.renderContext()
            || level != null && level.dimension() == Level.OVERWORLD;
    }
    public static boolean inSpace() { return universeDimension() && inSpace; }
    public static boolean planetary() { return universeDimension() && planetary; }
    public static CubeFace face() {
        return CubeFace.byId(face);
    }
    public static boolean inCore() { return universeDimension() && face == 6; }
    public static double spaceFlySpeed() { return flight().effective(); }
    /**
     * Outside the universe dimension flight reads as OFF, and spaceFlySpeed and buildFlight follow
     * from that.
     */
    public static FlightSettings flight() { return universeDimension() ? flight : FlightSettings.OFF; }
    public static void receiveFlight(SpaceFlightSettingsPacket packet) {
        flight = packet.settings();
        flightAssist = packet.assist();
        buildFlight = packet.buildFlight();
        LocalPlayer player = Minecraft.getInstance().player;
        // Drive motion is reset even when there is no local player.
        if (packet.resetMotion()) {
            if (player != null) player.setDeltaMovement(Vec3.ZERO);
            ClientUniverse.resetDriveMotion();
        }
    }
    public static boolean terrainReady() { return terrainReady; }
    /**
     * The core check comes first, so face 6 never reaches face() here.
     */
    public static String regionName() { return inCore() ? "CORE" : face().name(); }
    public static double radialAltitude() { return altitude; }
    public static double distanceFromCore() { return PhysicalCube.distanceFromCore(x, y, z); }
}
