// Plain stand-in for Minecraft's net.minecraft.world.entity.Display: only what this project calls.
package net.minecraft.world.entity;

import com.mojang.math.Transformation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    private RenderState renderState;

    protected Display(EntityType<?> type, Level level) { super(type, level); }
    /** The interpolated look a client builds from the synced data; null until one is built (no client here). */
    public RenderState renderState() { return renderState; }

    public record RenderState(GenericInterpolator<Transformation> transformation) {}

    @FunctionalInterface
    public interface GenericInterpolator<T> { T get(float partialTick); }

    public static class ItemDisplay extends Display {
        private ItemStack item = ItemStack.EMPTY;

        public ItemDisplay(EntityType<?> type, Level level) { super(type, level); }
        @Override public SlotAccess getSlot(int slot) {
            return slot != 0 ? SlotAccess.NULL : new SlotAccess() {
                @Override public ItemStack get() { return item; }
                @Override public boolean set(ItemStack stack) { item = stack; return true; }
            };
        }
    }
}
