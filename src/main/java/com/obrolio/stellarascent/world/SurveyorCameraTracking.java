/*
 * Keeps a server-side map from camera endpoint id to a Track, which makes an Advanced Camera
 * follow a target. The target is either a satellite contact picked at a Surveyor through start, or
 * a view picked by hand through optical. tick re-checks every track once per game tick and calls
 * update. update finds where the target lies from the camera, slews the orientation toward it,
 * eases the zoom, turns the camera mount and stores the results on the Track. packet, scan and
 * scanRay read that stored state, so they report nothing for a camera until update has succeeded
 * at least once.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.network.CameraOpticalPacket;
import com.obrolio.stellarascent.network.CameraTrackingPacket;
import com.obrolio.stellarascent.physics.CameraLensRay;
import com.obrolio.stellarascent.physics.CameraLockGeometry;
import com.obrolio.stellarascent.physics.CameraMagnification;
import com.obrolio.stellarascent.physics.CameraOptics;
import com.obrolio.stellarascent.physics.CameraSlew;
import com.obrolio.stellarascent.physics.SurveyorCameraAim;
import com.obrolio.stellarascent.physics.SurveyorConnection;
import com.obrolio.stellarascent.universe.AsteroidCatalog;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.GalacticModel;
import com.obrolio.stellarascent.universe.GalacticState;
import com.obrolio.stellarascent.universe.ImpactRuntime;
import com.obrolio.stellarascent.universe.MeteorField;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.RockOrigin;
import com.obrolio.stellarascent.universe.StellarRemnants;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseFrames;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.world.discovery.CameraSurvey;
import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.obrolio.stellarascent.world.discovery.DiscoveryService;
import com.obrolio.stellarascent.world.discovery.RockDiscovery;
import com.obrolio.stellarascent.world.huge.CreatureOcclusion;
import com.obrolio.stellarascent.world.huge.HugePlanetDynamics;
import com.obrolio.stellarascent.world.huge.StellarSizes;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class SurveyorCameraTracking {
	/**
	 * Per-camera tracking state; source is null for a hand-picked track made by optical; mount,
	 * yaw, pitch and zoom hold what update last wrote to the camera, so tick can tell when
	 * something else has moved it.
	 */
	private static final class Track {
		final AsteroidSurveyorBlockEntity source;
		final UUID contact;
		final String discovery;
		String name;
		CameraOpticalPacket manual;
		/**
		 * Rotation from the camera's local frame, including any sub-level orientation, into cosmic
		 * space; set by update and used by scan to turn a client view back into local space.
		 */
		Quaterniond toCosmic;
		/**
		 * eye is the lens position and point the target centre, both in frame coordinates; visible
		 * tests the segment between them for blocking bodies.
		 */
		Vec3 eye;
		Vec3 point;
		int viewSystem;
		SatelliteContact signal;
		/**
		 * Target centre relative to the lens in camera-local space; it stays null until the first
		 * successful update, and packet and scan treat null as not tracking.
		 */
		Vector3d relative;
		Vector3d velocity = new Vector3d();
		long tick;
		long rockId;
		long seed;
		/**
		 * radius is what clients receive and is zeroed for hand-picked targets other than rocks;
		 * physicalRadius is the radius used for the scan hit test.
		 */
		double radius;
		double physicalRadius;
		int color = 0x888888;
		BlockState mount;
		float yaw;
		float pitch;
		double zoom;
		boolean autoZoom = true;
		final CameraSlew slew = new CameraSlew();
		Quaterniond offset = new Quaterniond();

		Track(AsteroidSurveyorBlockEntity source, SatelliteContact signal, String name) {
			this.source = source;
			this.contact = signal.id();
			this.discovery = signal.discoveryId();
			this.signal = signal;
			this.name = name;
		}
	}

	/**
	 * Reuses the existing track only when system, kind, target and seed all match, so repeated
	 * packets for the same target keep their slew state; otherwise a new hand-picked track starts
	 * from the previous orientation, or from initial. If the first update fails, the entry is
	 * removed, so a failed switch also drops the earlier track.
	 */
	public static void optical(
			ServerPlayer player, AdvancedCameraBlockEntity camera, CameraOpticalPacket packet
	) {
		Track prior = TRACKS.get(camera.endpoint());
		boolean same = prior != null && prior.manual != null
				&& prior.manual.system() == packet.system()
				&& prior.manual.kind() == packet.kind() && prior.manual.target() == packet.target()
				&& prior.manual.seed() == packet.seed();
		Track t = same ? prior : new Track(null, new SatelliteContact(UUID.randomUUID(), "",
				packet.system(), true, packet.kind() == 2, Vec3.ZERO, Vec3.ZERO, 0, 0L), "");
		if (!same) {
			t.slew.reset(prior != null && prior.slew.orientation() != null ? prior.slew.orientation() : initial(camera));
		}
		t.manual = packet;
		// Zoom set by the player turns off auto zoom; storing the zoom the camera actually took
		// stops tick's mount check from dropping the track.
		t.autoZoom = false;
		camera.optics(packet.zoom(), packet.fov(), packet.aspect());
		t.zoom = camera.zoom();
		TRACKS.put(camera.endpoint(), t);
		if (!update(camera, t)) TRACKS.remove(camera.endpoint());
	}

	/**
	 * One track per camera endpoint; start and optical replace any existing entry for that camera.
	 */
	private static final Map<UUID, Track> TRACKS = new HashMap<>();

	public static void reset() { TRACKS.clear(); }
	public static void stop(UUID camera) { TRACKS.remove(camera); }
	public static boolean tracking(UUID camera) { return TRACKS.containsKey(camera); }

	public static boolean connected(AsteroidSurveyorBlockEntity source, UUID camera) {
		return SurveyorConnection.cameras(source).stream().anyMatch(c -> c.endpoint().equals(camera));
	}

	/**
	 * Returns the most recently seen eligible contact, or null when the Surveyor is removed, not
	 * live or not on a server level, or when its satellite is missing or unpowered.
	 */
	public static SatelliteContact signal(
			AsteroidSurveyorBlockEntity source, UUID contact, String discovery
	) {
		if (source.isRemoved() || !source.live() || !(source.getLevel() instanceof ServerLevel level)) return null;
		SatelliteBlockEntity sat = SurveyorConnection.satellite(source);
		if (sat == null || !sat.powered()) return null;
		return sat.contacts().stream()
				.filter(c -> eligible(c, level.getGameTime(), contact, discovery))
				.max(Comparator.comparingLong(SatelliteContact::seen)).orElse(null);
	}

	/**
	 * A contact must be an asteroid, cosmic and fresh, and must match either by id or, when
	 * discovery is not blank, by discovery id; so a contact seen again under a new id still
	 * matches by its discovery.
	 */
	static boolean eligible(SatelliteContact c, long now, UUID contact, String discovery) {
		return c.asteroid() && c.cosmic() && c.fresh(now)
				&& (c.id().equals(contact) || !discovery.isBlank() && discovery.equals(c.discoveryId()));
	}

	/**
	 * Returns an empty string on success, otherwise a message for the player; when endpoint is
	 * null, the first wired camera whose refreshPower is true is used.
	 */
	public static String start(
			ServerPlayer player, AsteroidSurveyorBlockEntity source, UUID contact, UUID endpoint
	) {
		SatelliteContact signal = signal(source, contact, "");
		if (signal == null) return "Select an asteroid or comet with a live satellite signal.";
		List<AdvancedCameraBlockEntity> cameras = SurveyorConnection.cameras(source);
		AdvancedCameraBlockEntity camera = cameras.stream()
				.filter(c -> (endpoint == null || endpoint.equals(c.endpoint())) && c.refreshPower())
				.findFirst().orElse(null);
		if (camera == null) return "Wire a powered Advanced Camera to this Surveyor first.";
		String name = DiscoveryData.get(player).name(signal.discoveryId(), signal.name());
		Track track = new Track(source, signal, name);
		track.slew.reset(initial(camera));
		TRACKS.put(camera.endpoint(), track);
		if (!update(camera, track)) {
			TRACKS.remove(camera.endpoint());
			return "The contact is no longer available or is outside the camera mount range.";
		}
		return "";
	}

	/**
	 * tick is -1 when the camera is not loaded; the target key is the discovery id for Surveyor
	 * tracks, or "kind:system:target:seed" for hand-picked ones, e.g. kind 2, system 3, target 17,
	 * seed 42 gives "2:3:17:42".
	 */
	public static CameraTrackingPacket packet(UUID camera) {
		Track t = TRACKS.get(camera);
		WirelessCameraBlockEntity raw = WirelessCameraBlockEntity.loaded(camera);
		long tick = raw == null ? -1L : raw.getLevel().getGameTime();
		if (t == null || t.relative == null || raw == null) {
			return new CameraTrackingPacket(camera, false, "", Vec3.ZERO, Vec3.ZERO, 1.0,
					0L, 0L, 0.0, 0x888888, new Quaterniond(), "", tick);
		}
		return new CameraTrackingPacket(camera, true, t.name, vec(t.relative),
				vec(t.velocity), raw.zoom(), t.rockId, t.seed, t.radius, t.color,
				new Quaterniond(t.offset), t.manual == null ? t.discovery
				: t.manual.kind() + ":" + t.manual.system() + ":" + t.manual.target()
				+ ":" + t.manual.seed(), t.tick);
	}

	/**
	 * True for Surveyor tracks and for every hand-picked kind except 0, the plain sky or terrain
	 * view.
	 */
	public static boolean targeted(UUID endpoint) {
		Track t = TRACKS.get(endpoint);
		return t != null && (t.manual == null || t.manual.kind() != 0);
	}

	public static CompoundTag scan(UUID endpoint, ServerPlayer player) {
		return scan(endpoint, player, null);
	}

	/**
	 * Returns null unless the pointing falls on the target and no body blocks the line of sight; a
	 * client view is mapped back into camera-local space with the conjugate of toCosmic.
	 */
	public static CompoundTag scan(
			UUID endpoint, ServerPlayer player, CameraOpticalPacket view
	) {
		Track t = TRACKS.get(endpoint);
		if (t == null || t.relative == null || t.slew.orientation() == null) return null;
		double radius = t.physicalRadius;
		WirelessCameraBlockEntity raw = WirelessCameraBlockEntity.loaded(endpoint);
		if (raw == null) return null;
		if (view != null && (!view.valid() || view.system() != t.viewSystem)) return null;
		Quaterniond pointing = view != null
				? new Quaterniond(t.toCosmic).conjugate().mul(view.cosmic())
				: t.slew.orientation();
		// Hit margin is 2% of the current field of view in radians, e.g. a 10° view gives about
		// 0.1745 × 0.02 ≈ 0.0035 rad.
		double padding = Math.toRadians(
				CameraMagnification.fov(raw.baseFov(), raw.zoom())) * 0.02;
		UniverseSavedData data = UniverseSavedData.get(player.serverLevel());
		boolean hit = CameraLockGeometry.hits(pointing, t.relative, radius, padding);
		// In a huge world, a hand-picked planet is tested as a cube turned by its current spin,
		// which is expressed in camera-local space.
		if (t.manual != null && t.manual.kind() == 1 && data.hugeWorld()) {
			UniverseRegistry.Entry entry = UniverseRegistry.find(
					t.manual.system(), (int) t.manual.target());
			if (entry != null && entry.spec().kind() != UniverseCatalog.Kind.STAR) {
				Quaterniond spin = HugePlanetDynamics.orientation(
						(ServerLevel) raw.getLevel(), entry.planet(), raw.getLevel().getGameTime());
				Quaterniond local = new Quaterniond(t.toCosmic).conjugate().mul(spin);
				hit = CameraLockGeometry.hitsCube(pointing, t.relative, radius, local, padding);
			}
		}
		if (!hit) return null;
		if (!visible(t, data, (ServerLevel) raw.getLevel())) return null;
			// Kind 1 scans a catalog body; kind 3 scans the local remnant, falling back to the
			// galactic state; kind 0 and any other kind give no scan. Surveyor tracks and kind 2
			// go on to the rock lookup below.
			if (t.manual != null && t.manual.kind() != 2) {
				if (t.manual.kind() == 1) {
					return DiscoveryService.body(player, UniverseRegistry.find(
							t.manual.system(), (int) t.manual.target()));
				}
				if (t.manual.kind() == 3) {
					GalacticState.Hole hole = StellarRemnants.local(
							data, t.manual.system(),
							raw.getLevel().getGameTime()).stream()
							.filter(h -> h.galaxy() == t.manual.target()).findFirst().orElse(null);
					if (hole == null) hole = data.galactic().hole(
							(int) t.manual.target(), data.seconds());
					return DiscoveryService.blackHole(hole, data.hugeWorld());
				}
				return null;
			}
			AsteroidCatalog.Target rock = AsteroidCatalog.find(data,
					t.manual == null ? t.signal.system() : t.manual.system(), t.rockId, t.seed);
			return rock == null ? null : RockDiscovery.scan(data, rock);
	}

	/**
	 * Builds the survey lens ray without needing a track. The view comes from the client's view if
	 * given, else the tracked orientation, else the camera's initial aim combined with the frame
	 * and sub-level orientation. The ray is rejected when the mount cannot reach that direction.
	 */
	public static CameraSurvey.Ray scanRay(
			UUID endpoint, CameraOpticalPacket view
	) {
		if (!(WirelessCameraBlockEntity.loaded(endpoint) instanceof AdvancedCameraBlockEntity camera)
				|| !(camera.getLevel() instanceof ServerLevel)) return null;
		SubLevel body = Sable.HELPER.getContaining(camera);
		// The lens sits 0.0625 above the block centre and is moved into world space when the
		// camera rides a sub-level.
		Vec3 point = Vec3.atCenterOf(camera.getBlockPos()).add(0, 0.0625, 0);
		if (body != null) point = body.logicalPose().transformPosition(point);
		SatelliteRelays.Frame frame = SatelliteRelays.cameraFrame(camera, point);
		if (!frame.cosmic()) return null;
		Quaterniond cosmic;
		if (view != null) {
			if (!view.valid() || view.system() != frame.system()) return null;
			cosmic = new Quaterniond(view.cosmic());
		} else {
			Track t = TRACKS.get(endpoint);
			if (t != null && t.toCosmic != null && t.slew.orientation() != null) {
				cosmic = new Quaterniond(t.toCosmic).mul(t.slew.orientation());
			} else {
				cosmic = new Quaterniond(frame.toCosmic());
				if (body != null) cosmic.mul(body.logicalPose().orientation());
				cosmic.mul(initial(camera));
			}
		}
		// Removes the frame rotation and then the sub-level rotation, leaving a camera-local
		// direction for the mount reach test.
		Quaterniond local = new Quaterniond(frame.toCosmic()).conjugate().mul(cosmic);
		if (body != null) {
			local.premul(new Quaterniond(body.logicalPose().orientation()).conjugate());
		}
		if (!SurveyorCameraAim.aim(local.transform(new Vector3d(0, 0, -1)),
				1e-12, camera.baseFov(), camera.aspect()).reachable()) return null;
		var ray = CameraLensRay.create(new Vector3d(
				point.x, point.y, point.z), new Vector3d(frame.position().x, frame.position().y,
				frame.position().z), frame.toCosmic(), cosmic, frame.units());
		return new CameraSurvey.Ray(frame.system(), vec(ray.observer()), vec(ray.cosmic()),
				vec(ray.scene()), vec(ray.lens()));
	}

	public static void lens(UUID endpoint, double zoom, float fov, float aspect) {
		Track t = TRACKS.get(endpoint);
		WirelessCameraBlockEntity c = WirelessCameraBlockEntity.loaded(endpoint);
		if (t == null || c == null) return;
		t.autoZoom = false;
		c.optics(zoom, fov, aspect);
		t.zoom = c.zoom();
	}

	/**
	 * Iterates over a copy so entries can be removed during the loop.
	 */
	public static void tick() {
		for (Map.Entry<UUID, Track> e : List.copyOf(TRACKS.entrySet())) {
			WirelessCameraBlockEntity raw = WirelessCameraBlockEntity.loaded(e.getKey());
			Track t = e.getValue();
			if (!(raw instanceof AdvancedCameraBlockEntity camera)
					|| !camera.powered() || t.source != null && (t.source.isRemoved()
					|| t.source.getLevel() != camera.getLevel())) {
				TRACKS.remove(e.getKey());
				continue;
			}
			// Any change to block state, yaw (wrapped, 0.001°), pitch or zoom beyond what update
			// last wrote ends the track; the zoom tolerance is relative, e.g. zoom 200 allows 200
			// × 0.00001 = 0.002.
			if (t.mount != null && (!t.mount.equals(camera.getBlockState())
					|| Math.abs(Mth.wrapDegrees(camera.aimYaw() - t.yaw)) > 0.001
					|| Math.abs(camera.aimPitch() - t.pitch) > 0.001
					|| Math.abs(camera.zoom() - t.zoom) > Math.max(1.0, t.zoom) * 0.00001)) {
				TRACKS.remove(e.getKey());
				continue;
			}
			long now = camera.getLevel().getGameTime();
			// Every fifth game tick the Surveyor contact and the camera wiring are checked again.
			if (t.source != null && now % 5L == 0L) {
				t.signal = signal(t.source, t.contact, t.discovery);
				if (t.signal == null || !connected(t.source, e.getKey())) {
					TRACKS.remove(e.getKey());
					continue;
				}
			}
			// && binds tighter than ||, so only Surveyor tracks fail on a stale signal, and update
			// is skipped once that check has already removed the track.
			if (t.source != null && !t.signal.fresh(now) || !update(camera, t)) TRACKS.remove(e.getKey());
		}
	}

	/**
	 * Returns false to end the track. It works out target and aim points in the camera frame,
	 * checks that the mount can reach them, slews, clamps and zooms, then writes the camera and
	 * records the new state on the track.
	 */
	private static boolean update(AdvancedCameraBlockEntity camera, Track track) {
		if (!(camera.getLevel() instanceof ServerLevel level)) return false;
		SubLevel body = Sable.HELPER.getContaining(camera);
		Vec3 point = Vec3.atCenterOf(camera.getBlockPos()).add(0, 0.0625, 0);
		if (body != null) point = body.logicalPose().transformPosition(point);
		SatelliteRelays.Frame frame = SatelliteRelays.cameraFrame(camera, point);
		if (!frame.cosmic()) return false;
		UniverseSavedData data = UniverseSavedData.get(level);
		SatelliteContact contact = track.signal;
		long now = level.getGameTime();
		double age = data.age(now);
		// Starts from the contact's own prediction and size; a catalog rock found below replaces
		// both.
		Vec3 target = contact.predicted(now);
		double radius = contact.size() * frame.units();
		track.rockId = contact.rockId();
		// The rock seed is stored as hex after the discovery id prefix
		if (track.manual == null && !contact.discoveryId().isBlank()) try {
			// A discovery id that is too short or not hex leaves the contact prediction in place;
			// a seed that parses but has no catalog rock ends the track.
			long seed = Long.parseUnsignedLong(contact.discoveryId().substring(9), 16);
			track.seed = seed;
			AsteroidCatalog.Target rock = AsteroidCatalog.find(
					data, contact.system(), contact.rockId(), seed);
			if (rock == null) return false;
			if (rock != null) {
				target = rock.position(age);
				radius = rock.radius() / 4.508364648312666E06;
				track.rockId = rock.id();
				track.color = rock.material().color();
			}
		} catch (NumberFormatException | IndexOutOfBoundsException ignored) {}
		// A contact from another system is moved by the difference of the two system centres plus
		// their relative velocity times age.
		if (track.manual == null && contact.system() != frame.system()) {
			OrbitalGravity.State from = data.center(contact.system());
			OrbitalGravity.State to = data.center(frame.system());
			target = target.add(CollisionPhysics.position(from)
					.subtract(CollisionPhysics.position(to)))
					.add(CollisionPhysics.velocity(from)
					.subtract(CollisionPhysics.velocity(to)).scale(age));
		}
		Vec3 aimTarget = target;
		// Hand-picked targets must lie in the camera's current system; target is the body centre,
		// while aimTarget may be an anchored point away from it.
		if (track.manual != null) {
			CameraOpticalPacket m = track.manual;
			if (m.system() != frame.system()) return false;
			track.seed = 0L;
			track.rockId = 0L;
			radius = 0.000000000001;
			// Rejects indices outside the system's body list and bodies no longer alive; the
			// anchor is scaled by the radius and turned by the body's spin, giving a point that
			// moves with the body.
			if (m.kind() == 1) {
				var bodies = data.catalog().system(m.system()).bodies();
				if (m.target() < 0L || m.target() >= bodies.size()) return false;
				int id = (int) m.target();
				var spec = bodies.get(id);
				if (!ImpactRuntime.alive(m.system(), id)) return false;
				target = CollisionPhysics.position(data.bodyNow(m.system(), id, now));
				radius = StellarSizes.radiusAU(spec, data.hugeWorld());
				var entry = UniverseRegistry.find(m.system(), id);
				Quaterniond spin = data.hugeWorld()
						? HugePlanetDynamics.orientation(level, entry.planet(), now)
						: UniverseFrames.surfaceToCosmic(entry.planet(), now);
				Vector3d anchor = spin.transform(new Vector3d(
						m.anchor().x, m.anchor().y, m.anchor().z).mul(radius));
				aimTarget = target.add(anchor.x, anchor.y, anchor.z);
				track.name = spec.name();
			} else if (m.kind() == 2) {
				AsteroidCatalog.Target rock = AsteroidCatalog.find(
						data, m.system(), m.target(), m.seed());
				if (rock == null) return false;
				target = rock.position(age);
				radius = rock.radius() / 4.508364648312666E06;
				aimTarget = target.add(m.anchor().scale(radius));
				track.rockId = rock.id();
				track.seed = rock.seed();
				track.color = rock.material().color();
				track.name = RockOrigin.name(rock.seed());
			} else if (m.kind() == 3) {
				GalacticState.Hole hole = StellarRemnants.local(data, m.system(),
						now).stream().filter(h -> h.galaxy() == m.target())
						.findFirst().orElse(null);
				if (hole == null) {
					hole = data.galactic().hole((int) m.target(), data.seconds() + age);
					target = hole.position().subtract(CollisionPhysics.position(
							data.location(m.system())))
							.subtract(CollisionPhysics.velocity(data.location(m.system()))
							.scale(age));
				} else {
					target = hole.position();
				}
				radius = GalacticModel.horizon(hole.mass()) * 15.0;
				aimTarget = target;
				track.name = "Black hole";
			} else {
				Vector3d direction = new Quaterniond(m.cosmic()).transform(new Vector3d(0, 0, -1));
				target = frame.position().add(direction.x, direction.y, direction.z);
				aimTarget = target;
				track.name = m.terrain() ? "Local terrain" : "Sky view stabilised";
			}
		}
		// Both the aim point and the centre are turned into scene directions, then taken out of
		// sub-level rotation so they are relative to the camera block.
		Vec3 delta = frame.sceneDirection(aimTarget.subtract(frame.position()));
		Vec3 centreDelta = frame.sceneDirection(target.subtract(frame.position()));
		Vector3d local = new Vector3d(delta.x, delta.y, delta.z);
		Vector3d centreLocal = new Vector3d(centreDelta.x, centreDelta.y, centreDelta.z);
		if (body != null) {
			body.logicalPose().orientation().transformInverse(local);
			body.logicalPose().orientation().transformInverse(centreLocal);
		}
		var aim = SurveyorCameraAim.aim(local, radius, camera.baseFov(), camera.aspect());
		if (!aim.reachable()) return false;
		// The first update uses 0.05 s; later ones convert elapsed ticks to seconds capped at 0.1,
		// e.g. 3 ticks gives 0.15, which becomes 0.1.
		double dt = track.tick == 0L ? 0.05
				: Math.clamp((now - track.tick) / 20.0, 0.0, 0.1);
		Quaterniond desired = SurveyorCameraAim.rotation(local);
		// For hand-picked views, the chosen cosmic orientation is kept and rotated by the smallest
		// turn that points its forward at the target, so its roll is kept.
		if (track.manual != null) {
			Quaterniond stable = new Quaterniond(frame.toCosmic()).conjugate()
					.mul(track.manual.cosmic());
			if (body != null) stable.premul(new Quaterniond(body.logicalPose().orientation()).conjugate());
			Vector3d before = stable.transform(new Vector3d(0, 0, -1));
			desired = stable.premul(new Quaterniond().rotationTo(
					before, new Vector3d(local).normalize())).normalize();
		}
		// One pixel is taken as the field of view in radians over 108; the slew stops within 0.2
		// pixel, e.g. 54° gives about 0.00873 rad per pixel and a tolerance of about 0.00175 rad.
		double pixel = Math.toRadians(CameraMagnification.fov(camera.baseFov(), camera.zoom())) / 108.0;
		Quaterniond pointing = track.slew.advance(desired, dt, pixel * 0.2);
		// When the mount limit clamps the pointing, the slew is reset to the clamped orientation
		// so it does not keep driving past the limit.
		Quaterniond allowed = SurveyorCameraAim.limit(pointing);
		if (CameraSlew.angle(pointing, allowed) > 1.0E-13) {
			pointing = allowed;
			track.slew.reset(pointing);
		}
		Vector3d forward = pointing.transform(new Vector3d(0, 0, -1));
		var mechanical = SurveyorCameraAim.aim(forward, 0.000000000001, camera.baseFov(), camera.aspect());
		// Both vectors are shifted to start at the lens, 0.40 × frame.units ahead along forward,
		// rather than at the block.
		local.sub(new Vector3d(forward).mul(0.40 * frame.units()));
		centreLocal.sub(new Vector3d(forward).mul(0.40 * frame.units()));
		// Rotation from the centre direction to the actual pointing, which clients use to draw the
		// target off-centre.
		track.offset.set(pointing).mul(SurveyorCameraAim.rotation(centreLocal).conjugate()).normalize();
		double goalZoom = track.autoZoom ? Math.min(aim.zoom(), SurveyorCameraAim.visibleZoom(
				local, radius, pointing, camera.baseFov(), camera.aspect())) : camera.zoom();
		// Eases zoom in log space with a 0.40 s time constant: the step fraction is 1 −
		// e^(−dt/0.4), so dt 0.05 gives about 0.1175, and zoom 1 heading for 100 moves to about
		// e^(4.605 × 0.1175) ≈ 1.72.
		double nextZoom = Math.exp(Math.log(Math.max(1.0, camera.zoom())) + (Math.log(Math.max(1.0, goalZoom))
				- Math.log(Math.max(1.0, camera.zoom()))) * -Math.expm1(-dt / 0.40));
		// Change in the relative position since the last update, scaled from ticks to per-second
		// units.
		if (track.relative != null && now > track.tick) {
			track.velocity.set(centreLocal).sub(track.relative).mul(20.0 / (now - track.tick));
		}
		Vector3d lens = new Vector3d(forward).mul(0.40 * frame.units());
		if (body != null) body.logicalPose().orientation().transform(lens);
		frame.toCosmic().transform(lens);
		track.toCosmic = new Quaterniond(frame.toCosmic());
		if (body != null) track.toCosmic.mul(body.logicalPose().orientation());
		track.eye = frame.position().add(lens.x, lens.y, lens.z);
		track.point = target;
		track.viewSystem = frame.system();
		track.relative = centreLocal;
		track.tick = now;
		track.physicalRadius = radius;
		// physicalRadius keeps the value for scan hit tests; clients get zero for hand-picked
		// targets except rocks.
		track.radius = track.manual != null && track.manual.kind()
				!= 2 ? 0.0 : radius;
		// The camera is written first, and its resulting state is then recorded, so that tick's
		// mount check compares against the values the camera actually holds.
		camera.optics(nextZoom, camera.baseFov(), camera.aspect());
		camera.aim(mechanical.yaw(), mechanical.pitch());
		track.mount = camera.getBlockState();
		track.yaw = camera.aimYaw();
		track.pitch = camera.aimPitch();
		track.zoom = camera.zoom();
		return true;
	}

	/**
	 * False when any body in the view system blocks the segment from eye to point. The targeted
	 * body, black holes and bodies of zero radius are skipped. Huge-world planets use a core test
	 * in their own spun frame scaled to unit radius; others use a segment-sphere test with the
	 * radius reduced by 0.1%.
	 */
	private static boolean visible(
			Track track, UniverseSavedData data, ServerLevel level
	) {
		if (track.eye == null || track.point == null) return false;
		var specs = data.catalog().system(track.viewSystem).bodies();
		for (int id = 0; id < specs.size(); id++) {
			if (track.manual != null && track.manual.kind()
					== 1 && track.manual.target() == id) continue;
			var spec = specs.get(id);
			if (StellarRemnants.blackHole(spec, data.seconds())) continue;
			double radius = StellarSizes.radiusAU(spec, data.hugeWorld());
			if (radius <= 0.0) continue;
			Vec3 center = CollisionPhysics.position(
					data.bodyNow(track.viewSystem, id, level.getGameTime()));
			if (data.hugeWorld() && spec.kind() != UniverseCatalog.Kind.STAR) {
				var entry = UniverseRegistry.find(track.viewSystem, id);
				if (entry != null) {
					Quaterniond inverse = HugePlanetDynamics.orientation(
							level, entry.planet(), level.getGameTime()).conjugate();
					Vector3d from = inverse.transform(new Vector3d(
							track.eye.x - center.x, track.eye.y - center.y,
							track.eye.z - center.z)).div(radius);
					Vector3d to = inverse.transform(new Vector3d(
							track.point.x - center.x, track.point.y - center.y,
							track.point.z - center.z)).div(radius);
					if (CreatureOcclusion.blockedByCore(from, to, 0.999)) return false;
				}
			} else if (MeteorField.intersects(track.eye, track.point,
					center, radius * 0.999)) return false;
		}
		return true;
	}

	/**
	 * Starting orientation: the current mount aim if the camera has been aimed, otherwise the
	 * block's facing run through the mount's aim limits.
	 */
	private static Quaterniond initial(AdvancedCameraBlockEntity camera) {
		if (camera.aimed()) return new Quaterniond(
				CameraOptics.rotation(camera.aimYaw(), camera.aimPitch()));
		Direction f = camera.getBlockState().getValue(BlockStateProperties.FACING);
		SurveyorCameraAim.Aim aim = SurveyorCameraAim.aim(
				new Vector3d(f.getStepX(), f.getStepY(), f.getStepZ()),
			0.000000000001, camera.baseFov(), camera.aspect());
		return new Quaterniond(CameraOptics.rotation(aim.yaw(), aim.pitch()));
	}

	private static Vec3 vec(Vector3d p) { return new Vec3(p.x, p.y, p.z); }

	private SurveyorCameraTracking() {}
}
