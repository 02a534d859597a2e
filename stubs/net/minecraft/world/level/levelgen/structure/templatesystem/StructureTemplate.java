// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate: only what this project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.Optional;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A box of blocks (with their block entity data) and entities, saved in the host's template NBT layout. */
public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private final List<StructureEntityInfo> entityInfoList = new ArrayList<>();
    private Vec3i size = new Vec3i(0, 0, 0);

    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {}

    public static class StructureEntityInfo {
        public final Vec3 pos;
        public final BlockPos blockPos;
        public final CompoundTag nbt;

        public StructureEntityInfo(Vec3 pos, BlockPos blockPos, CompoundTag nbt) { this.pos = pos; this.blockPos = blockPos; this.nbt = nbt; }
    }


    public void fillFromWorld(Level level, BlockPos origin, Vec3i size, boolean withEntities, Block toIgnore) {
        if (size.getX() < 1 || size.getY() < 1 || size.getZ() < 1) return;
        blocks.clear(); entityInfoList.clear();
        this.size = size;
        for (int x = 0; x < size.getX(); x++) for (int y = 0; y < size.getY(); y++) for (int z = 0; z < size.getZ(); z++) {
            BlockPos at = origin.offset(x, y, z);
            BlockState state = level.getBlockState(at);
            if (toIgnore != null && state.is(toIgnore)) continue;
            BlockEntity be = level.getBlockEntity(at);
            CompoundTag nbt = null;
            if (be != null) { nbt = be.saveWithFullMetadata(level.registryAccess()); nbt.remove("x"); nbt.remove("y"); nbt.remove("z"); }
            blocks.add(new StructureBlockInfo(new BlockPos(x, y, z), state, nbt));
        }
        if (withEntities) {
            AABB box = new AABB(origin.getX(), origin.getY(), origin.getZ(), origin.getX() + size.getX(), origin.getY() + size.getY(), origin.getZ() + size.getZ());
            for (Entity e : level.getEntitiesOfClass(Entity.class, box, e -> !(e instanceof Player))) {
                Vec3 rel = new Vec3(e.getX() - origin.getX(), e.getY() - origin.getY(), e.getZ() - origin.getZ());
                CompoundTag nbt = new CompoundTag();
                e.save(nbt);
                entityInfoList.add(new StructureEntityInfo(rel, BlockPos.containing(rel), nbt));
            }
        }
    }

    public List<StructureBlockInfo> filterBlocks(BlockPos offset, StructurePlaceSettings settings, Block block) {
        List<StructureBlockInfo> out = new ArrayList<>();
        for (StructureBlockInfo info : blocks) if (info.state().is(block)) out.add(new StructureBlockInfo(calculateRelativePosition(settings, info.pos()).offset(offset), info.state(), info.nbt()));
        return out;
    }

    public static BlockPos calculateRelativePosition(StructurePlaceSettings settings, BlockPos pos) { return transform(pos, settings.getMirror(), settings.getRotation(), BlockPos.ZERO); }

    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        if (mirror == Mirror.LEFT_RIGHT) z = -z; else if (mirror == Mirror.FRONT_BACK) x = -x;
        int px = pivot.getX(), pz = pivot.getZ();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            case NONE -> new BlockPos(x, y, z);
        };
    }

    public static Vec3 transform(Vec3 pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        double x = pos.x, y = pos.y, z = pos.z;
        if (mirror == Mirror.LEFT_RIGHT) z = 1.0 - z; else if (mirror == Mirror.FRONT_BACK) x = 1.0 - x;
        int px = pivot.getX(), pz = pivot.getZ();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new Vec3(px - pz + z, y, px + pz + 1 - x);
            case CLOCKWISE_90 -> new Vec3(px + pz + 1 - z, y, pz - px + x);
            case CLOCKWISE_180 -> new Vec3(px + px + 1 - x, y, pz + pz + 1 - z);
            case NONE -> new Vec3(x, y, z);
        };
    }

    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos start) {
        BlockPos a = transform(BlockPos.ZERO, settings.getMirror(), settings.getRotation(), BlockPos.ZERO);
        BlockPos b = transform(new BlockPos(Math.max(0, size.getX() - 1), Math.max(0, size.getY() - 1), Math.max(0, size.getZ() - 1)), settings.getMirror(), settings.getRotation(), BlockPos.ZERO);
        // This stub always rotates about the origin, whereas Minecraft's version uses the
        // settings' rotation pivot.
        return new BoundingBox(a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ()).move(start.getX(), start.getY(), start.getZ());
    }

    /** Sets the template's blocks (through the settings' processors) and, unless ignored, its entities; answers whether it placed anything. */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos offset, BlockPos pivot, StructurePlaceSettings settings, RandomSource random, int flags) {
        // Minecraft's version returns false when any size axis is below 1; this stub can still
        // place such a template.
        if (blocks.isEmpty() && (settings.isIgnoreEntities() || entityInfoList.isEmpty())) return false;
        for (StructureBlockInfo original : blocks) {
            // Fluids get no special handling in this stub; Minecraft's version also keeps or
            // drains water in waterloggable blocks it places.
            StructureBlockInfo info = new StructureBlockInfo(transform(original.pos(), settings.getMirror(), settings.getRotation(), pivot.subtract(offset)).offset(offset), original.state().mirror(settings.getMirror()).rotate(settings.getRotation()), original.nbt());
            for (StructureProcessor p : settings.getProcessors()) { if (info == null) break; info = p.processBlock(level, offset, pivot, original, info, settings); }
            if (info == null || settings.getBoundingBox() != null && !settings.getBoundingBox().isInside(info.pos())) continue;
            // Minecraft clears any container already at the spot before setting the block; this
            // stub does not.
            if (!level.setBlock(info.pos(), info.state(), flags) || info.nbt() == null) continue;
            BlockEntity be = level.getBlockEntity(info.pos());
            if (be != null) { CompoundTag nbt = info.nbt().copy(); nbt.putInt("x", info.pos().getX()); nbt.putInt("y", info.pos().getY()); nbt.putInt("z", info.pos().getZ()); be.loadWithComponents(nbt, level.getLevel().registryAccess()); }
        }
        // This stub places entities without the settings' bounding-box check that Minecraft
        // applies.
        if (!settings.isIgnoreEntities()) for (StructureEntityInfo info : entityInfoList) {
            Vec3 at = transform(info.pos, settings.getMirror(), settings.getRotation(), pivot.subtract(offset)).add(Vec3.atLowerCornerOf(offset));
            CompoundTag nbt = info.nbt.copy();
            nbt.remove("UUID");
            Entity entity = createEntityIgnoreException(level, nbt).orElse(null);
            // The saved yaw is kept; Minecraft turns and mirrors each entity's facing with the
            // placement.
            if (entity != null) { entity.moveTo(at.x, at.y, at.z, entity.getYRot(), entity.getXRot()); level.getLevel().addFreshEntity(entity); }
        }
        // No neighbour shape updates follow in this stub; Minecraft runs them unless the settings
        // mark the shape as known.
        return true;
    }

    /** The entity that the data describes, or none when it cannot be made. */
    private static Optional<Entity> createEntityIgnoreException(ServerLevelAccessor level, CompoundTag nbt) {
        try { return Optional.ofNullable(EntityType.loadEntityRecursive(nbt, level.getLevel(), e -> e)); }
        catch (RuntimeException e) { return Optional.empty(); }
    }

    public CompoundTag save(CompoundTag tag) {
        List<BlockState> palette = new ArrayList<>();
        ListTag blockList = new ListTag();
        for (StructureBlockInfo info : blocks) {
            int id = palette.indexOf(info.state());
            if (id < 0) { id = palette.size(); palette.add(info.state()); }
            CompoundTag entry = new CompoundTag();
            entry.put("pos", ints(info.pos().getX(), info.pos().getY(), info.pos().getZ()));
            entry.putInt("state", id);
            if (info.nbt() != null) entry.put("nbt", info.nbt());
            blockList.add(entry);
        }
        ListTag entityList = new ListTag();
        for (StructureEntityInfo info : entityInfoList) {
            CompoundTag entry = new CompoundTag();
            ListTag pos = new ListTag();
            pos.add(DoubleTag.valueOf(info.pos.x)); pos.add(DoubleTag.valueOf(info.pos.y)); pos.add(DoubleTag.valueOf(info.pos.z));
            entry.put("pos", pos);
            entry.put("blockPos", ints(info.blockPos.getX(), info.blockPos.getY(), info.blockPos.getZ()));
            entry.put("nbt", info.nbt);
            entityList.add(entry);
        }
        ListTag paletteList = new ListTag();
        for (BlockState state : palette) paletteList.add(writeState(state));
        tag.put("blocks", blockList);
        tag.put("palette", paletteList);
        tag.put("entities", entityList);
        tag.put("size", ints(size.getX(), size.getY(), size.getZ()));
        // This stub writes a fixed DataVersion; Minecraft writes the running game's data version.
        tag.putInt("DataVersion", 3955);
        return tag;
    }

    public void load(HolderGetter<Block> blockLookup, CompoundTag tag) {
        blocks.clear(); entityInfoList.clear();
        ListTag sizeList = tag.getList("size", Tag.TAG_INT);
        size = new Vec3i(sizeList.getInt(0), sizeList.getInt(1), sizeList.getInt(2));
        // Only one palette list is read; Minecraft also reads a "palettes" list of alternatives.
        ListTag paletteList = tag.getList("palette", Tag.TAG_COMPOUND);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteList.size(); i++) palette.add(readState(blockLookup, paletteList.getCompound(i)));
        ListTag blockList = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag entry = blockList.getCompound(i);
            ListTag pos = entry.getList("pos", Tag.TAG_INT);
            int state = entry.getInt("state");
            blocks.add(new StructureBlockInfo(new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)), state < palette.size() ? palette.get(state) : Blocks.AIR.defaultBlockState(), entry.contains("nbt") ? entry.getCompound("nbt") : null));
        }
        ListTag entityList = tag.getList("entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < entityList.size(); i++) {
            CompoundTag entry = entityList.getCompound(i);
            ListTag pos = entry.getList("pos", Tag.TAG_DOUBLE), blockPos = entry.getList("blockPos", Tag.TAG_INT);
            entityInfoList.add(new StructureEntityInfo(new Vec3(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2)), new BlockPos(blockPos.getInt(0), blockPos.getInt(1), blockPos.getInt(2)), entry.getCompound("nbt")));
        }
    }

    private static ListTag ints(int... values) { ListTag list = new ListTag(); for (int v : values) list.add(IntTag.valueOf(v)); return list; }

    private static CompoundTag writeState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())));
        if (!state.getValues().isEmpty()) {
            CompoundTag props = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> e : state.getValues().entrySet()) props.putString(e.getKey().getName(), valueName(e.getKey(), e.getValue()));
            tag.put("Properties", props);
        }
        return tag;
    }

    private static BlockState readState(HolderGetter<Block> lookup, CompoundTag tag) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, ResourceLocation.parse(tag.getString("Name")));
        BlockState state = lookup.get(key).map(h -> h.value().defaultBlockState()).orElse(Blocks.AIR.defaultBlockState());
        CompoundTag props = tag.getCompound("Properties");
        for (Property<?> p : state.getBlock().getStateDefinition().getProperties()) if (props.contains(p.getName())) state = withNamed(state, p, props.getString(p.getName()));
        return state;
    }

    @SuppressWarnings("unchecked")
    private static <V extends Comparable<V>> String valueName(Property<V> property, Comparable<?> value) { return property.getName((V) value); }
    private static <V extends Comparable<V>> BlockState withNamed(BlockState state, Property<V> property, String name) { return property.getValue(name).map(v -> state.setValue(property, v)).orElse(state); }
}
