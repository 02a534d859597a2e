/*
 * One item class covering three roles chosen by type: raw DNA sample, egg and seed. The genome tag
 * lives in the stack's custom data under "DNA"; data reads a detached copy of it and of writes it.
 * The display name and tooltip are built from that tag. Eggs hatch a mob through VanillaGenes,
 * either on a block face or when used in the air two blocks ahead of the eyes. Seeds plant either
 * a native plant through PlantGenes or procedural flora through FloraItems. A successful hatch or
 * planting uses up one item unless the player is in creative mode.
 */
package com.obrolio.stellarascent.world.genetics;

import com.obrolio.stellarascent.world.discovery.DiscoveryNames;
import com.obrolio.stellarascent.world.flora.FloraItems;
import com.obrolio.stellarascent.world.research.ResearchService;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class DnaItem extends Item {
    /**
     * GeneticsContent registers one item for each of the three type values; type picks the name
     * suffix, the tooltip and the use behaviour.
     */
    public static final int DNA = 0, EGG = 1, SEED = 2; public final int type;
    DnaItem(int type) { super(new Properties()); this.type = type; }

    /** Fires the prehistoric hatch research event when a server player revives a prehistoric genome. */
    private static void revived(Player player, CompoundTag dna) {
        if (player instanceof ServerPlayer server && Prehistoric.genome(dna))
            ResearchService.event(server, "prehistoric_hatch", "once");
    }

    public static CompoundTag data(ItemStack s) {
        // A stack with no custom data, or with no "DNA" key, gives an empty compound, which
        // Genomes.valid is then asked to judge.
        return s.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompound("DNA").copy();
    }
    public static ItemStack sample(CompoundTag dna) { return of(GeneticsContent.DNA.get(), dna); }
    public static ItemStack of(Item item, CompoundTag dna) {
        // The tag is copied on the way in, so later edits to the caller's tag do not change the
        // stack.
        ItemStack out = new ItemStack(item); CompoundTag t = new CompoundTag(); t.put("DNA", dna.copy());
        out.set(DataComponents.CUSTOM_DATA, CustomData.of(t)); return out;
    }

    @Override public Component getName(ItemStack s) {
        CompoundTag dna = data(s);
        // An invalid genome falls back to the registered item name; a valid one gets " DNA", "
        // egg" or " seed" appended to its discovered name.
        return Genomes.valid(dna)
            ? Component.literal(DiscoveryNames.clientName(Genomes.discoveryId(dna), Genomes.name(dna)) + (type == DNA ? " DNA" : type == EGG ? " egg" : " seed"))
            : super.getName(s);
    }
    @Override public void appendHoverText(ItemStack s, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        CompoundTag dna = data(s); if (!Genomes.valid(dna)) return;
        // Parent info appears only when the tag has "Parents", and the generation line only when
        // HybridGeneration is above 0.
        if (dna.contains("Parents")) {
            lines.add(Component.literal("Parents: "+dna.getString("Parents")).withStyle(ChatFormatting.GRAY));
            if (dna.getInt("HybridGeneration") > 0) lines.add(Component.literal("Hybrid generation "+dna.getInt("HybridGeneration")).withStyle(ChatFormatting.DARK_AQUA));
        }
        lines.add(Component.literal(type == DNA ? "Examine in a microscope to reveal its traits" : type == EGG ? "Hatches this species; young creatures grow into adults" : "Plant on solid support, in its required habitat").withStyle(ChatFormatting.AQUA));
    }

    @Override public InteractionResult useOn(UseOnContext c) {
        // Raw DNA samples are never placed, and samples without a valid genome are ignored.
        CompoundTag dna = data(c.getItemInHand()); if (type == DNA || !Genomes.valid(dna)) return InteractionResult.PASS;
        // The target is the block next to the clicked face. For example, clicking the top of a
        // block at y=64 targets y=65.
        Level level = c.getLevel(); BlockPos p = c.getClickedPos().relative(c.getClickedFace()); Player player = c.getPlayer();
        // If the player is missing or may not use the item at that spot, the result is FAIL and
        // nothing is consumed.
        if (player == null || !player.mayUseItemAt(p, c.getClickedFace(), c.getItemInHand())) return InteractionResult.FAIL;
        boolean done = false;
        // A kind that does not match the item type, such as a seed holding a mob genome, leaves
        // done false, and the failure message is shown.
        if (type == SEED && dna.getString("Kind").equals("plant"))
            // Native plants are planted through PlantGenes; other genomes become procedural flora.
            done = dna.contains("NativePlant")
                ? PlantGenes.plant(c, dna) : FloraItems.plant(level, p, c.getClickedFace(), Genomes.flora(dna), "Laboratory", 0);
        else if (type == EGG && dna.getString("Kind").equals("mob")) {
            if (level.isClientSide) return InteractionResult.SUCCESS; // the mob is added once, server-side, below
            Mob mob = VanillaGenes.hatch(level, dna); if (mob == null) return InteractionResult.FAIL;
            mob.getPersistentData().putBoolean("StellarDnaHatch", true); // marks the mob as hatched from DNA
            Vec3 at = Vec3.atBottomCenterOf(p);
            // When the spot lies inside a Sable sub-level, the spawn point is converted through
            // that body's logical pose before the mob is moved.
            SubLevel body = Sable.HELPER.getContaining(level, p);
            if (body != null) at = body.logicalPose().transformPosition(at);
            // The mob faces the player's yaw, with its pitch set to 0.
            mob.moveTo(at.x, at.y, at.z, player.getYRot(), 0);
            // If the level refuses the entity, done stays false, so the egg is kept and the
            // failure message appears.
            done = level.addFreshEntity(mob);
            if (done) revived(player, dna);
        }
        // Only the server shrinks the stack; creative players keep the item.
        if (done && !level.isClientSide && !player.getAbilities().instabuild) c.getItemInHand().shrink(1);
        if (!done && !level.isClientSide) player.displayClientMessage(Component.literal(type == EGG ? "Unable to hatch this DNA sample." : "Needs clear space and suitable support; aquatic plants need water."), true);
        return done ? InteractionResult.sidedSuccess(level.isClientSide) : InteractionResult.FAIL;
    }

    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand); CompoundTag dna = data(stack);
        // Use in the air only hatches mob eggs; seeds and samples pass through to other handlers.
        if (type != EGG || !Genomes.valid(dna) || !dna.getString("Kind").equals("mob")) return InteractionResultHolder.pass(stack);
        if (!level.isClientSide) {
            Mob mob = VanillaGenes.hatch(level, dna); if (mob == null) return InteractionResultHolder.fail(stack);
            mob.getPersistentData().putBoolean("StellarDnaHatch", true); // marks the mob as hatched from DNA
            // The mob spawns 2 blocks along the look direction from the eyes, with no sub-level
            // conversion here.
            Vec3 at = player.getEyePosition().add(player.getLookAngle().scale(2.0)); mob.moveTo(at.x, at.y, at.z, player.getYRot(), 0);
            // A refused spawn returns fail before the stack shrinks, so the egg is kept.
            if (!level.addFreshEntity(mob)) return InteractionResultHolder.fail(stack);
            revived(player, dna);
            if (!player.getAbilities().instabuild) stack.shrink(1);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
