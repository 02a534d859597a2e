// Plain stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: only what this project calls.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState extends BlockBehaviour.BlockStateBase {
    /** A state as a map: the block's registry name under "Name", each property's value under "Properties". */
    public static final Codec<BlockState> CODEC = new Codec<>() {
        @Override public <T> DataResult<BlockState> parse(DynamicOps<T> ops, T input) {
            return ops.get(input, "Name").flatMap(ops::getStringValue).flatMap(name -> {
                Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(name));
                BlockState state = block.defaultBlockState();
                DataResult<T> props = ops.get(input, "Properties");
                if (props.result().isEmpty()) return DataResult.success(state);
                for (Property<?> p : block.getStateDefinition().getProperties()) state = withNamed(state, p, ops.get(props.result().get(), p.getName()).flatMap(ops::getStringValue).result().orElse(null));
                return DataResult.success(state);
            });
        }
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BlockState state) {
            T props = ops.emptyMap();
            for (Map.Entry<Property<?>, Comparable<?>> e : state.getValues().entrySet()) props = ops.set(props, e.getKey().getName(), ops.createString(valueName(e.getKey(), e.getValue()))).result().orElse(props);
            T map = ops.set(ops.emptyMap(), "Name", ops.createString(String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())))).result().orElseThrow();
            return state.getValues().isEmpty() ? DataResult.success(map) : ops.set(map, "Properties", props);
        }
    };

    @SuppressWarnings("unchecked")
    private static <V extends Comparable<V>> String valueName(Property<V> property, Comparable<?> value) { return property.getName((V) value); }
    private static <V extends Comparable<V>> BlockState withNamed(BlockState state, Property<V> property, String name) { return name == null ? state : property.getValue(name).map(v -> state.setValue(property, v)).orElse(state); }

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

    @Override protected BlockState asState() { return this; }
}
