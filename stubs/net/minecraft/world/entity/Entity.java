// Plain stand-in for Minecraft's net.minecraft.world.entity.Entity: only what this project calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import net.minecraft.server.level.ServerLevel;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension, dev.ryanhcode.sable.mixinterface.entity.entities_stick_sublevels.EntityStickExtension {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    private CompoundTag persistentData;
    private RemovalReason removalReason;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private boolean noGravity, onGround, invulnerable, shiftKeyDown, sprinting, customNameVisible;
    private Component customName;
    private Pose pose = Pose.STANDING;
    private int remainingFireTicks, ticksFrozen, portalCooldown, airSupply = 300;
    private EntityInLevelCallback levelCallback = EntityInLevelCallback.NULL;
    /** Sable keeps its collision state on every entity; the host with Sable has this field. */
    private dev.ryanhcode.sable.sublevel.entity_collision.SubLevelEntityCollision.CollisionInfo sable$collisionInfo;
    protected final RandomSource random = RandomSource.create();
    protected SynchedEntityData entityData;
    public double xo, yo, zo, xOld, yOld, zOld;
    public float xRotO, yRotO;
    public int tickCount, invulnerableTime;
    public float fallDistance;
    public boolean hasImpulse, hurtMarked, noPhysics, horizontalCollision, verticalCollision, verticalCollisionBelow, wasInPowderSnow, isInPowderSnow, blocksBuilding;
    // The fluids that the box touched on the last tick, each with how deep the box stands in it, and the fluids at the eyes.
    protected final it.unimi.dsi.fastutil.objects.Object2DoubleMap<net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid>> fluidHeight = new it.unimi.dsi.fastutil.objects.Object2DoubleArrayMap<>(2);
    private final java.util.Set<net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid>> fluidOnEyes = new java.util.HashSet<>();
    protected boolean wasTouchingWater, wasEyeInWater;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        // A null type, which Minecraft never allows, falls back to a scalable 0.6 by 1.8 box.
        this.dimensions = type == null ? EntityDimensions.scalable(0.6F, 1.8F) : type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    protected void readAdditionalSaveData(CompoundTag tag) {}
    protected void addAdditionalSaveData(CompoundTag tag) {}

    // What Sable's mixins add to every entity: the sub-level it stands on, its last collision and its plot position.
    private dev.ryanhcode.sable.sublevel.SubLevel sableTracking;
    private static final dev.ryanhcode.sable.api.math.LevelReusedVectors SABLE_VECTORS = new dev.ryanhcode.sable.api.math.LevelReusedVectors();
    private Vec3 sablePlotPosition;
    @Override public dev.ryanhcode.sable.sublevel.SubLevel sable$getTrackingSubLevel() { return sableTracking; }
    @Override public void sable$setTrackingSubLevel(dev.ryanhcode.sable.sublevel.SubLevel subLevel) { this.sableTracking = subLevel; }
    @Override public dev.ryanhcode.sable.sublevel.entity_collision.SubLevelEntityCollision.CollisionInfo sable$getCollisionInfo() { return sable$collisionInfo; }
    @Override public Vec3 sable$getPlotPosition() { return sablePlotPosition; }
    @Override public void sable$setPlotPosition(Vec3 position) { this.sablePlotPosition = position; }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    protected void setLevel(Level level) { this.level = level; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    private boolean invisible;
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public SynchedEntityData getEntityData() { return entityData; }
    public RandomSource getRandom() { return random; }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public MinecraftServer getServer() { return level.getServer(); }
    public DamageSources damageSources() { return level.damageSources(); }
    public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }
    public void setLevelCallback(EntityInLevelCallback callback) { this.levelCallback = callback; }

    public void tick() { baseTick(); }
    /**
     * Covers only the old positions, the two countdowns, the fluid checks and the below-world
     * test; Minecraft's baseTick also runs portals, powder-snow freezing, lava and fire damage and
     * sprint particles.
     */
    public void baseTick() {
        xo = xOld = getX(); yo = yOld = getY(); zo = zOld = getZ(); xRotO = xRot; yRotO = yRot;
        if (portalCooldown > 0) portalCooldown--;
        if (remainingFireTicks > 0) remainingFireTicks--;
        updateInWaterStateAndDoFluidPushing();
        updateFluidOnEyes();
        checkBelowWorld();
    }
    /** An entity that fell far below the world is gone. */
    protected void checkBelowWorld() { if (getY() < level.getMinBuildHeight() - 64) onBelowWorld(); }
    protected void onBelowWorld() { discard(); }
    /** The pull of gravity this tick, taken from the motion. */
    protected void applyGravity() { double gravity = getGravity(); if (gravity != 0.0) setDeltaMovement(getDeltaMovement().add(0.0, -gravity, 0.0)); }
    protected double getDefaultGravity() { return 0.0; }
    public final double getGravity() { return isNoGravity() ? 0.0 : getDefaultGravity(); }

    /** Reads the fluids the box touches; standing in water ends a fall and puts out fire. */
    protected boolean updateInWaterStateAndDoFluidPushing() {
        fluidHeight.clear();
        updateFluidHeightAndDoFluidPushing();
        wasTouchingWater = fluidHeight.getDouble(net.minecraft.tags.FluidTags.WATER) > 0.0;
        // Minecraft also plays a splash on first entering water; this stub makes none.
        if (wasTouchingWater) { fallDistance = 0.0F; clearFire(); }
        return isInWater();
    }

    /** How deep the box stands in each fluid tag, from the fluid states of the blocks it overlaps. The currents' push is engine work, left out. */
    public void updateFluidHeightAndDoFluidPushing() {
        if (touchingUnloadedChunk()) return;
        AABB box = getBoundingBox().deflate(0.001);
        for (int x = (int) Math.floor(box.minX); x < (int) Math.ceil(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY); y < (int) Math.ceil(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z < (int) Math.ceil(box.maxZ); z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    net.minecraft.world.level.material.FluidState fluid = level.getFluidState(p);
                    if (fluid.isEmpty()) continue;
                    double top = y + fluid.getHeight(level, p);
                    if (top < box.minY) continue;
                    net.minecraft.core.registries.BuiltInRegistries.FLUID.wrapAsHolder(fluid.getType()).tags()
                            .forEach(tag -> fluidHeight.put(tag, Math.max(top - box.minY, fluidHeight.getDouble(tag))));
                }
    }

    /** The fluids whose surface stands above the eyes. */
    protected void updateFluidOnEyes() {
        fluidOnEyes.clear();
        double eyeY = getEyeY() - 0.11111111;
        BlockPos p = BlockPos.containing(getX(), eyeY, getZ());
        net.minecraft.world.level.material.FluidState fluid = level.getFluidState(p);
        if (p.getY() + fluid.getHeight(level, p) > eyeY) net.minecraft.core.registries.BuiltInRegistries.FLUID.wrapAsHolder(fluid.getType()).tags().forEach(fluidOnEyes::add);
        wasEyeInWater = fluidOnEyes.contains(net.minecraft.tags.FluidTags.WATER);
    }

    public boolean isPickable() { return false; }
    /**
     * Only the generic_kill key gets past invulnerability here, and fire or fall immunity is never
     * checked; Minecraft tests a bypass tag, creative players and those immunities.
     */
    public boolean isInvulnerableTo(DamageSource source) { return isRemoved() || invulnerable && !source.is(net.minecraft.world.damagesource.DamageTypes.GENERIC_KILL); }
    /**
     * Plays nothing; Minecraft's plays the sound at the entity unless it is silent.
     */
    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {}
    public double getFluidHeight(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> fluid) { return fluidHeight.getDouble(fluid); }
    public void setPose(Pose pose) { this.pose = pose; }
    /**
     * Unlike Minecraft's, the angles are not wrapped into -180 to 180 and the previous-tick
     * rotations are left as they were.
     */
    public void lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES ? getEyePosition() : position();
        double dx = target.x - from.x, dy = target.y - from.y, dz = target.z - from.z;
        setXRot((float) (-(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 180.0 / Math.PI)));
        setYRot((float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F);
        setYHeadRot(getYRot());
    }
    public void moveRelative(float amount, Vec3 input) {
        double len = input.lengthSqr();
        if (len < 1.0E-7) return;
        Vec3 v = (len > 1.0 ? input.normalize() : input).scale(amount);
        double sin = Math.sin(getYRot() * Math.PI / 180.0), cos = Math.cos(getYRot() * Math.PI / 180.0);
        setDeltaMovement(getDeltaMovement().add(v.x * cos - v.z * sin, v.y, v.z * cos + v.x * sin));
    }
    public void positionRider(Entity passenger) { positionRider(passenger, Entity::setPos); }
    /**
     * Puts the rider at the vehicle's attachment point, by default the top of its box, without
     * taking off the rider's own vehicle attachment offset as Minecraft does.
     */
    protected void positionRider(Entity passenger, MoveFunction callback) { if (hasPassenger(passenger)) { Vec3 at = position().add(getPassengerAttachmentPoint(passenger, dimensions, 1.0F)); callback.accept(passenger, at.x, at.y, at.z); } }
    public boolean hasPassenger(Entity entity) { return passengers.contains(entity); }
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) { return net.minecraft.world.InteractionResult.PASS; }
    public net.minecraft.world.entity.item.ItemEntity spawnAtLocation(net.minecraft.world.level.ItemLike item) { return spawnAtLocation(new net.minecraft.world.item.ItemStack(item)); }
    public net.minecraft.world.entity.item.ItemEntity spawnAtLocation(net.minecraft.world.item.ItemStack stack) {
        if (stack.isEmpty() || level.isClientSide()) return null;
        net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(level, getX(), getY(), getZ(), stack);
        item.setPickUpDelay(10);
        level.addFreshEntity(item);
        return item;
    }
    public SlotAccess getSlot(int slot) { return SlotAccess.NULL; }
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    /** The height at that share of the box, from its foot (0) to its top (1). */
    public double getY(double scale) { return position.y + getBbHeight() * scale; }
    public double getZ() { return position.z; }
    public BlockPos blockPosition() { return BlockPos.containing(position.x, position.y, position.z); }
    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition()); }
    public Vec3 getPosition(float partial) { return new Vec3(xo + (getX() - xo) * partial, yo + (getY() - yo) * partial, zo + (getZ() - zo) * partial); }
    public Vec3 getLightProbePosition(float partial) { return getPosition(partial).add(0, getEyeHeight(), 0); }
    /**
     * Minecraft's also notifies the level callback when the block or chunk position changes; this
     * stub never does.
     */
    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); bb = dimensions.makeBoundingBox(position); }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z); }
    public void moveTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); xo = xOld = x; yo = yOld = y; zo = zOld = z; setYRot(yRot); setXRot(xRot); yRotO = yRot; xRotO = xRot; }
    /**
     * Unlike Minecraft's, coordinates are not clamped to the world limit and the previous-tick
     * position and rotation are not reset.
     */
    public void absMoveTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); setYRot(yRot % 360.0F); setXRot(Math.max(-90.0F, Math.min(90.0F, xRot))); }
    public void teleportTo(double x, double y, double z) { moveTo(x, y, z); }
    /** Moves the entity within its own level; this stand-in moves no plain entity between levels. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        if (level != this.level) return false;
        moveTo(x, y, z, yRot, xRot);
        return true;
    }
    /**
     * Has no stepping up, no stop at a sneaking edge, no world border or entity shapes and no fall
     * damage; Minecraft's move has all of these.
     */
    public void move(MoverType type, Vec3 motion) {
        if (noPhysics) { setPos(position.add(motion)); return; }
        // As Sable's host does: the blocks of the sub-levels the box meets stop the move first, the level's own blocks then stop what is left.
        dev.ryanhcode.sable.sublevel.entity_collision.SubLevelEntityCollision.CollisionInfo info = dev.ryanhcode.sable.sublevel.entity_collision.SubLevelEntityCollision.collide(this, motion,
                this instanceof LivingEntity living ? dev.ryanhcode.sable.companion.math.JOMLConversion.toMojang(living.sable$getInheritedVelocity()) : Vec3.ZERO, SABLE_VECTORS);
        Vec3 asked = motion;
        motion = info.motion;
        AABB box = getBoundingBox();
        List<net.minecraft.world.phys.shapes.VoxelShape> shapes = new ArrayList<>();
        AABB sweep = box.expandTowards(motion.x, motion.y, motion.z).inflate(1.0E-7);
        for (int x = (int) Math.floor(sweep.minX); x <= (int) Math.floor(sweep.maxX); x++)
            for (int y = (int) Math.floor(sweep.minY); y <= (int) Math.floor(sweep.maxY); y++)
                for (int z = (int) Math.floor(sweep.minZ); z <= (int) Math.floor(sweep.maxZ); z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    net.minecraft.world.phys.shapes.VoxelShape shape = level.getBlockState(p).getCollisionShape(level, p);
                    if (!shape.isEmpty()) shapes.add(shape.move(x, y, z));
                }
        // Always resolves Y, then X, then Z; Minecraft resolves Y, then whichever horizontal axis
        // has the larger motion.
        double dy = net.minecraft.world.phys.shapes.Shapes.collide(Direction.Axis.Y, box, shapes, motion.y);
        box = box.move(0, dy, 0);
        double dx = net.minecraft.world.phys.shapes.Shapes.collide(Direction.Axis.X, box, shapes, motion.x);
        box = box.move(dx, 0, 0);
        double dz = net.minecraft.world.phys.shapes.Shapes.collide(Direction.Axis.Z, box, shapes, motion.z);
        // As the host does: what was asked against where the box went, each axis within 1.0E-5 counting as unchanged; a stop under the feet of a sub-level lands too.
        boolean stopX = Math.abs(asked.x - dx) >= 1.0E-5, stopZ = Math.abs(asked.z - dz) >= 1.0E-5;
        horizontalCollision = stopX || stopZ;
        verticalCollision = Math.abs(asked.y - dy) >= 1.0E-5;
        verticalCollisionBelow = info.verticalCollisionBelow || verticalCollision && asked.y < 0.0;
        onGround = verticalCollisionBelow;
        // Landing on a sub-level starts tracking it; losing contact or a stop by the level's own blocks ends it, except for server players.
        if (info.trackingSubLevel != null && info.verticalCollisionBelow) sable$setTrackingSubLevel(info.trackingSubLevel);
        else if (info.trackingSubLevel == null && !(this instanceof net.minecraft.server.level.ServerPlayer)) sable$setTrackingSubLevel(null);
        if (dy != motion.y || sableTracking != null && sableTracking.isRemoved()) sable$setTrackingSubLevel(null);
        sable$collisionInfo = info;
        setPos(position.add(dx, dy, dz));
        // Only adds up the drop; Minecraft's checkFallDamage also passes the fall, on landing, to
        // the block below, which deals the damage.
        if (onGround) fallDistance = 0.0F; else if (dy < 0.0) fallDistance -= (float) dy;
        // Always zeroes the vertical motion; Minecraft lets the block landed on set it, so slime
        // blocks bounce.
        if (verticalCollision) setDeltaMovement(deltaMovement.x, 0.0, deltaMovement.z);
        if (horizontalCollision) setDeltaMovement(stopX ? 0.0 : deltaMovement.x, deltaMovement.y, stopZ ? 0.0 : deltaMovement.z);
        checkInsideBlocks();
    }
    /** Lets each block that the box overlaps after a move act on the entity (portals, plants, fire). */
    protected void checkInsideBlocks() {
        AABB box = getBoundingBox();
        BlockPos from = BlockPos.containing(box.minX + 1.0E-7, box.minY + 1.0E-7, box.minZ + 1.0E-7);
        BlockPos to = BlockPos.containing(box.maxX - 1.0E-7, box.maxY - 1.0E-7, box.maxZ - 1.0E-7);
        for (int x = from.getX(); x <= to.getX(); x++)
            for (int y = from.getY(); y <= to.getY(); y++)
                for (int z = from.getZ(); z <= to.getZ(); z++) {
                    if (!isAlive()) return;
                    BlockPos p = new BlockPos(x, y, z);
                    level.getBlockState(p).entityInside(level, p, this);
                }
    }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
    public void setXRot(float xRot) { if (Float.isFinite(xRot)) this.xRot = xRot; }
    public float getYHeadRot() { return 0.0F; }
    public void setYHeadRot(float rot) {}
    public Vec3 getLookAngle() { return Vec3.directionFromRotation(xRot, yRot); }
    /**
     * Ignores partialTick; Minecraft's interpolates between the previous and current rotation.
     */
    public Vec3 getViewVector(float partialTick) { return getLookAngle(); }
    public boolean isCrouching() { return getPose() == Pose.CROUCHING; }
    /** Mouse movement turns the entity: 0.15 degrees a count, pitch kept within straight up and down. */
    public void turn(double yRot, double xRot) { setXRot(Math.max(-90.0F, Math.min(90.0F, getXRot() + (float) xRot * 0.15F))); setYRot(getYRot() + (float) yRot * 0.15F); }
    public Direction getDirection() { Vec3 look = Vec3.directionFromRotation(0.0F, yRot); return Direction.getNearest(look.x, 0.0, look.z); }

    public EntityDimensions getDimensions(Pose pose) { return type == null ? dimensions : type.getDimensions(); }
    public void refreshDimensions() { dimensions = getDimensions(getPose()); setPos(position); }
    public Pose getPose() { return pose; }
    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB box) { bb = box; }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    public float getEyeHeight() { return dimensions.eyeHeight(); }
    public double getEyeY() { return getY() + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    public Vec3 getEyePosition(float partial) { return getPosition(partial).add(0, getEyeHeight(), 0); }
    public float getPickRadius() { return 0.0F; }
    public HitResult pick(double distance, float partialTicks, boolean fluids) {
        Vec3 eye = getEyePosition(partialTicks), end = eye.add(getLookAngle().scale(distance));
        return level().clip(new net.minecraft.world.level.ClipContext(eye, end, net.minecraft.world.level.ClipContext.Block.OUTLINE, fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(x, y, z); }
    public double distanceToSqr(Vec3 pos) { return position.distanceToSqr(pos); }
    public double distanceToSqr(Entity other) { return position.distanceToSqr(other.position); }
    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isInWater() { return wasTouchingWater; }
    public boolean isInWaterOrRain() { return isInWater() || level.isRaining() && level.canSeeSky(blockPosition()); }
    public boolean isIgnoringBlockTriggers() { return false; }
    protected void playStepSound(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {}
    public boolean isInLava() { return fluidHeight.getDouble(net.minecraft.tags.FluidTags.LAVA) > 0.0; }
    public boolean isUnderWater() { return wasEyeInWater && isInWater(); }
    /**
     * Ignores bubble columns, which Minecraft's version also counts.
     */
    public boolean isInWaterOrBubble() { return isInWater(); }
    /**
     * Checks water only; Minecraft's also counts rain and bubble columns.
     */
    public boolean isInWaterRainOrBubble() { return isInWater(); }
    /**
     * Always false; Minecraft's reports whether chunks around the box are unloaded.
     */
    public boolean touchingUnloadedChunk() { return false; }
    /** An entity starts swimming where water covers it. */
    public boolean canStartSwimming() { return isInWater(); }
    public boolean isOnFire() { return remainingFireTicks > 0 && !fireImmune(); }
    public boolean fireImmune() { return type != null && type.fireImmune(); }
    public void igniteForSeconds(float seconds) { remainingFireTicks = Math.max(remainingFireTicks, (int) (seconds * 20.0F)); }
    public void clearFire() { remainingFireTicks = 0; }
    public int getTicksFrozen() { return ticksFrozen; }
    public void setTicksFrozen(int ticks) { ticksFrozen = ticks; }
    public int getTicksRequiredToFreeze() { return 140; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isSpectator() { return false; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }
    public boolean isSteppingCarefully() { return isShiftKeyDown(); }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    /**
     * Always false; Minecraft's reads a synced swimming flag.
     */
    public boolean isSwimming() { return false; }
    public boolean isAttackable() { return true; }
    public boolean hurt(DamageSource source, float amount) { return false; }
    public void sendSystemMessage(Component message) {}
    public boolean shouldRenderAtSqrDistance(double distance) { return true; }
    public boolean isControlledByLocalInstance() { return false; }
    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int air) { airSupply = air; }
    public int getMaxAirSupply() { return 300; }

    public void setPortalCooldown() { portalCooldown = 300; }
    public boolean isOnPortalCooldown() { return portalCooldown > 0; }

    public boolean hasCustomName() { return customName != null; }
    public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { customName = name; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    public Component getName() { return customName != null ? customName : type == null ? Component.literal(getClass().getSimpleName()) : type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    public String getScoreboardName() { return uuid.toString(); }

    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public void setRemoved(RemovalReason reason) { if (removalReason == null) removalReason = reason; if (levelCallback != null) levelCallback.onRemove(reason); }
    public void remove(RemovalReason reason) { setRemoved(reason); ejectPassengers(); stopRiding(); }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill() { remove(RemovalReason.KILLED); }
    public boolean isAlive() { return !isRemoved(); }

    /**
     * Refuses only itself and its current mount; Minecraft also refuses loops in the vehicle chain
     * and, unless forced, mounts or riders that do not allow it.
     */
    public boolean startRiding(Entity mount, boolean force) {
        if (mount == this || mount == vehicle) return false;
        stopRiding();
        vehicle = mount;
        mount.passengers.add(this);
        return true;
    }
    public void stopRiding() { if (vehicle != null) { vehicle.passengers.remove(this); vehicle = null; } }
    public void ejectPassengers() { for (Entity p : List.copyOf(passengers)) p.stopRiding(); }
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public Entity getVehicle() { return vehicle; }
    public Entity getRootVehicle() { Entity e = this; while (e.vehicle != null) e = e.vehicle; return e; }
    public LivingEntity getControllingPassenger() { return null; }
    public Stream<Entity> getSelfAndPassengers() { return Stream.concat(Stream.of(this), passengers.stream().flatMap(Entity::getSelfAndPassengers)); }
    public Iterable<Entity> getIndirectPassengers() { return passengers.stream().flatMap(Entity::getSelfAndPassengers).toList(); }
    public boolean hasIndirectPassenger(Entity entity) { return passengers.stream().anyMatch(p -> p == entity || p.hasIndirectPassenger(entity)); }
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) { return new Vec3(0, dimensions.height(), 0); }

    /**
     * Writes flat PosX, MotionX and Yaw style keys and the name as plain text; Minecraft writes
     * Pos, Motion and Rotation lists, air, fire and portal cooldown, and the name as JSON, so
     * saves of the two do not match.
     */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.putDouble("PosX", getX()); tag.putDouble("PosY", getY()); tag.putDouble("PosZ", getZ());
        tag.putDouble("MotionX", deltaMovement.x); tag.putDouble("MotionY", deltaMovement.y); tag.putDouble("MotionZ", deltaMovement.z);
        tag.putFloat("Yaw", yRot); tag.putFloat("Pitch", xRot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putBoolean("OnGround", onGround); tag.putBoolean("NoGravity", noGravity); tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }
    public boolean save(CompoundTag tag) { if (removalReason != null && !removalReason.shouldSave()) return false; if (type != null) tag.putString("id", type.id()); saveWithoutId(tag); return true; }
    public void load(CompoundTag tag) {
        if (tag.contains("PosX")) setPos(tag.getDouble("PosX"), tag.getDouble("PosY"), tag.getDouble("PosZ"));
        setDeltaMovement(tag.getDouble("MotionX"), tag.getDouble("MotionY"), tag.getDouble("MotionZ"));
        setYRot(tag.getFloat("Yaw")); setXRot(tag.getFloat("Pitch"));
        fallDistance = tag.getFloat("FallDistance");
        onGround = tag.getBoolean("OnGround"); noGravity = tag.getBoolean("NoGravity"); invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("CustomName")) customName = Component.literal(tag.getString("CustomName"));
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData");
        readAdditionalSaveData(tag);
    }

    @FunctionalInterface
    public interface MoveFunction { void accept(Entity entity, double x, double y, double z); }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);
        private final boolean destroy, save;
        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
        public boolean shouldSave() { return save; }
    }
}
