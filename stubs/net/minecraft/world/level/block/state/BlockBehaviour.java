// Plain stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour: only what this project calls.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.SupportType;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Block states here answer each query live from the owning block's properties and methods, keeping
 * no per-state cache of shapes, light or solidity as the game's states do.
 */
public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;

    protected BlockBehaviour(Properties properties) { this.properties = properties; this.hasCollision = properties.hasCollision; }

    public Properties properties() { return properties; }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.block(); }
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return hasCollision ? state.getShape(level, pos) : Shapes.empty(); }
    protected BlockState rotate(BlockState state, Rotation rotation) { return state; }
    protected BlockState mirror(BlockState state, Mirror mirror) { return state; }
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {}
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) level.removeBlockEntity(pos);
    }
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbourBlock, BlockPos neighbourPos, boolean movedByPiston) {}
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbourState, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) { return state; }
    protected boolean isSignalSource(BlockState state) { return false; }
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) { return InteractionResult.PASS; }
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) { return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION; }
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {}
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    /**
     * Drops one item of the block itself unless noLootTable was set, reading neither a loot table
     * nor the loot params, where the game rolls the block's loot table.
     */
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) { return properties.hasLootTable ? List.of(new ItemStack(state.getBlock())) : List.of(); }
    protected FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }
    protected void onProjectileHit(Level level, BlockState state, BlockHitResult hit, Projectile projectile) {}
    public void onCaughtFire(BlockState state, Level level, BlockPos pos, Direction face, LivingEntity igniter) {}

    /** Answers whether the state at a position passes a test, as the view-blocking and suffocating flags do. */
    @FunctionalInterface
    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    public static class Properties {
        public float destroyTime;
        public float explosionResistance;
        public boolean hasCollision = true;
        public boolean canOcclude = true;
        public boolean isAir;
        public boolean replaceable;
        public boolean requiresCorrectToolForDrops;
        public boolean hasLootTable = true;
        public ToIntFunction<BlockState> lightEmission = s -> 0;
        public SoundType soundType = SoundType.STONE;
        public PushReaction pushReaction = PushReaction.NORMAL;
        public MapColor mapColor = MapColor.NONE;
        /**
         * Both defaults here test only collision and occlusion, whatever the shape, where the
         * game's defaults need a state that blocks motion and has a full collision shape.
         */
        public StatePredicate isViewBlocking = (s, l, p) -> s.getBlock().hasCollision && s.canOcclude();
        public StatePredicate isSuffocating = (s, l, p) -> s.getBlock().hasCollision && s.canOcclude();

        public static Properties of() { return new Properties(); }
        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties p = new Properties(), o = block.properties;
            p.destroyTime = o.destroyTime; p.explosionResistance = o.explosionResistance; p.hasCollision = o.hasCollision; p.canOcclude = o.canOcclude;
            p.isAir = o.isAir; p.replaceable = o.replaceable; p.requiresCorrectToolForDrops = o.requiresCorrectToolForDrops; p.hasLootTable = o.hasLootTable; p.lightEmission = o.lightEmission;
            p.soundType = o.soundType; p.pushReaction = o.pushReaction; p.mapColor = o.mapColor; p.isViewBlocking = o.isViewBlocking; p.isSuffocating = o.isSuffocating;
            return p;
        }

        public Properties strength(float destroyTime, float explosionResistance) { this.destroyTime = destroyTime; this.explosionResistance = Math.max(0, explosionResistance); return this; }
        public Properties strength(float strength) { return strength(strength, strength); }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties noCollission() { hasCollision = false; canOcclude = false; return this; }
        /**
         * This also marks the block replaceable, which the game's air() leaves to a separate
         * replaceable() call.
         */
        public Properties air() { isAir = true; replaceable = true; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties requiresCorrectToolForDrops() { requiresCorrectToolForDrops = true; return this; }
        public Properties noLootTable() { hasLootTable = false; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) { this.lightEmission = lightEmission; return this; }
        public Properties sound(SoundType soundType) { this.soundType = soundType; return this; }
        public Properties pushReaction(PushReaction pushReaction) { this.pushReaction = pushReaction; return this; }
        public Properties mapColor(MapColor mapColor) { this.mapColor = mapColor; return this; }
        public Properties isViewBlocking(StatePredicate predicate) { isViewBlocking = predicate; return this; }
        public Properties isSuffocating(StatePredicate predicate) { isSuffocating = predicate; return this; }
    }

    public abstract static class BlockStateBase {
        protected final Block owner;
        private final Map<Property<?>, Comparable<?>> values;

        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) { this.owner = owner; this.values = Map.copyOf(values); }

        protected abstract BlockState asState();

        public Block getBlock() { return owner; }
        public boolean is(Block block) { return owner == block; }
        public boolean is(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.wrapAsHolder(owner).is(tag); }
        public boolean isAir() { return owner.properties.isAir; }
        public boolean canOcclude() { return owner.properties.canOcclude; }
        public boolean canBeReplaced() { return owner.properties.replaceable; }
        /**
         * Any colliding, non-air, fluid-free state counts as solid here, where the game judges
         * from the size of the collision shape and per-block overrides.
         */
        public boolean isSolid() { return owner.hasCollision && !isAir() && getFluidState().isEmpty(); }
        /**
         * This checks the collision shape, where the game checks the occlusion shape.
         */
        public boolean isSolidRender(BlockGetter level, BlockPos pos) { return canOcclude() && isCollisionShapeFullBlock(level, pos); }
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) { return isFaceSturdy(level, pos, face, SupportType.FULL); }
        /** Whether the face can hold something: the stand-in's blocks hold only by full faces. */
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face, SupportType type) { return Block.isFaceFull(getCollisionShape(level, pos), face); }
        public void onCaughtFire(Level level, BlockPos pos, Direction face, LivingEntity igniter) { owner.onCaughtFire(asState(), level, pos, face, igniter); }
        /**
         * Only collision and not being air count here, where the game rests on isSolid and makes
         * exceptions for cobweb and bamboo sapling.
         */
        public boolean blocksMotion() { return owner.hasCollision && !isAir(); }
        public boolean hasBlockEntity() { return owner instanceof EntityBlock; }
        public boolean requiresCorrectToolForDrops() { return owner.properties.requiresCorrectToolForDrops; }
        public int getLightEmission() { return owner.properties.lightEmission.applyAsInt(asState()); }
        public int getLightEmission(BlockGetter level, BlockPos pos) { return getLightEmission(); }
        public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties.destroyTime; }
        /**
         * Every occluding non-air state gives 15 whatever its shape, where the game blocks fully
         * only for solid-render states and gives 0 or 1 to the rest.
         */
        public int getLightBlock(BlockGetter level, BlockPos pos) { return isAir() || !canOcclude() ? 0 : 15; }
        public MapColor getMapColor(BlockGetter level, BlockPos pos) { return owner.properties.mapColor; }
        public SoundType getSoundType(LevelReader level, BlockPos pos, Entity entity) { return owner.properties.soundType; }
        public SoundType getSoundType() { return owner.properties.soundType; }
        public RenderShape getRenderShape() { return owner.getRenderShape(asState()); }
        public FluidState getFluidState() { return owner.getFluidState(asState()); }
        public long getSeed(BlockPos pos) { long l = (long) (pos.getX() * 3129871) ^ pos.getZ() * 116129781L ^ pos.getY(); l = l * l * 42317861L + l * 11L; return l >> 16; }
        public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }
        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getShape(asState(), level, pos, context); }
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getCollisionShape(asState(), level, pos, context); }
        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return Block.isShapeFullBlock(getCollisionShape(level, pos)); }
        /**
         * This needs occlusion as well as a full collision shape, and no block can change it,
         * where the game's default tests only the full collision shape and a block property can
         * override it.
         */
        public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) { return canOcclude() && isCollisionShapeFullBlock(level, pos); }
        public boolean isSignalSource() { return owner.isSignalSource(asState()); }
        public int getSignal(BlockGetter level, BlockPos pos, Direction direction) { return owner.getSignal(asState(), level, pos, direction); }
        public int getDirectSignal(BlockGetter level, BlockPos pos, Direction direction) { return owner.getDirectSignal(asState(), level, pos, direction); }
        public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(asState(), level, pos); }
        public List<ItemStack> getDrops(LootParams.Builder params) { return owner.getDrops(asState(), params); }
        public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { owner.randomTick(asState(), level, pos, random); }
        public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.tick(asState(), level, pos, random); }
        public void onProjectileHit(Level level, BlockState state, BlockHitResult hit, Projectile projectile) { owner.onProjectileHit(level, state, hit, projectile); }
        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) { owner.onPlace(asState(), level, pos, oldState, movedByPiston); }
        public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) { owner.onRemove(asState(), level, pos, newState, movedByPiston); }
        public void handleNeighborChanged(Level level, BlockPos pos, Block neighbourBlock, BlockPos neighbourPos, boolean movedByPiston) { owner.neighborChanged(asState(), level, pos, neighbourBlock, neighbourPos, movedByPiston); }
        public BlockState updateShape(Direction direction, BlockState neighbourState, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) { return owner.updateShape(asState(), direction, neighbourState, level, pos, neighbourPos); }
        public void entityInside(Level level, BlockPos pos, Entity entity) { owner.entityInside(asState(), level, pos, entity); }
        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) { return owner.useWithoutItem(asState(), level, hit.getBlockPos(), player, hit); }
        public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) { return owner.useItemOn(stack, asState(), level, hit.getBlockPos(), player, hand, hit); }
        public BlockState rotate(Rotation rotation) { return owner.rotate(asState(), rotation); }
        public BlockState mirror(Mirror mirror) { return owner.mirror(asState(), mirror); }

        public Collection<Property<?>> getProperties() { return owner.getStateDefinition().getProperties(); }
        public Map<Property<?>, Comparable<?>> getValues() { return values; }
        public boolean hasProperty(Property<?> property) { return values.containsKey(property); }
        public <T extends Comparable<T>> T getValue(Property<T> property) {
            Comparable<?> v = values.get(property);
            if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
            return property.getValueClass().cast(v);
        }
        public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
            if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
            if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
            java.util.Map<Property<?>, Comparable<?>> next = new java.util.LinkedHashMap<>(values);
            next.put(property, value);
            return owner.getStateDefinition().state(next);
        }
        public <T extends Comparable<T>> BlockState cycle(Property<T> property) {
            List<T> all = List.copyOf(property.getPossibleValues());
            return setValue(property, all.get((all.indexOf(getValue(property)) + 1) % all.size()));
        }

        @Override public String toString() { return owner + (values.isEmpty() ? "" : values.toString()); }
    }
}
