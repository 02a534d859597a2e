// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity: only what this project calls.
package dev.propulsionteam.propulsionsimulated.content.thruster;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;

import java.util.List;

/**
 * A thruster: pushes its ship opposite to its FACING. Its throttle is the redstone input (NORMAL) or
 * the digital input (PERIPHERAL); it spools up over STARTUP_TICKS while working.
 */
public abstract class AbstractThrusterBlockEntity extends SmartBlockEntity {
    public enum ControlMode { NORMAL, PERIPHERAL }

    public static final int STARTUP_TICKS = 20;
    /** Side length of a multiblock thruster, 1 for a single block. */
    public int width = 1;
    private int startupTicks;
    private boolean wasOperational;
    private float fadePower;
    protected boolean isThrustDirty;
    protected int redstoneInput;
    protected float digitalInput;
    private long lastThrustUpdateGameTime = -1L;
    private int thrustUpdateInterval = 1;
    protected ThrusterData thrusterData = new ThrusterData();
    protected ControlMode controlMode = ControlMode.NORMAL;

    public AbstractThrusterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}

    /** Most thrust at full throttle, in thrust units. */
    protected abstract double getRawThrustCap();
    /** Whether the thruster has what it needs to burn. */
    protected abstract boolean isWorking();
    /** Thrust scale from the air around: 1 here. */
    protected double calculateAtmosphericFactor() { return 1.0; }
    /** Share of the exhaust path that is clear: the empty blocks behind the nozzle out of 10. */
    protected float calculateObstructionEffect() { return Math.min(1f, getEmptyBlocks() / 10f); }

    public Direction getFacing() { BlockState s = getBlockState(); return s.hasProperty(BlockStateProperties.FACING) ? s.getValue(BlockStateProperties.FACING) : Direction.NORTH; }
    /** Air blocks behind the nozzle, up to 10. */
    public int getEmptyBlocks() {
        if (level == null) return 0;
        Direction out = getFacing().getOpposite();
        int n = 0;
        for (BlockPos p = worldPosition.relative(out); n < 10 && level.getBlockState(p).isAir(); p = p.relative(out)) n++;
        return n;
    }
    public boolean isController() { return true; }
    public boolean isMultiblock() { return width > 1; }
    public boolean isCreative() { return false; }
    public boolean isIon() { return false; }
    public int getFuelAmountMb() { return 0; }

    public void setControlMode(ControlMode mode) { controlMode = mode; isThrustDirty = true; setChanged(); }
    public void setRedstoneInput(int power) { redstoneInput = Math.max(0, Math.min(15, power)); isThrustDirty = true; }
    public void setDigitalInput(float input) { digitalInput = Math.max(0f, Math.min(1f, input)); isThrustDirty = true; }

    /** Throttle 0..1 from the active input. */
    public float getPower() { return controlMode == ControlMode.NORMAL ? redstoneInput / 15f : digitalInput; }
    public float getStartupProgress() { return Math.min(1f, startupTicks / (float) STARTUP_TICKS); }
    public float getEffectiveThrottle() { return getPower() * getStartupProgress(); }
    public float getEffectiveThrustPercentage() { return isWorking() ? getEffectiveThrottle() * calculateObstructionEffect() : 0f; }
    public float getCurrentThrust() { return thrusterData.getThrust(); }
    public boolean isVisuallyActive() { return getCurrentThrust() > 0 || fadePower > 0; }

    /** Thrust direction in plot space: away from FACING. */
    public Vector3d getThrustDirectionLocal() { Direction d = getFacing().getOpposite(); return new Vector3d(d.getStepX(), d.getStepY(), d.getStepZ()); }
    public Vec3 getParticleDebugNozzlePositionLocal() { Direction d = getFacing(); return Vec3.atCenterOf(worldPosition).add(d.getStepX() * 0.5 * width, d.getStepY() * 0.5 * width, d.getStepZ() * 0.5 * width); }
    public Vec3 getParticleDebugExhaustDirectionLocal() { Direction d = getFacing(); return new Vec3(d.getStepX(), d.getStepY(), d.getStepZ()); }

    @Override public void tick() {
        super.tick();
        updateStartupState();
        updateThrustUpdateInterval();
        // A dirty thrust, one never worked out, or one older than the interval is worked out again.
        if (isThrustDirty || lastThrustUpdateGameTime < 0 || level == null || level.getGameTime() - lastThrustUpdateGameTime >= thrustUpdateInterval) updateThrust(getBlockState());
        if (level != null && level.isClientSide && isVisuallyActive()) emitResolvedParticles(level, worldPosition, getBlockState());
    }

    /** One tick of spool-up (or fade-out); true when the startup state changed, which marks the thrust dirty. */
    private boolean updateStartupState() {
        boolean operational = isWorking() && getPower() > 0;
        int ticks = operational ? Math.min(STARTUP_TICKS, startupTicks + 1) : 0;
        float fade = operational ? getPower() : Math.max(0, fadePower - 0.1f);
        boolean changed = ticks != startupTicks || operational != wasOperational || fade != fadePower;
        startupTicks = ticks; wasOperational = operational; fadePower = fade;
        if (changed) isThrustDirty = true;
        return changed;
    }

    /** Ticks between thrust updates: every tick while operational (the thrust burns fuel each tick), else every STARTUP_TICKS. */
    private void updateThrustUpdateInterval() { thrustUpdateInterval = wasOperational ? 1 : STARTUP_TICKS; }

    /** Works the thrust out again now, for the given state: one tick of thrust. */
    public void updateThrust(BlockState state) {
        float thrust = (float) (getRawThrustCap() * calculateAtmosphericFactor() * getEffectiveThrustPercentage());
        boolean changed = thrust != thrusterData.getThrust();
        thrusterData.setThrust(thrust); isThrustDirty = false;
        if (level != null) lastThrustUpdateGameTime = level.getGameTime();
        if (changed) notifyUpdate();
    }

    /** The exhaust particles of one client tick: drawing, so nothing here. */
    protected void emitResolvedParticles(Level level, BlockPos pos, BlockState state) {}

    /** One physics step: the thrust impulse at the nozzle, through the adapter, in kN. */
    public void sable$physicsTick(ServerSubLevel ship, RigidBodyHandle handle, double seconds) {
        ThrusterForceProvider.ForceSample sample = ThrusterForceProvider.createSample(this, seconds);
        if (sample.impulseLocal().lengthSquared() == 0) return;
        double scale = dev.propulsionteam.propulsionsimulated.PropulsionConfig.getThrustUnitsPerKnOrDefault();
        SimulatedThrustAdapter.applyImpulseAtPoint(ship, new Vector3d(sample.pointLocal()), new Vector3d(sample.impulseLocal()).div(scale));
    }

    @Override protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putInt("Redstone", redstoneInput); tag.putFloat("Digital", digitalInput); tag.putString("ControlMode", controlMode.name());
        tag.putInt("StartupTicks", startupTicks); tag.putBoolean("StartupOperational", wasOperational); tag.putFloat("StartupFadePower", fadePower); tag.putFloat("Thrust", thrusterData.getThrust());
    }
    @Override protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        redstoneInput = tag.getInt("Redstone"); digitalInput = tag.getFloat("Digital");
        if (tag.contains("ControlMode")) controlMode = ControlMode.valueOf(tag.getString("ControlMode"));
        startupTicks = tag.getInt("StartupTicks"); wasOperational = tag.getBoolean("StartupOperational"); fadePower = tag.getFloat("StartupFadePower"); thrusterData.setThrust(tag.getFloat("Thrust"));
    }
}
