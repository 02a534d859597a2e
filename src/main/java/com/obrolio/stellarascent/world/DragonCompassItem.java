/*
 * Keeps a target position in the stack's custom data for a compass that points at the dragon, and
 * reports the straight-line distance to it. On the server, every tenth game tick while the stack
 * is in a player's inventory, the target is recomputed from the player's habitat. The pick is the
 * nearest living ender dragon among the habitat's residents, or else the habitat's end target. The
 * target is cleared when there is no habitat or the lookup throws. Any side reads the stored
 * coordinates through target and distance.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.huge.HugeEcology;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CompassItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class DragonCompassItem extends CompassItem {
    /**
     * The three keys are written together, and target treats the position as missing unless all
     * three are present.
     */
    public static final String TARGET_X = "DragonTargetX";
    public static final String TARGET_Y = "DragonTargetY";
    public static final String TARGET_Z = "DragonTargetZ";

    public DragonCompassItem(Item.Properties properties) { super(properties.stacksTo(1)); }

    /**
     * Ignoring data-only changes keeps the ten-tick target rewrite from replaying the equip
     * animation; a slot change or a different item still animates.
     */
    @Override public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return slotChanged || oldStack.getItem() != newStack.getItem();
    }

    @Override public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal("The cyan arrow points toward the dragon. Hold to see its distance.")
                .withStyle(ChatFormatting.AQUA));
    }

    /** Straight-line distance to the stored target, or NaN when no target is stored. */
    public static double distance(ItemStack stack, Vec3 from) {
        Vec3 target = target(stack);
        return target == null ? Double.NaN : target.distanceTo(from);
    }

    @Override public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Runs only on game ticks divisible by 10 (0, 10, 20 and so on), so each stack is
        // rewritten at most twice a second.
        if (level.isClientSide || !(entity instanceof Player player) || level.getGameTime() % 10 != 0) return;
        // A failed habitat query clears the target instead of breaking the inventory tick.
        try {
            if (!(player instanceof ServerPlayer serverPlayer)) return;
            Vec3 target = null;
            HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(serverPlayer);
            if (habitat != null) {
                double distance = Double.POSITIVE_INFINITY;
                // Nearest living dragon; the habitat's end target is the fallback.
                for (Mob mob : HugeEcology.residents(habitat)) {
                    if (mob instanceof EnderDragon dragon && dragon.isAlive()) {
                        // Squared distances sort in the same order as distances, so no square root
                        // is needed; a strictly closer dragon replaces the current pick.
                        double candidate = dragon.distanceToSqr(serverPlayer);
                        if (candidate < distance) {
                            distance = candidate;
                            target = dragon.position();
                        }
                    }
                }
                if (target == null) target = habitat.endTarget();
            }
            setTarget(stack, target);
        } catch (RuntimeException error) {
            clearTarget(stack);
            StellarAscent.LOGGER.debug("Dragon compass target unavailable", error);
        }
    }

    public static Vec3 target(ItemStack stack) {
        // copyTag leaves the stored component untouched; a stack without custom data reads as an
        // empty tag and yields null.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.contains(TARGET_X) && tag.contains(TARGET_Y) && tag.contains(TARGET_Z)
                ? new Vec3(tag.getDouble(TARGET_X), tag.getDouble(TARGET_Y), tag.getDouble(TARGET_Z))
                : null;
    }

    private static void setTarget(ItemStack stack, Vec3 target) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (target == null) {
            tag.remove(TARGET_X);
            tag.remove(TARGET_Y);
            tag.remove(TARGET_Z);
        } else {
            tag.putDouble(TARGET_X, target.x);
            tag.putDouble(TARGET_Y, target.y);
            tag.putDouble(TARGET_Z, target.z);
        }
        // A new component is set so the change is stored on the stack; other keys already in the
        // custom data are kept.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    private static void clearTarget(ItemStack stack) { setTarget(stack, null); }
}
