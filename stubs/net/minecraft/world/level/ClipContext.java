// Plain stand-in for Minecraft's net.minecraft.world.level.ClipContext: only what this project calls.
package net.minecraft.world.level;

import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.phys.Vec3;

/** A ray's ends and what it hits; Sable adds which sub-levels the ray skips. */
public class ClipContext implements ClipContextExtension {
    public enum Block { COLLIDER, OUTLINE, VISUAL }
    public enum Fluid { NONE, SOURCE_ONLY, ANY, WATER }

    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;

    private final CollisionContext collisionContext;
    private Predicate<SubLevel> subLevelIgnoring = subLevel -> false;
    private boolean doNotProject;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) { this(from, to, block, fluid, entity == null ? CollisionContext.empty() : CollisionContext.of(entity)); }
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext collisionContext) { this.from = from; this.to = to; this.block = block; this.fluid = fluid; this.collisionContext = collisionContext; }

    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }
    /**
     * Every mode but NONE hits any fluid here; in Minecraft SOURCE_ONLY hits only source fluids
     * and WATER only water.
     */
    public boolean fluidHits() { return fluid != Fluid.NONE; }
    @Override public Predicate<SubLevel> sable$getSubLevelIgnoring() { return subLevelIgnoring; }
    @Override public void sable$setSubLevelIgnoring(Predicate<SubLevel> ignoring) { subLevelIgnoring = ignoring; }
    @Override public void sable$setIgnoredSubLevel(SubLevel ignored) { subLevelIgnoring = subLevel -> subLevel == ignored; }
    @Override public void sable$setDoNotProject(boolean doNotProject) { this.doNotProject = doNotProject; }
    /**
     * VISUAL falls to the outline shape here; Minecraft gives it the visual shape.
     */
    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) { return block == Block.COLLIDER ? state.getCollisionShape(level, pos, collisionContext) : state.getShape(level, pos, collisionContext); }
}
