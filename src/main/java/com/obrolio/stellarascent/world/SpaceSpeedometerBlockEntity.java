/*
 * Tracks how fast the ship under this block is moving and how fast it is closing on a target,
 * server-side. Every server tick it re-checks wire power, and every fifth game tick while powered
 * it samples the velocity and angular rates of the containing ship in the ship's own frame. It
 * also keeps a smoothed approach speed toward either tracked space coordinates or a tracked
 * beacon; setting one of these targets clears the other. Readings are zeroed when power is lost,
 * written to NBT, and sent to clients as a block update whenever any value changes. Loaded server
 * instances sit in a shared static set so the static lookups can find a powered meter's approach
 * speed by target.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.physics.AutopilotPower;
import com.obrolio.stellarascent.physics.DeviceWirePower;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.navigation.SpaceCoordinates;
import com.obrolio.stellarascent.world.navigation.SpaceNavigation;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class SpaceSpeedometerBlockEntity extends BlockEntity {
    /**
     * Filled in onLoad, and only on the server, then emptied in setRemoved; both static speed
     * lookups stream over it, so a meter is visible to them only while loaded.
     */
    private static final Set<SpaceSpeedometerBlockEntity> LOADED = ConcurrentHashMap.newKeySet();
    /**
     * total is the speed magnitude, x/y/z is velocity in the ship's local axes, pitch/yaw/roll are
     * angular velocity components converted to degrees, and toward is the smoothed approach speed.
     */
    private double total, x, y, z, pitch, yaw, roll, toward;
    private UUID beaconTarget;
    private SpaceCoordinates coordinates;
    /**
     * A negative value means no distance was measured; sample also uses it to restart smoothing
     * from the raw value.
     */
    private double targetDistance = -1;
    private boolean vectorMode;
    private boolean powered;
    public SpaceCoordinates coordinates(){return coordinates;}
    public double targetDistance(){return targetDistance;}
    /**
     * Resets toward and targetDistance so the next sample takes the new target's instant approach
     * speed instead of blending it with the old target's.
     */
    public void trackCoordinates(SpaceCoordinates value){coordinates=value;beaconTarget=null;toward=0;targetDistance=-1;setChanged();if(level!=null)level.sendBlockUpdated(worldPosition,getBlockState(),getBlockState(),3);}
    public final AutopilotPower power = new AutopilotPower();
    public IEnergyStorage powerInput(Direction side) { return DeviceWirePower.input(this, power, side); }
    private int backgroundOpacity = 18;
    public boolean powered(){return powered;}
    public int backgroundOpacity(){return backgroundOpacity;}
    /**
     * Out-of-range opacity is clamped, e.g. 150 becomes 100 and -5 becomes 0.
     */
    public void appearance(boolean advanced, int opacity){vectorMode=advanced;backgroundOpacity=Math.clamp(opacity,0,100);setChanged();sync();}
    /**
     * Consumes power on every call. It also counts as a change when the meter stays unpowered but
     * stale readings are nonzero, so losing power sends exactly one update with cleared values and
     * then stays quiet.
     */
    public void refreshPower(){if(level==null||level.isClientSide)return;boolean next=DeviceWirePower.consume(this,power);boolean changed=next!=powered||!next&&(total!=0||x!=0||y!=0||z!=0||pitch!=0||yaw!=0||roll!=0||toward!=0||targetDistance>=0);powered=next;if(!next){total=x=y=z=pitch=yaw=roll=toward=0;targetDistance=-1;}if(changed){setChanged();sync();}}
    private void sync(){if(level!=null)level.sendBlockUpdated(worldPosition,getBlockState(),getBlockState(),3);}

    public SpaceSpeedometerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.SPACE_SPEEDOMETER_ENTITY.get(), pos, state);
    }

    /**
     * refreshPower runs every server tick so power is drawn continuously, while the heavier sample
     * runs only on ticks divisible by 5.
     */
    public static <T extends BlockEntity> void tick(Level level, BlockPos pos, BlockState state, T raw) {
        if (!(raw instanceof SpaceSpeedometerBlockEntity meter) || level.isClientSide) {
            return;
        }
        meter.refreshPower();
        if (meter.powered && level.getGameTime() % 5 == 0) {
            meter.sample();
        }
    }

    /**
     * Snapshots the old readings, zeroes everything, then recomputes. Off a valid ship body, the
     * readings stay zero, the velocity is zero and the position is the block centre.
     */
    private void sample() {
        double oldTotal = total;
        double oldX = x;
        double oldY = y;
        double oldZ = z;
        double oldPitch = pitch;
        double oldYaw = yaw;
        double oldRoll = roll;
        double oldToward = toward;
        double oldDistance = targetDistance;
        total = x = y = z = pitch = yaw = roll = toward = 0;
        targetDistance = -1;
        Vec3 sceneVelocity = Vec3.ZERO;
        Vec3 scenePosition = Vec3.atCenterOf(worldPosition);

        if (level != null) {
            SubLevel containing = Sable.HELPER.getContaining(level, worldPosition);
            if (containing instanceof ServerSubLevel ship) {
                RigidBodyHandle handle = RigidBodyHandle.of(ship);
                if (handle != null && handle.isValid()) {
                    Vector3d origin = ship.logicalPose().position();
                    Vector3d point = ship.logicalPose()
                            .transformPosition(new Vector3d(
                                    worldPosition.getX() + .5,
                                    worldPosition.getY() + .5,
                                    worldPosition.getZ() + .5
                            ));

                    Vector3d linear = handle.getLinearVelocity(new Vector3d());
                    Vector3d angular = handle.getAngularVelocity(new Vector3d());
                    // Rigid-body point velocity: linear + angular × (point − origin), so a meter
                    // far from the ship's centre reads extra speed while the ship spins.
                    Vector3d velocity = new Vector3d(angular)
                            .cross(new Vector3d(point).sub(origin))
                            .add(linear);
                    // The velocity and angular velocity returned here replace the raw rigid-body
                    // values before any conversion.
                    var inertial = HugeShipPhysics.inertialMotion(ship, point, velocity, angular);
                    velocity = inertial.velocity();
                    angular = inertial.angularVelocity();

                    // The conjugate orientation rotates world-frame vectors into ship-local axes,
                    // so x/y/z stay meaningful as the ship turns.
                    Quaterniond local = new Quaterniond(ship.logicalPose().orientation()).conjugate();
                    local.transform(velocity);
                    local.transform(angular);

                    // If either vector is non-finite, the whole sample is dropped and every
                    // reading keeps its zero.
                    if (velocity.isFinite() && angular.isFinite()) {
                        x = velocity.x;
                        y = velocity.y;
                        z = velocity.z;
                        total = velocity.length();
                        // The local velocity is rotated back to world frame so it can be compared
                        // with world-space target directions.
                        Vector3d worldVelocity = new Vector3d(velocity);
                        ship.logicalPose().orientation().transform(worldVelocity);
                        sceneVelocity = new Vec3(worldVelocity.x, worldVelocity.y, worldVelocity.z);
                        scenePosition = new Vec3(point.x, point.y, point.z);
                        pitch = Math.toDegrees(angular.x);
                        yaw = Math.toDegrees(angular.y);
                        roll = Math.toDegrees(angular.z);
                    }
                }
            }
            // Coordinate targets are evaluated only on a server sub-level, and targetInScene may
            // yield null, which leaves the distance at -1.
            if (coordinates != null && containing instanceof ServerSubLevel targetShip) {
                Vector3d target = SpaceNavigation.targetInScene(targetShip, coordinates);
                if (target != null) {
                    Vector3d delta = new Vector3d(target).sub(scenePosition.x, scenePosition.y, scenePosition.z);
                    targetDistance = delta.length();
                    // Below 0.01 the direction is undefined, so the approach speed is 0. Otherwise
                    // it is the velocity projected onto the unit direction, which is negative when
                    // moving away.
                    double instant = targetDistance < .01
                            ? 0 : delta.normalize().dot(new Vector3d(sceneVelocity.x, sceneVelocity.y, sceneVelocity.z));
                    // 80/20 moving average: with old 10 and instant 20 the result is 8 + 4 = 12. A
                    // negative oldDistance, set after retargeting or losing power, takes the
                    // instant value directly.
                    toward = oldDistance < 0 ? instant : oldToward * .80 + instant * .20;
                }
            }

            // Beacon approach speed, smoothed against the previous sample.
            if (beaconTarget != null && level.getServer() != null) {
                // The beacon position comes from the first online player in this dimension, so
                // with no such player the approach speed stays 0.
                var entry = StellarBeaconSavedData.get(level.getServer().overworld()).entry(beaconTarget);
                if (entry != null) {
                    ServerPlayer player = level.getServer().getPlayerList().getPlayers().stream()
                            .filter(p -> p.level().dimension().equals(level.dimension())).findFirst().orElse(null);
                    if (player != null) {
                        Vec3 target = StellarBeaconNavigatorItem.targetPosition(player, entry);
                        if (target != null) {
                            Vec3 direction = target.subtract(scenePosition);
                            if (direction.lengthSqr() > 1.0E-8) {
                                // Clamped at zero, so moving away from a beacon reads 0, unlike
                                // coordinate tracking. Smoothing restarts whenever the previous
                                // value was exactly 0.
                                double instant = Math.max(0, sceneVelocity.dot(direction.normalize()));
                                toward = oldToward == 0 ? instant : oldToward * 0.80 + instant * 0.20;
                            }
                        }
                    }
                }
            }
        }
        // Double.compare treats NaN as equal to itself, so a repeated NaN does not cause an update
        // every sample.
        if (Double.compare(oldTotal, total) != 0
                || Double.compare(oldX, x) != 0
                || Double.compare(oldY, y) != 0
                || Double.compare(oldZ, z) != 0
                || Double.compare(oldPitch, pitch) != 0
                || Double.compare(oldYaw, yaw) != 0
                || Double.compare(oldRoll, roll) != 0
                || Double.compare(oldToward, toward) != 0
                || Double.compare(oldDistance, targetDistance) != 0) {
            setChanged();
            if (level != null) {
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
            }
        }
    }

    public double total() { return total; }
    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }
    public double pitch() { return pitch; }
    public double yaw() { return yaw; }
    public double roll() { return roll; }
    public double speedToward() { return toward; }
    public UUID beaconTarget() {
        return beaconTarget;
    }
    public void trackBeacon(UUID id) {
        coordinates = null;
        targetDistance = -1;
        beaconTarget = id;
        toward = 0;
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }
    public boolean vectorMode() { return vectorMode; }
    public void toggleMode() { vectorMode = !vectorMode; setChanged(); if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3); }

    /**
     * Also the source of getUpdateTag, so every reading, flag and target listed here reaches the
     * client.
     */
    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putDouble("Total", total); tag.putDouble("X", x); tag.putDouble("Y", y); tag.putDouble("Z", z);
        tag.putDouble("Pitch", pitch); tag.putDouble("Yaw", yaw); tag.putDouble("Roll", roll); tag.putDouble("Toward", toward);
        tag.putBoolean("VectorMode", vectorMode);
        tag.putBoolean("Powered", powered); tag.putInt("BackgroundOpacity", backgroundOpacity);
        if(coordinates!=null)tag.put("SpaceTarget",coordinates.save());
        tag.putDouble("TargetDistance",targetDistance);
        if (beaconTarget != null) tag.putUUID("BeaconTarget", beaconTarget);
    }
    @Override public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        total = tag.getDouble("Total"); x = tag.getDouble("X"); y = tag.getDouble("Y"); z = tag.getDouble("Z");
        pitch = tag.getDouble("Pitch"); yaw = tag.getDouble("Yaw"); roll = tag.getDouble("Roll"); toward = tag.getDouble("Toward");
        vectorMode = tag.getBoolean("VectorMode");
        powered = tag.getBoolean("Powered");
        // Older saves without the key fall back to 18, and stored values are clamped to 0..100.
        backgroundOpacity = tag.contains("BackgroundOpacity")
                ? Math.clamp(tag.getInt("BackgroundOpacity"), 0, 100) : 18;
        // If SpaceCoordinates.load rejects the stored tag, the exception is swallowed and the
        // meter keeps no coordinate target.
        coordinates=null;targetDistance=tag.contains("TargetDistance")?tag.getDouble("TargetDistance"):-1;
        if(tag.contains("SpaceTarget"))try{coordinates=SpaceCoordinates.load(tag.getCompound("SpaceTarget"));}catch(IllegalArgumentException ignored){}
        beaconTarget = tag.hasUUID("BeaconTarget") ? tag.getUUID("BeaconTarget") : null;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide) {
            // Only server instances register, which keeps the static lookups from seeing client
            // copies.
            LOADED.add(this);
            refreshPower();
        }
    }

    @Override
    public void setRemoved() {
        LOADED.remove(this);
        super.setRemoved();
    }

    /**
     * Moves the block centre into world space through the containing body's pose; the threshold of
     * 64 on the squared distance means within 8 blocks.
     */
    private static boolean near(SpaceSpeedometerBlockEntity meter, ServerPlayer player) {
        Vec3 point = Vec3.atCenterOf(meter.worldPosition);
        SubLevel body = Sable.HELPER.getContaining(meter);
        if (body != null) {
            point = body.logicalPose().transformPosition(point);
        }
        return point.distanceToSqr(player.position()) < 64;
    }

    /**
     * Returns the approach speed of a powered meter in the player's level that tracks equal
     * coordinates. If the player occupies a cabin, the meter must be on that cabin; otherwise it
     * must be within 8 blocks. It gives NaN when none matches, and with several matches the set's
     * iteration order decides which one is used.
     */
    public static double linkedCoordinateSpeed(ServerPlayer player, SpaceCoordinates target) {
        ServerSubLevel cabin = HugeShipPhysics.occupied(player);
        return LOADED.stream()
                .filter(m -> m.powered && target.equals(m.coordinates)
                        && m.level == player.level() && (cabin != null ? Sable.HELPER.getContaining(m) == cabin : near(m, player)))
                .mapToDouble(m -> m.toward)
                .findFirst()
                .orElse(Double.NaN);
    }

    /**
     * Takes the highest approach speed among powered meters tracking this beacon, and gives 0 when
     * none exists, so "no meter" and "not approaching" look the same.
     */
    public static double linkedSpeed(UUID target) {
        return LOADED.stream()
                .filter(m -> m.powered && target.equals(m.beaconTarget))
                .mapToDouble(SpaceSpeedometerBlockEntity::speedToward)
                .max()
                .orElse(0);
    }

    /**
     * A full save without metadata is sent, so clients receive every reading on each block update.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}
