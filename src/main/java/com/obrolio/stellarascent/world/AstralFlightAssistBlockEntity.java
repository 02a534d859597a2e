/*
 * Holds one flight-assist block's state: the target (a planet index, a discovery, a beacon or
 * coordinates), the flight mode with its heading or orbit lock, the redstone input action and
 * arrival output, and display telemetry. Other code pushes live readings in through the telemetry,
 * visual, autopilotTelemetry and estimatedArrival setters and reads the configuration back.
 * Persistent state goes through write and read, while getUpdateTag adds display-only values that
 * read restores with defaults. Clients interpolate progress and direction over the five ticks
 * between the regular updates, and server-side instances register themselves in LOADED while
 * loaded.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.physics.AutopilotOrbit;
import com.obrolio.stellarascent.physics.AutopilotPower;
import com.obrolio.stellarascent.physics.AutopilotWire;
import com.obrolio.stellarascent.physics.FlightEta;
import com.obrolio.stellarascent.physics.PilotRedstoneLatch;
import com.obrolio.stellarascent.physics.WiredPilot;
import com.obrolio.stellarascent.world.automation.ArrivalTrigger;
import com.obrolio.stellarascent.world.automation.PilotInput;
import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.obrolio.stellarascent.world.navigation.SpaceCoordinates;
import com.obrolio.stellarascent.world.party.PartyService;
import com.obrolio.stellarascent.world.research.ResearchService;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.joml.Quaterniond;

public final class AstralFlightAssistBlockEntity extends SmartBlockEntity implements WiredPilot {
	/**
	 * The same storage is returned by power() and handed out by powerInput, but powerInput only
	 * hands it to a wire connected to this block.
	 */
	public final AutopilotPower power = new AutopilotPower();
	/**
	 * Records telemetry changes between the five-tick send windows so that a change seen on an off
	 * tick is still sent later.
	 */
	private boolean pendingPilotUpdate;
	private boolean autopilot;
	private boolean redstonePowered;
	private final PilotRedstoneLatch redstoneLatch = new PilotRedstoneLatch();
	/**
	 * refreshRedstone ignores input until the game time reaches this tick, which is set five ticks
	 * after load.
	 */
	private long redstoneReadyTick;
	private boolean arrivalEnabled;
	private boolean stopOnArrival;
	/**
	 * arrivalSignal is the current output level, and arrivalInside is the in-range result from the
	 * previous arrival() call, so only an entry into range fires. arrivalPulse counts the
	 * remaining output calls, starting from 10.
	 */
	private boolean arrivalSignal;
	private boolean arrivalInside;
	private int arrivalPulse;
	private double arrivalRange = 3000.0;
	private PilotInput inputAction = PilotInput.FOLLOW;
	private UUID progressOwner;
	private Mode mode = Mode.TRAVEL;
	private Quaterniond headingLock;
	private AutopilotOrbit.Lock orbitLock;
	private String autopilotStatus = "READY";
	private int engines;
	private String controls = "";
	/**
	 * Client-side snapshot taken when a packet arrives, used as the starting point for
	 * interpolation toward the new values.
	 */
	private double previousProgress;
	private long receivedTick;
	private org.joml.Vector3d previousDirection = new org.joml.Vector3d(1, 0, 0);
	private boolean assisting;
	private double distance;
	private double initialDistance;
	private double closing;
	/**
	 * Infinity means no usable estimate.
	 */
	private double etaSeconds = Double.POSITIVE_INFINITY;
	private double closingAcceleration;
	/**
	 * Long.MIN_VALUE marks that no previous closing-speed sample exists.
	 */
	private long closingTick = Long.MIN_VALUE;
	private org.joml.Vector3d direction = new org.joml.Vector3d(1, 0, 0);
	private org.joml.Vector3d motion = new org.joml.Vector3d();
	private double speed;
	private double heading;
	private double pitch;
	private double remaining;
	private String targetKind = "coordinates";
	private String targetName = "Destination";
	private long targetSeed;
	/**
	 * -1 means no planet, both for the preview and the selected target.
	 */
	private int previewPlanet = -1;
	private int targetPlanet = -1;
	private UUID targetBeacon;
	private String targetDiscovery = "";
	private SpaceCoordinates coordinates;

	@Override public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}
	/**
	 * Returns power only when the neighbour on that side is in a loaded chunk, is an
	 * AutopilotWire, and reports this block's position as its support. Otherwise, including for a
	 * null side or level, it returns null.
	 */
	public IEnergyStorage powerInput(Direction side) {
		if (side == null || level == null) return null;
		var connector = worldPosition.relative(side);
		return level.hasChunkAt(connector)
				&& level.getBlockEntity(connector) instanceof AutopilotWire wire
				&& wire.stellar$support().equals(worldPosition)
				? power : null;
	}
	public AutopilotPower power() { return power; }
	public boolean arrivalEnabled() { return arrivalEnabled; }
	public boolean stopOnArrival() { return stopOnArrival; }
	public boolean arrivalSignal() { return arrivalSignal; }
	public double arrivalRange() { return arrivalRange; }
	public PilotInput inputAction() { return inputAction; }
	public void automation(boolean enabled, double range, boolean stop, int action) {
		// The action must be a valid index into PilotInput's values. The range must be finite and
		// between 0 and 1e24, the same bounds read applies.
		if (!Double.isFinite(range) || range < 0.0 || range > 1E24 || action < 0 || action >= PilotInput.values().length)
			throw new IllegalArgumentException("Enter a finite distance from 0 to 1e24 blocks.");
		arrivalEnabled = enabled; arrivalRange = range; stopOnArrival = stop;
		// arrival(false, 0) clears the in-range memory and any pulse, and drops the output if it
		// was on.
		inputAction = PilotInput.read(action); arrival(false, 0); setChanged(); sendData();
	}
	public void arrival(boolean valid, double range) {
		// inside is true only with arrival enabled, a valid target, and ArrivalTrigger accepting
		// the range. The stop flag passed to it applies only in TRAVEL mode.
		var inside = arrivalEnabled && valid && ArrivalTrigger.ready(range,arrivalRange,stopOnArrival && mode==Mode.TRAVEL,speed);
		// Fires on the entry edge and only while autopilot is on. Example: entering range sets the
		// pulse to 10, and the output then stays high for ten calls, because each call reads the
		// pulse before decrementing it (10 down to 1).
		if (inside&&!arrivalInside&&autopilot) {
			arrivalPulse = 10; ResearchService.eventAt(this,"arrival");
			if (stopOnArrival&&autopilot) autopilot(false);
			setChanged();
		}
		arrivalInside=inside;
		// Disabling arrival or losing a valid target cancels any remaining pulse at once.
		if (!arrivalEnabled||!valid) arrivalPulse=0;
		var powered=arrivalPulse>0;
		if(arrivalPulse>0){arrivalPulse--;setChanged();}
		// Saving, syncing and neighbour updates happen only when the output level actually flips,
		// not on every call.
		if(powered==arrivalSignal)return; arrivalSignal=powered; setChanged(); sendData();
		if(level!=null&&!level.isClientSide) level.updateNeighborsAt(worldPosition,getBlockState().getBlock());
		// The block in front carries the strong signal, so its own neighbours are told as well.
		if(level!=null&&!level.isClientSide) level.updateNeighborsAt(worldPosition.relative(getBlockState().getValue(BlockStateProperties.FACING)),getBlockState().getBlock());
	}
	/**
	 * Marks the entity changed only when the owner differs.
	 */
	public void progressOwner(UUID owner) { if (!Objects.equals(progressOwner, owner)) { progressOwner = owner; setChanged(); } }
	/**
	 * Without a server level, for example on the client, it returns a fresh empty DiscoveryData.
	 */
	public DiscoveryData discoveries() { return level instanceof ServerLevel server ? PartyService.discoveries(server, progressOwner) : new DiscoveryData(); }
	public boolean headingHold() { return mode == Mode.HEADING; }
	/**
	 * Returns a copy, so callers cannot alter the stored lock.
	 */
	public Quaterniond headingLock() { return headingLock == null ? null : new Quaterniond(headingLock); }
	public void headingLock(Quaterniond value) { headingLock = new Quaterniond(value).normalize(); setChanged(); }
	public Mode mode() { return mode; }
	public boolean impacting() { return mode == Mode.IMPACT; }
	/**
	 * Setting the same mode returns early and keeps the locks. Any real change drops both the
	 * orbit and heading locks.
	 */
	public void mode(Mode value) {
		if (mode == value) return; mode = value; orbitLock = null; headingLock = null; setChanged(); sendData();
	}
	public boolean orbiting() { return mode == Mode.ORBIT; }
	public AutopilotOrbit.Lock orbitLock() { return orbitLock; }
	/**
	 * orbiting(false) switches to TRAVEL even from HEADING or IMPACT.
	 */
	public void orbiting(boolean value) { mode(value ? Mode.ORBIT : Mode.TRAVEL); }
	public void orbitLock(AutopilotOrbit.Lock value) { orbitLock = value; setChanged(); sendData(); }
	public boolean autopilot() { return autopilot; }
	public String autopilotStatus() { return autopilotStatus; }
	public int engines() { return engines; }
	public String controls() { return controls; }
	public void autopilot(boolean enabled) {
		// The locks are dropped only on an actual toggle. Clearing arrivalInside when enabling
		// lets a ship already in range fire an arrival on the next arrival() call.
		if (autopilot != enabled) { orbitLock = null; headingLock = null; if (enabled) arrivalInside = false; }
		autopilot = enabled; setChanged(); sendData();
	}
	public void refreshRedstone() {
		if (level == null || level.isClientSide || level.getGameTime() < redstoneReadyTick) return;
		// Returns without sampling when any of the six neighbouring positions is in an unloaded
		// chunk.
		for (var side : Direction.values()) if (!level.hasChunkAt(worldPosition.relative(side))) return;
		var input = level.hasNeighborSignal(worldPosition);
		// With arrival output enabled, only the rear face is read as input
		if (arrivalEnabled) {
			// Reads the block behind, facing away from the front block that carries the arrival
			// output.
			var rear = getBlockState().getValue(BlockStateProperties.FACING).getOpposite();
			input = level.getSignal(worldPosition.relative(rear), rear) > 0;
		}
		// A null result means the latch reports no change. Otherwise it is the new level, and
		// inputAction maps the current autopilot state and that level to the new state.
		var change = redstoneLatch.sample(input, level.getGameTime());
		if (change == null) return;
		redstonePowered = change; autopilot(inputAction.apply(autopilot, change)); setChanged(); sendData();
	}
	public void autopilotTelemetry(String status, int count, String keys) {
		// Fields are updated on every call, but data is sent only at game times divisible by 5.
		// Example: a change at tick 7 sets the pending flag and is sent at tick 10.
		var changed = !autopilotStatus.equals(status) || engines != count || !controls.equals(keys);
		autopilotStatus = status; engines = count; controls = keys; pendingPilotUpdate |= changed;
		if (pendingPilotUpdate && level != null && level.getGameTime() % 5L == 0L) {
			sendData();
			pendingPilotUpdate = false;
		}
	}
	public double etaSeconds() { return etaSeconds; }
	public void estimatedArrival(double seconds) {
		// Negative, NaN or infinite inputs become infinity. A block update then goes out every
		// fifth tick, but only while autopilot is on.
		etaSeconds = seconds >= 0 && Double.isFinite(seconds) ? seconds : Double.POSITIVE_INFINITY;
		if (autopilot && level != null && !level.isClientSide && level.getGameTime() % 5L == 0L)
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
	}
	public org.joml.Vector3d motion() { return new org.joml.Vector3d(motion); }
	public double speed() { return speed; }
	public double heading() { return heading; }
	public double pitch() { return pitch; }
	public double remaining() { return remaining; }
	public String targetKind() { return targetKind; }
	public String targetName() { return targetName; }
	public long targetSeed() { return targetSeed; }
	public int previewPlanet() { return previewPlanet; }
	public void telemetry(org.joml.Vector3d velocity, double bearing, double elevation, double left,
			String kind, String name, long seed, int planet) {
		// Speed is derived from the velocity length and remaining is clamped at 0. Nothing is
		// marked changed or sent here, so these values reach clients with the next update tag.
		motion.set(velocity); speed = velocity.length(); heading = bearing; pitch = elevation;
		remaining = Math.max(0.0, left); targetKind = kind; targetName = name; targetSeed = seed; previewPlanet = planet;
	}
	public boolean assisting() { return assisting; }
	public double distance() { return distance; }
	public double closing() { return closing; }
	/**
	 * Example: initial 1000 and distance 250 give 0.75. A distance above the initial value clamps
	 * to 0, and a zero initial distance gives 0.
	 */
	public double progress() { return initialDistance <= 0 ? 0 : Math.clamp(1 - distance / initialDistance, 0, 1); }
	private double blend(float partial) {
		// Fraction of the five-tick window since the last packet. Example: received at tick 100,
		// game time 102, partial 0.5 gives 0.5. Without a level it returns 1.
		return level == null ? 1 : Math.clamp((level.getGameTime() + partial - receivedTick) / 5.0, 0, 1);
	}
	public double progress(float partial) {
		return previousProgress + (progress() - previousProgress) * blend(partial);
	}
	public org.joml.Vector3d direction(float partial) {
		var v = new org.joml.Vector3d(previousDirection).lerp(direction, blend(partial));
		// Interpolating between nearly opposite directions can pass through zero length, so the
		// latest direction is used instead of normalizing.
		return v.lengthSquared() < 1.0e-12 ? direction() : v.normalize();
	}
	public org.joml.Vector3d direction() { return new org.joml.Vector3d(direction); }
	public void visual(boolean active, org.joml.Vector3d axis, double range, double speed) {
		var changed = assisting != active;
		assisting = active;
		if (active) {
			if (level != null) {
				var now = level.getGameTime();
				// Smoothed closing acceleration in blocks/s², reset after gaps longer than 10 ticks
				if (closingTick != Long.MIN_VALUE && now > closingTick && now - closingTick <= 10L) {
					// closing still holds the previous sample here, because it is overwritten
					// below, so the order matters. Example: closing 100, speed 110, 2 ticks apart
					// gives 100 blocks/s², and a smoothed value of 0 moves to 15.
					closingAcceleration += 0.15 * ((speed - closing) * 20.0 / (now - closingTick) - closingAcceleration);
				} else if (now != closingTick) closingAcceleration = 0.0;
				closingTick = now;
			}
			direction.set(axis).normalize();
			distance = range;
			closing = speed;
			// Captured only once per target; targetPlanet resets it to 0.
			if (initialDistance <= 0) initialDistance = range;
			// The ETA is computed here only when autopilot is off. It uses remaining from the last
			// telemetry call rather than range.
			if (!autopilot)
				estimatedArrival(FlightEta.accelerating(remaining,closing,closingAcceleration));
		} else {
			// Going inactive discards the acceleration history and the ETA.
			closingTick = Long.MIN_VALUE; closingAcceleration = 0; etaSeconds = Double.POSITIVE_INFINITY;
		}
		// Sends immediately when the assisting state flips, and every fifth tick otherwise while
		// active.
		if (level != null && (changed || active && level.getGameTime() % 5L == 0L))
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
	}
	public String targetDiscovery() { return targetDiscovery; }
	public void targetDiscovery(String value) {
		// targetPlanet(-1) first clears every other target and the autopilot, so the discovery,
		// beacon, coordinates and planet targets are mutually exclusive.
		targetPlanet(-1); targetDiscovery = value; setChanged();
		if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
	}
	public UUID targetBeacon() { return targetBeacon; }
	public void targetBeacon(UUID value) {
		targetPlanet(-1); targetBeacon = value; setChanged();
		if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
	}
	public SpaceCoordinates coordinates() { return coordinates; }
	public void coordinates(SpaceCoordinates value) {
		targetPlanet(-1); coordinates = value; setChanged();
		if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
	}
	public AstralFlightAssistBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlocks.ASTRAL_FLIGHT_ASSIST_ENTITY.get(), pos, state);
	}
	public int targetPlanet() { return targetPlanet; }
	public void targetPlanet(int value) {
		// Assigns autopilot directly instead of calling autopilot(false), so no sendData runs
		// here. The block update at the end carries the change instead.
		arrival(false,0); closingTick=Long.MIN_VALUE; closingAcceleration=0; etaSeconds=Double.POSITIVE_INFINITY; orbitLock = null;
		targetDiscovery = ""; targetBeacon = null; coordinates = null;
		targetPlanet = value; autopilot = false; assisting = false; initialDistance = 0; setChanged();
		if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
	}
	/**
	 * A concurrent set of server-side instances, added on load or un-removal and dropped in
	 * remove().
	 */
	public static final java.util.Set<AstralFlightAssistBlockEntity> LOADED = ConcurrentHashMap.newKeySet();
	@Override public void onLoad() {
		super.onLoad();
		if (level != null && !level.isClientSide) {
			LOADED.add(this);
			// Delays redstone sampling for five ticks after loading.
			redstoneReadyTick = level.getGameTime() + 5L;
		}
	}
	/**
	 * Re-registers an entity that was removed and then restored, again delaying redstone sampling.
	 */
	@Override public void clearRemoved() {
		super.clearRemoved();
		if (level != null && !level.isClientSide) {
			LOADED.add(this);
			redstoneReadyTick = level.getGameTime() + 5L;
		}
	}
	@Override public void remove() {
		LOADED.remove(this);
		super.remove();
	}
	@Override
	public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
	}
	@Override protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean packet) {
		// Orbiting is written alongside FlightMode, and read uses it as a fallback when FlightMode
		// is missing or unknown.
		super.write(tag, registries, packet);
		if (progressOwner != null) tag.putUUID("ProgressOwner", progressOwner);
		tag.putBoolean("ArrivalInside",arrivalInside);
		tag.putInt("ArrivalPulse",arrivalPulse);
		tag.putBoolean("ArrivalEnabled",arrivalEnabled); tag.putBoolean("StopOnArrival",stopOnArrival);
		tag.putDouble("ArrivalRange",arrivalRange); tag.putBoolean("ArrivalSignal",arrivalSignal);
		tag.putInt("RedstoneAction",inputAction.ordinal());
		tag.putBoolean("Autopilot", autopilot);
		tag.putBoolean("RedstonePowered", redstonePowered);
		tag.putBoolean("Orbiting", orbiting());
		tag.putString("FlightMode", mode.name());
		// The heading lock is stored as four quaternion components only when one is set.
		if (headingLock != null) {
			tag.putDouble("HeadingQX", headingLock.x); tag.putDouble("HeadingQY", headingLock.y);
			tag.putDouble("HeadingQZ", headingLock.z); tag.putDouble("HeadingQW", headingLock.w);
		}
		if (orbitLock != null) tag.put("OrbitLock", saveOrbit(orbitLock));
		tag.putInt("TargetPlanet", targetPlanet);
		if (!targetDiscovery.isBlank()) tag.putString("TargetDiscovery", targetDiscovery);
		if (targetBeacon != null) tag.putUUID("TargetBeacon", targetBeacon);
		if (coordinates != null) tag.put("SpaceTarget", coordinates.save());
	}
	@Override protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean packet) {
		super.read(tag, registries, packet);
		progressOwner = tag.hasUUID("ProgressOwner") ? tag.getUUID("ProgressOwner") : null;
		// Snapshots the currently interpolated values before the fields are overwritten, so the
		// display glides from where it was rather than jumping.
		if (level != null && level.isClientSide) {
			previousProgress = progress(0);
			previousDirection = direction(0);
			receivedTick = level.getGameTime();
		}
		arrivalInside=tag.getBoolean("ArrivalInside");
		// Clamped to 0–10, the range the pulse counter uses.
		arrivalPulse=Math.clamp(tag.getInt("ArrivalPulse"),0,10);
		arrivalEnabled=tag.getBoolean("ArrivalEnabled");
		stopOnArrival=tag.getBoolean("StopOnArrival");
		// A missing or non-finite range falls back to the 3000 default, and other values are
		// clamped to 0–1e24.
		arrivalRange=tag.contains("ArrivalRange")
				&&Double.isFinite(tag.getDouble("ArrivalRange"))
				? Math.clamp(tag.getDouble("ArrivalRange"),0,
				1E24)
				: 3000.0;
		arrivalSignal=tag.getBoolean("ArrivalSignal");
		inputAction=PilotInput.read(tag.getInt("RedstoneAction"));
		autopilot = tag.getBoolean("Autopilot");
		redstonePowered = tag.getBoolean("RedstonePowered");
		// Seeds the latch with the saved level, so later input is compared against it.
		redstoneLatch.restore(redstonePowered);
		mode = tag.getBoolean("Orbiting") ? Mode.ORBIT : Mode.TRAVEL;
		if (tag.contains("FlightMode")) {
			try { mode = Mode.valueOf(tag.getString("FlightMode")); } catch (IllegalArgumentException ignored) {}
		}
		// When OrbitLock is absent, the empty compound yields zero values, and the lock is kept
		// only if valid() accepts them.
		orbitLock = readOrbit(tag.getCompound("OrbitLock"));
		headingLock = null;
		if (tag.contains("HeadingQW")) {
			var q = new Quaterniond(tag.getDouble("HeadingQX"), tag.getDouble("HeadingQY"),
					tag.getDouble("HeadingQZ"), tag.getDouble("HeadingQW"));
			// Accepts squared lengths strictly between 0.5 and 2, rejecting NaN, infinite and
			// near-zero quaternions. For example, (0, 0, 0, 1) has squared length 1 and is kept.
			if (Double.isFinite(q.lengthSquared()) && q.lengthSquared() > .5 && q.lengthSquared() < 2)
				headingLock = q.normalize();
		}
		// These keys come only from getUpdateTag, so a load from a save falls back to these
		// defaults.
		autopilotStatus = tag.contains("PilotStatus") ? tag.getString("PilotStatus") : "READY";
		engines = tag.getInt("EngineCount");
		controls = tag.getString("PilotKeys");
		assisting = tag.getBoolean("Assisting"); distance = tag.getDouble("Range");
		initialDistance = tag.getDouble("StartRange");
		closing = tag.getDouble("Closing");
		direction.set(tag.getDouble("DX"), tag.getDouble("DY"), tag.getDouble("DZ"));
		// A zero-length direction is replaced by +X, matching the field's initial value.
		if (direction.lengthSquared() < 1.0e-12) direction.set(1, 0, 0);
		targetDiscovery = tag.getString("TargetDiscovery");
		targetBeacon = tag.hasUUID("TargetBeacon") ? tag.getUUID("TargetBeacon") : null;
		targetPlanet = tag.contains("TargetPlanet") ? tag.getInt("TargetPlanet") : -1;
		coordinates = null;
		// Unreadable coordinates leave no coordinate target.
		if (tag.contains("SpaceTarget")) try { coordinates = SpaceCoordinates.load(tag.getCompound("SpaceTarget")); }
			catch (IllegalArgumentException ignored) {}
		etaSeconds = tag.contains("ArrivalSeconds") ? tag.getDouble("ArrivalSeconds") : Double.POSITIVE_INFINITY;
		motion.set(tag.getDouble("MX"), tag.getDouble("MY"), tag.getDouble("MZ"));
		// Without the sent speed, it falls back to the motion length; without remaining, it falls
		// back to the distance.
		speed = tag.contains("NavSpeed") ? tag.getDouble("NavSpeed") : motion.length();
		heading = tag.getDouble("Heading");
		pitch = tag.getDouble("Pitch");
		remaining = tag.contains("Remaining") ? tag.getDouble("Remaining") : distance;
		targetKind = tag.contains("TargetKind") ? tag.getString("TargetKind") : "coordinates";
		targetName = tag.contains("TargetName") ? tag.getString("TargetName") : "Destination";
		targetSeed = tag.getLong("TargetSeed");
		previewPlanet = tag.contains("PreviewPlanet") ? tag.getInt("PreviewPlanet") : -1;
	}
	/**
	 * The full save data plus display-only values that write never persists.
	 */
	@Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		var t = saveWithoutMetadata(registries);
		t.putString("PilotStatus", autopilotStatus); t.putInt("EngineCount", engines);
		t.putString("PilotKeys", controls);
		t.putBoolean("Assisting", assisting); t.putDouble("Range", distance);
		t.putDouble("StartRange", initialDistance); t.putDouble("Closing", closing);
		t.putDouble("ArrivalSeconds", etaSeconds);
		t.putDouble("DX", direction.x); t.putDouble("DY", direction.y); t.putDouble("DZ", direction.z);
		t.putDouble("MX", motion.x); t.putDouble("MY", motion.y); t.putDouble("MZ", motion.z);
		t.putDouble("NavSpeed", speed); t.putDouble("Heading", heading); t.putDouble("Pitch", pitch);
		t.putDouble("Remaining", remaining); t.putString("TargetKind", targetKind);
		t.putString("TargetName", targetName); t.putLong("TargetSeed", targetSeed);
		t.putInt("PreviewPlanet", previewPlanet);
		return t;
	}
	/**
	 * HEADING uses headingLock and ORBIT uses orbitLock; any mode change clears both.
	 */
	public enum Mode { TRAVEL, ORBIT, IMPACT, HEADING }

	/**
	 * Key names must match what vector and readOrbit read back: Plane holds normalCosmic, Facing
	 * holds facingLocal and Up holds normalLocal.
	 */
	private static CompoundTag saveOrbit(AutopilotOrbit.Lock lock) {
		var tag = new CompoundTag();
		tag.putDouble("Radius", lock.radius());
		tag.putDouble("Speed", lock.speed());
		putVector(tag, "Plane", lock.normalCosmic());
		putVector(tag, "Facing", lock.facingLocal());
		putVector(tag, "Up", lock.normalLocal());
		return tag;
	}
	private static void putVector(CompoundTag tag, String key, org.joml.Vector3d v) {
		tag.putDouble(key + "X", v.x); tag.putDouble(key + "Y", v.y); tag.putDouble(key + "Z", v.z);
	}
	private static org.joml.Vector3d vector(CompoundTag tag, String key) {
		return new org.joml.Vector3d(tag.getDouble(key + "X"), tag.getDouble(key + "Y"),
				tag.getDouble(key + "Z"));
	}
	private static AutopilotOrbit.Lock readOrbit(CompoundTag tag) {
		var lock = new AutopilotOrbit.Lock(tag.getDouble("Radius"), tag.getDouble("Speed"),
				vector(tag, "Plane"), vector(tag, "Facing"), vector(tag, "Up"));
		return lock.valid() ? lock : null;
	}
	/**
	 * The packet content comes from getUpdateTag.
	 */
	@Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}
