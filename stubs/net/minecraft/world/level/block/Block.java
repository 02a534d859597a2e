// Plain stand-in for Minecraft's net.minecraft.world.level.block.Block: only what this project calls.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.core.IdMapper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_NONE = 4;
    public static final int UPDATE_ALL = 3;
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create(BlockState::new);
        registerDefaultState(stateDefinition.any());
        // Every constructed block adds its states here, registered or not, where Minecraft fills
        // this mapper from the block registry during bootstrap.
        for (BlockState state : stateDefinition.getPossibleStates()) BLOCK_STATE_REGISTRY.add(state);
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) { return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0); }
    /**
     * Tests equals against Shapes.block(), where Minecraft checks that the two shapes cover the
     * same space.
     */
    public static boolean isShapeFullBlock(VoxelShape shape) { return Shapes.block().equals(shape); }
    /** The block's drops for this tool and block entity, through the block's own loot answer. */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool) {
        // pos and entity are ignored here, where Minecraft also sets the origin and the breaking
        // entity as loot parameters.
        return state.getDrops(new LootParams.Builder(level).withParameter(LootContextParams.TOOL, tool).withOptionalParameter(LootContextParams.BLOCK_ENTITY, blockEntity));
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}
    protected final void registerDefaultState(BlockState state) { defaultBlockState = state; }
    public final BlockState defaultBlockState() { return defaultBlockState; }
    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }
    public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {}
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) { return new ItemStack(this); }
    @Override public Item asItem() { return Item.byBlock(this); }
    public MapColor defaultMapColor() { return properties.mapColor; }
    public String getDescriptionId() { ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this); return "block." + id.getNamespace() + "." + id.getPath().replace('/', '.'); }
    public MutableComponent getName() { return Component.translatable(getDescriptionId()); }
    public void handlePrecipitation(BlockState state, Level level, BlockPos pos, Biome.Precipitation precipitation) {}
    /** Whether the shape covers the whole face on that side; read from the shape's bounds, so exact for box shapes. */
    public static boolean isFaceFull(VoxelShape shape, Direction face) {
        if (shape.isEmpty()) return false;
        AABB b = shape.bounds();
        boolean spansX = b.minX <= 0 && b.maxX >= 1, spansY = b.minY <= 0 && b.maxY >= 1, spansZ = b.minZ <= 0 && b.maxZ >= 1;
        return switch (face) {
            case DOWN -> b.minY <= 0 && spansX && spansZ;
            case UP -> b.maxY >= 1 && spansX && spansZ;
            case NORTH -> b.minZ <= 0 && spansX && spansY;
            case SOUTH -> b.maxZ >= 1 && spansX && spansY;
            case WEST -> b.minX <= 0 && spansY && spansZ;
            case EAST -> b.maxX >= 1 && spansY && spansZ;
        };
    }

    /** The key under which the host caches face-culling answers for a pair of states. */
    public record BlockStatePairKey(BlockState first, BlockState second, Direction direction) {}
    /**
     * Unbounded and shared by all threads here, where Minecraft keeps a per-thread cache of at
     * most 2048 pairs.
     */
    private static final java.util.Map<BlockStatePairKey, Boolean> OCCLUSION_CACHE = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Whether the state's face towards the neighbour shows: not where an occluding neighbour's shape
     * covers the whole touching face. The answer for each pair of states is kept under their key.
     */
    public static boolean shouldRenderFace(BlockState state, net.minecraft.world.level.BlockGetter level, BlockPos pos, Direction face, BlockPos neighborPos) {
        BlockState neighbor = level.getBlockState(neighborPos);
        if (!neighbor.canOcclude()) return true;
        BlockStatePairKey key = new BlockStatePairKey(state, neighbor, face);
        // Only the neighbour's full-face test decides here, where Minecraft also asks
        // state.skipRendering and compares the state's own face shape with the neighbour's
        // occlusion shape.
        return OCCLUSION_CACHE.computeIfAbsent(key, k -> !isFaceFull(neighbor.getShape(level, neighborPos), face.getOpposite()));
    }
    @Override public String toString() { ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this); return "Block{" + id + "}"; }
}
