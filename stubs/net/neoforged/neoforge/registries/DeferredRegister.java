// Plain stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredRegister: only what this project calls.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;

/**
 * Collects entries of one registry under one namespace; attached to the mod bus, it makes and
 * registers them when the RegisterEvent of that registry is posted.
 */
public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final List<DeferredHolder<T, ? extends T>> entries = new ArrayList<>();
    private boolean attached;
    private boolean registered;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) { this.registryKey = registryKey; this.namespace = namespace; }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) { return new DeferredRegister<>(registryKey, namespace); }

    public static Blocks createBlocks(String namespace) { return new Blocks(namespace); }

    public static Items createItems(String namespace) { return new Items(namespace); }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> factory) { return add(new DeferredHolder<>(registryKey, id(name), factory)); }

    protected ResourceLocation id(String name) { return ResourceLocation.fromNamespaceAndPath(namespace, name); }

    protected <H extends DeferredHolder<T, ? extends T>> H add(H holder) {
        if (registered) throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        if (entries.stream().anyMatch(e -> e.getId().equals(holder.getId()))) throw new IllegalArgumentException("Duplicate registration " + holder.getId());
        entries.add(holder);
        return holder;
    }

    /** Attaches this register to the mod bus; it registers its entries on that bus's RegisterEvent. */
    public void register(IEventBus bus) {
        if (attached) throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus.");
        attached = true;
        bus.addListener(RegisterEvent.class, this::addEntries);
    }

    private void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        registered = true;
        // In this stub, an entry whose value an earlier get() already made registers that same
        // object; in NeoForge, get() before registration throws instead.
        for (DeferredHolder<T, ? extends T> holder : entries) event.register(registryKey, holder.getId(), holder::bind);
    }

    public static class Blocks extends DeferredRegister<Block> {
        protected Blocks(String namespace) { super(Registries.BLOCK, namespace); }

        @Override
        public <B extends Block> DeferredBlock<B> register(String name, Supplier<? extends B> factory) { return add(new DeferredBlock<>(id(name), factory)); }

        public DeferredBlock<Block> registerSimpleBlock(String name, BlockBehaviour.Properties properties) { return register(name, () -> new Block(properties)); }
    }

    public static class Items extends DeferredRegister<Item> {
        protected Items(String namespace) { super(Registries.ITEM, namespace); }

        @Override
        public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> factory) { return add(new DeferredItem<>(id(name), factory)); }
    }
}
