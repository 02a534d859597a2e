/*
 * Registers every custom network payload the mod uses and provides server-side helpers that push
 * space state to one player. init hooks registerPayloads onto the mod event bus, and the
 * registrations happen later, when that bus posts RegisterPayloadHandlersEvent. Each registration
 * pairs a payload type with its stream codec and the handler that runs when it arrives. The
 * direction is given by playToServer (client to server) or playToClient (server to client). sync
 * and syncFlight build SpaceSyncPacket and SpaceFlightSettingsPacket from per-player data and send
 * them. Both rely on flightSettings, which turns the player's stored SpaceData into a
 * FlightSettings value.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.FlightSettings;
import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.physics.BuildFlight;
import com.obrolio.stellarascent.physics.CelestialSystem;
import com.obrolio.stellarascent.physics.PlanetMotion;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.huge.HandoffViewPriority;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.joml.Quaterniond;

/**
 * Holder for static registration and sync methods only; the private constructor at the end keeps
 * it from being instantiated.
 */
public final class SpaceNetwork {
    /**
     * Must be called with the mod event bus before that bus fires RegisterPayloadHandlersEvent.
     * The listener is only attached here, so if init is skipped or called too late, none of the
     * payload types below get registered.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener(SpaceNetwork::registerPayloads);
    }

    /**
     * Runs once when the registration event fires. Each call ties a payload's TYPE to its
     * STREAM_CODEC for encoding and decoding, and to the method reference that handles a received
     * instance.
     */
    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Every payload below is registered through this one registrar, so all of them share the
        // version string given to event.registrar.
        var registrar = event.registrar("161");
        // playToServer registers a payload that only the client sends, so its handler runs on the
        // receiving server side; playToClient is the reverse. Sending a payload in the direction
        // it was not registered for is not covered by these registrations.
        registrar.playToServer(CameraOpticalPacket.TYPE, CameraOpticalPacket.STREAM_CODEC,
                CameraOpticalPacket::handle);
        registrar.playToClient(CameraTrackingPacket.TYPE, CameraTrackingPacket.STREAM_CODEC,
                CameraTrackingPacket::handle);
        registrar.playToClient(AtmospherePacket.TYPE, AtmospherePacket.STREAM_CODEC,
                AtmospherePacket::handle);
        // Request and reply types are registered in pairs: the request goes to the server and the
        // matching reply comes back to the client, as with ScopeChunkRequest and ScopeChunkReply
        // here.
        registrar.playToServer(ScopeChunkRequest.TYPE, ScopeChunkRequest.STREAM_CODEC,
                ScopeChunkRequest::handle);
        registrar.playToClient(ScopeChunkReply.TYPE, ScopeChunkReply.STREAM_CODEC,
                ScopeChunkReply::handle);
        registrar.playToServer(AsteroidSurfaceRequest.TYPE, AsteroidSurfaceRequest.STREAM_CODEC,
                AsteroidSurfaceRequest::handle);
        registrar.playToClient(AsteroidSurfaceReply.TYPE, AsteroidSurfaceReply.STREAM_CODEC,
                AsteroidSurfaceReply::handle);
        registrar.playToClient(AstralImpactPacket.TYPE, AstralImpactPacket.STREAM_CODEC,
                AstralImpactPacket::handle);
        registrar.playToClient(PortalTransitSound.TYPE, PortalTransitSound.STREAM_CODEC,
                PortalTransitSound::handle);
        registrar.playToServer(ResearchRequest.TYPE, ResearchRequest.STREAM_CODEC,
                ResearchRequest::handle);
        registrar.playToClient(ResearchReply.TYPE, ResearchReply.STREAM_CODEC,
                ResearchReply::handle);
        registrar.playToServer(PartyRequest.TYPE, PartyRequest.STREAM_CODEC,
                PartyRequest::handle);
        registrar.playToClient(PartyReply.TYPE, PartyReply.STREAM_CODEC,
                PartyReply::handle);
        registrar.playToClient(ThrusterStrikePacket.TYPE, ThrusterStrikePacket.STREAM_CODEC,
                ThrusterStrikePacket::handle);
        registrar.playToClient(RopeCutPacket.TYPE, RopeCutPacket.STREAM_CODEC,
                RopeCutPacket::handle);
        registrar.playToClient(FreefallFramePacket.TYPE, FreefallFramePacket.STREAM_CODEC,
                FreefallFramePacket::handle);
        registrar.playToClient(BlackHoleLaunchPacket.TYPE, BlackHoleLaunchPacket.STREAM_CODEC,
                BlackHoleLaunchPacket::handle);
        registrar.playToClient(JetpackBurnPacket.TYPE, JetpackBurnPacket.STREAM_CODEC,
                JetpackBurnPacket::handle);
        registrar.playToClient(JetpackPosePacket.TYPE, JetpackPosePacket.STREAM_CODEC,
                JetpackPosePacket::handle);
        registrar.playToServer(JetpackInputPacket.TYPE, JetpackInputPacket.STREAM_CODEC,
                JetpackInputPacket::handle);
        registrar.playToServer(PlacementOrientationPacket.TYPE, PlacementOrientationPacket.STREAM_CODEC,
                PlacementOrientationPacket::handle);
        registrar.playToClient(CabinPressurePacket.TYPE, CabinPressurePacket.STREAM_CODEC,
                CabinPressurePacket::handle);
        registrar.playToClient(SpaceItemFramePacket.TYPE, SpaceItemFramePacket.STREAM_CODEC,
                SpaceItemFramePacket::handle);
        registrar.playToClient(TetherStatePacket.TYPE, TetherStatePacket.STREAM_CODEC,
                TetherStatePacket::handle);
        registrar.playToClient(PortalUniversePacket.TYPE, PortalUniversePacket.STREAM_CODEC,
                PortalUniversePacket::handle);
        registrar.playToServer(GatewayRequest.TYPE, GatewayRequest.STREAM_CODEC,
                GatewayRequest::handle);
        registrar.playToClient(GatewayViews.TYPE, GatewayViews.STREAM_CODEC,
                GatewayViews::handle);
        registrar.playToServer(NavigationRequest.TYPE, NavigationRequest.STREAM_CODEC,
                NavigationRequest::handle);
        registrar.playToClient(StellarBeamPacket.TYPE, StellarBeamPacket.STREAM_CODEC,
                StellarBeamPacket::handle);
        registrar.playToClient(NavigationReply.TYPE, NavigationReply.STREAM_CODEC,
                NavigationReply::handle);
        registrar.playToClient(EndStructurePacket.TYPE, EndStructurePacket.STREAM_CODEC,
                EndStructurePacket::handle);
        registrar.playToServer(DiscoveryRequest.TYPE, DiscoveryRequest.STREAM_CODEC,
                DiscoveryRequest::handle);
        registrar.playToClient(DiscoveryReply.TYPE, DiscoveryReply.STREAM_CODEC,
                DiscoveryReply::handle);
        registrar.playToClient(ScannerProjectionPacket.TYPE, ScannerProjectionPacket.STREAM_CODEC,
                ScannerProjectionPacket::handle);
        registrar.playToServer(LibraryActionPacket.TYPE, LibraryActionPacket.STREAM_CODEC,
                LibraryActionPacket::handle);
        registrar.playToServer(SpaceBuilderVelocityPacket.TYPE, SpaceBuilderVelocityPacket.STREAM_CODEC,
                SpaceBuilderVelocityPacket::handle);
        registrar.playToClient(LibraryReplyPacket.TYPE, LibraryReplyPacket.STREAM_CODEC,
                LibraryReplyPacket::handle);
        registrar.playToClient(HugeStaffStatePacket.TYPE, HugeStaffStatePacket.STREAM_CODEC,
                HugeStaffStatePacket::handle);
        registrar.playToClient(ImpactScarsPacket.TYPE, ImpactScarsPacket.STREAM_CODEC,
                ImpactScarsPacket::handle);
        registrar.playToClient(AlienScanPacket.TYPE, AlienScanPacket.STREAM_CODEC,
                AlienScanPacket::handle);
        registrar.playToServer(CoreTravelRequest.TYPE, CoreTravelRequest.STREAM_CODEC,
                CoreTravelRequest::handle);
        registrar.playToClient(CoreTravelReply.TYPE, CoreTravelReply.STREAM_CODEC,
                CoreTravelReply::handle);
        registrar.playToClient(GiantAlienPacket.TYPE, GiantAlienPacket.STREAM_CODEC,
                GiantAlienPacket::handle);
        registrar.playToClient(FloraReactionPacket.TYPE, FloraReactionPacket.STREAM_CODEC,
                FloraReactionPacket::handle);
        registrar.playToServer(AlienMountInputPacket.TYPE, AlienMountInputPacket.STREAM_CODEC,
                AlienMountInputPacket::handle);
        registrar.playToClient(AlienSpeechPacket.TYPE, AlienSpeechPacket.STREAM_CODEC,
                AlienSpeechPacket::handle);
        registrar.playToClient(AlienSoundPacket.TYPE, AlienSoundPacket.STREAM_CODEC,
                AlienSoundPacket::handle);
        registrar.playToServer(HandPushPacket.TYPE, HandPushPacket.STREAM_CODEC,
                HandPushPacket::handle);
        registrar.playToClient(HandPushImpulsePacket.TYPE, HandPushImpulsePacket.STREAM_CODEC,
                HandPushImpulsePacket::handle);
        registrar.playToClient(OrbitalFallPacket.TYPE, OrbitalFallPacket.STREAM_CODEC,
                OrbitalFallPacket::handle);
        registrar.playToClient(SpacewalkStatePacket.TYPE, SpacewalkStatePacket.STREAM_CODEC,
                SpacewalkStatePacket::handle);
        registrar.playToServer(SeamMotionPacket.TYPE, SeamMotionPacket.STREAM_CODEC,
                SeamMotionPacket::handle);
        registrar.playToServer(SpacewalkVelocityPacket.TYPE, SpacewalkVelocityPacket.STREAM_CODEC,
                SpacewalkVelocityPacket::handle);
        registrar.playToServer(CabinMotionPacket.TYPE, CabinMotionPacket.STREAM_CODEC,
                CabinMotionPacket::handle);
        registrar.playToClient(HugeFlightDriftPacket.TYPE, HugeFlightDriftPacket.STREAM_CODEC,
                HugeFlightDriftPacket::handle);
        registrar.playToClient(HugeShipFramePacket.TYPE, HugeShipFramePacket.STREAM_CODEC,
                HugeShipFramePacket::handle);
        registrar.playToClient(DistantShipsPacket.TYPE, DistantShipsPacket.STREAM_CODEC,
                DistantShipsPacket::handle);
        registrar.playToClient(HugeSurfaceSamplesPacket.TYPE, HugeSurfaceSamplesPacket.STREAM_CODEC,
                HugeSurfaceSamplesPacket::handle);
        // Handler method names differ between payloads (handle, handleClient, handleServer). The
        // name has no effect on routing; the direction comes only from playToClient or
        // playToServer.
        registrar.playToClient(HugeSpinPacket.TYPE, HugeSpinPacket.STREAM_CODEC,
                HugeSpinPacket::handleClient);
        registrar.playToServer(HugeStaffPacket.TYPE, HugeStaffPacket.STREAM_CODEC,
                HugeStaffPacket::handleServer);
        registrar.playToServer(ObjectStaffPacket.TYPE, ObjectStaffPacket.STREAM_CODEC,
                ObjectStaffPacket::handleServer);
        registrar.playToServer(FlightSpeedScrollPacket.TYPE, FlightSpeedScrollPacket.STREAM_CODEC,
                FlightSpeedScrollPacket::handleServer);
        registrar.playToClient(HugeFramePacket.TYPE, HugeFramePacket.STREAM_CODEC,
                HugeFramePacket::handle);
        registrar.playToClient(PilotStatePacket.TYPE, PilotStatePacket.STREAM_CODEC,
                PilotStatePacket::handle);
        // Clients send this acknowledgement back for the client-bound HugeFramePacket registered
        // just above. The boat frame pair further down follows the same frame-and-acknowledgement
        // shape.
        registrar.playToServer(HugeFrameAckPacket.TYPE, HugeFrameAckPacket.STREAM_CODEC,
                HugeFrameAckPacket::handle);
        // The view-demand packet is only registered when handoff view priority is enabled.
        if (HandoffViewPriority.ENABLED) {
            registrar.playToServer(HugeFrameViewDemandPacket.TYPE, HugeFrameViewDemandPacket.STREAM_CODEC,
                    HugeFrameViewDemandPacket::handle);
        }
        // Boat frames go to the client, and BoatFrameAckPacket on the next registration carries
        // the client's answer back to the server.
        registrar.playToClient(BoatFramePacket.TYPE, BoatFramePacket.STREAM_CODEC,
                BoatFramePacket::handle);
        registrar.playToServer(BoatFrameAckPacket.TYPE, BoatFrameAckPacket.STREAM_CODEC,
                BoatFrameAckPacket::handle);
        registrar.playToClient(FreeLookAimPacket.TYPE, FreeLookAimPacket.STREAM_CODEC,
                FreeLookAimPacket::handle);
        // This is the payload that syncFlight at the bottom of this class builds and sends.
        registrar.playToClient(SpaceFlightSettingsPacket.TYPE, SpaceFlightSettingsPacket.STREAM_CODEC,
                SpaceFlightSettingsPacket::handleClient);
        registrar.playToClient(AsteroidScenePacket.TYPE, AsteroidScenePacket.STREAM_CODEC,
                AsteroidScenePacket::handle);
        registrar.playToServer(AsteroidAckPacket.TYPE, AsteroidAckPacket.STREAM_CODEC,
                AsteroidAckPacket::handle);
        registrar.playToClient(AsteroidBeltPacket.TYPE, AsteroidBeltPacket.STREAM_CODEC,
                AsteroidBeltPacket::handle);
        registrar.playToClient(GalacticPacket.TYPE, GalacticPacket.STREAM_CODEC,
                GalacticPacket::handle);
        registrar.playToClient(ImpactPacket.TYPE, ImpactPacket.STREAM_CODEC,
                ImpactPacket::handle);
        registrar.playToServer(PlanetApproachAckPacket.TYPE, PlanetApproachAckPacket.STREAM_CODEC,
                PlanetApproachAckPacket::handleServer);
        registrar.playToClient(UniversePacket.TYPE, UniversePacket.STREAM_CODEC,
                UniversePacket::handleClient);
        registrar.playToClient(PocketSpeedPacket.TYPE, PocketSpeedPacket.STREAM_CODEC,
                PocketSpeedPacket::handle);
        registrar.playToClient(SurfaceTilePacket.TYPE, SurfaceTilePacket.STREAM_CODEC,
                SurfaceTilePacket::handleClient);
        // This is the payload that sync builds. Its codec must read and write fields in the same
        // order sync passes them to the constructor.
        registrar.playToClient(SpaceSyncPacket.TYPE, SpaceSyncPacket.STREAM_CODEC,
                SpaceSyncPacket::handleClient);
        registrar.playToServer(CelestialStaffPacket.TYPE, CelestialStaffPacket.STREAM_CODEC,
                CelestialStaffPacket::handleServer);
        registrar.playToServer(CelestialLockPacket.TYPE, CelestialLockPacket.STREAM_CODEC,
                CelestialLockPacket::handleServer);
        registrar.playToServer(PlanetSurfaceAckPacket.TYPE, PlanetSurfaceAckPacket.STREAM_CODEC,
                PlanetSurfaceAckPacket::handleServer);
        registrar.playToServer(CreativeFlightPacket.TYPE, CreativeFlightPacket.STREAM_CODEC,
                CreativeFlightPacket::handle);
        registrar.playToServer(ShipUsePacket.TYPE, ShipUsePacket.STREAM_CODEC,
                ShipUsePacket::handle);
        registrar.playToServer(SpaceFlightInputPacket.TYPE, SpaceFlightInputPacket.STREAM_CODEC,
                SpaceFlightInputPacket::handleServer);
        registrar.playToClient(PlanetFramePacket.TYPE, PlanetFramePacket.STREAM_CODEC,
                PlanetFramePacket::handleClient);
        registrar.playToClient(WirelessCameraPacket.TYPE, WirelessCameraPacket.STREAM_CODEC,
                WirelessCameraPacket::handle);
        registrar.playToClient(CameraMonitorFeedPacket.TYPE, CameraMonitorFeedPacket.STREAM_CODEC,
                CameraMonitorFeedPacket::handle);
        registrar.playToClient(SatelliteReply.TYPE, SatelliteReply.STREAM_CODEC,
                SatelliteReply::handle);
        registrar.playToServer(SatelliteRequest.TYPE, SatelliteRequest.STREAM_CODEC,
                SatelliteRequest::handle);
        registrar.playToClient(AsteroidSurveyorReply.TYPE, AsteroidSurveyorReply.STREAM_CODEC,
                AsteroidSurveyorReply::handle);
        registrar.playToServer(AsteroidSurveyorRequest.TYPE, AsteroidSurveyorRequest.STREAM_CODEC,
                AsteroidSurveyorRequest::handle);
        registrar.playToClient(StellarCreaturePacket.TYPE, StellarCreaturePacket.STREAM_CODEC,
                StellarCreaturePacket::handle);
        registrar.playToServer(WirelessCameraClosePacket.TYPE, WirelessCameraClosePacket.STREAM_CODEC,
                WirelessCameraClosePacket::handle);
        registrar.playToServer(HandheldCameraPacket.TYPE, HandheldCameraPacket.STREAM_CODEC,
                HandheldCameraPacket::handle);
        registrar.playToServer(CameraScanPacket.TYPE, CameraScanPacket.STREAM_CODEC,
                CameraScanPacket::handle);
        registrar.playToServer(CameraAimPacket.TYPE, CameraAimPacket.STREAM_CODEC,
                CameraAimPacket::handle);
    }

    /**
     * The position, origin, altitude, space flags, face and terrainReady arguments are passed
     * through unchanged. Planet id, flight speeds, planet center and orientation, sun and moon are
     * looked up fresh on every call, so each sync reflects the player's current planet.
     */
    public static void sync(ServerPlayer player, double x, double y, double z,
                            double originX, double originZ, double altitude,
                            boolean inSpace, boolean planetary, int face,
                            boolean terrainReady) {
        // The planet id keys both PlanetMotion lookups below, so the center and orientation always
        // belong to the same planet the packet reports.
        int planetId = UniverseTravel.planet(player);
        // When the player has space flight turned off, this is FlightSettings.OFF, and the packet
        // carries OFF's effective and requested values.
        FlightSettings flight = flightSettings(player);
        Vec3 aster = PlanetMotion.center(planetId);
        Quaterniond orientation = PlanetMotion.orientation(planetId);
        // A loaded universe catalog switches the sun and moon source for this one call. No catalog
        // means the positions come from CelestialSystem's fixed bodies instead.
        boolean universe = UniverseRegistry.catalog() != null;
        // Sun and moon come from the universe service when a catalog is loaded, else from the fixed system.
        Vec3 sun = universe ? UniverseService.celestial(player, false)
                : CelestialSystem.position(CelestialSystem.Body.SUN);
        Vec3 moon = universe ? UniverseService.celestial(player, true)
                : CelestialSystem.position(CelestialSystem.Body.MOON);
        // Argument order: planet id, x y z, origin x z, altitude, inSpace, planetary, face,
        // effective then requested speed, terrainReady, planet center x y z, orientation
        // quaternion x y z w, sun x y z, moon x y z. The empty payload array fills sendToPlayer's
        // varargs, so only this one packet is sent.
        PacketDistributor.sendToPlayer(player, new SpaceSyncPacket(planetId, x, y, z,
                        originX, originZ, altitude, inSpace, planetary, face,
                        flight.effective(), flight.requested(), terrainReady,
                        aster.x, aster.y, aster.z,
                        orientation.x, orientation.y, orientation.z, orientation.w,
                        sun.x, sun.y, sun.z, moon.x, moon.y, moon.z),
                new net.minecraft.network.protocol.common.custom.CustomPacketPayload[0]);
    }

    /** Space-flight settings for one player, or OFF when space flight is disabled. */
    public static FlightSettings flightSettings(ServerPlayer player) {
        // Player data is loaded on every call rather than cached, so a change to the stored speed
        // or the enabled flag shows up on the next sync.
        SpaceData data = SpaceData.load(player);
        // Disabled flight short-circuits to OFF whatever speed is stored. No UniverseTravel lookup
        // happens in that case.
        if (!data.spaceFlyEnabled) return FlightSettings.OFF;
        // The first value is the stored speed unchanged. The second is what
        // UniverseTravel.localFlightSpeed derives for this player from that same stored speed, so
        // the two can differ by location.
        return new FlightSettings(data.spaceFlySpeed,
                UniverseTravel.localFlightSpeed(player, data.spaceFlySpeed));
    }

    /** Sends the player's current space-flight settings together with the flight-assist and build-flight state. */
    public static void syncFlight(ServerPlayer player, boolean resetMotion) {
        // The first flag is true if either build flight or flight assist is on; the second is
        // build flight alone. So build flight always implies the first flag. For example, build
        // off with assist on gives (true, false), and build on gives (true, true) whatever the
        // assist setting is.
        PacketDistributor.sendToPlayer(player, new SpaceFlightSettingsPacket(
                flightSettings(player), resetMotion,
                BuildFlight.enabled(player) || UniverseTravel.flightAssistEnabled(player),
                BuildFlight.enabled(player)),
                new net.minecraft.network.protocol.common.custom.CustomPacketPayload[0]);
    }

    private SpaceNetwork() {
    }
}
