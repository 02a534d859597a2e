// Plain stand-in for Minecraft's net.minecraft.world.level.block.FlowerPotBlock: only what this project calls.
package net.minecraft.world.level.block;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public class FlowerPotBlock extends Block {
    private final Block potted;
    private final Map<ResourceLocation, Supplier<? extends Block>> fullPots;

    public FlowerPotBlock(Block potted, Properties properties) { super(properties); this.potted = potted; this.fullPots = potted == Blocks.AIR || potted == null ? new HashMap<>() : Map.of(); }

    public Block getPotted() { return potted; }
    /**
     * Always empty, as this stub lacks addPlant, which fills the real map.
     */
    public Map<ResourceLocation, Supplier<? extends Block>> getFullPotsView() { return Collections.unmodifiableMap(fullPots); }
}
