/*
 * A single-stack tool that pulls a genome tag from a supported mob or plant and gives the player a
 * DNA sample item. Clicks on entities go through interactLivingEntity, and clicks on blocks go
 * through useOn, which onItemUseFirst also reaches early. Both paths act only on the server and
 * only while the item's cooldown is clear, then build a genome tag and pass it to give. give names
 * the genome, creates the sample, sets a 20-tick cooldown and fires a research event.
 */
package com.obrolio.stellarascent.world.genetics;

import com.obrolio.stellarascent.world.discovery.DiscoveryNames;
import com.obrolio.stellarascent.world.discovery.VanillaScans;
import com.obrolio.stellarascent.world.flora.FloraBlockEntity;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;
import com.obrolio.stellarascent.world.research.ResearchService;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class DnaExtractor extends Item {
    public DnaExtractor() { super(new Properties().stacksTo(1)); }

    private void give(Player p, CompoundTag dna) {
        // give checks the cooldown again, so a second call in the same tick does nothing, and
        // copies the tag so the caller's tag is left unchanged.
        if (p.getCooldowns().isOnCooldown(this)) return; dna = dna.copy();
        // Mob genomes store their display name under "Species" and all other genomes under "Name".
        // The value comes from DiscoveryNames, using the genome's discovery id and its own name.
        dna.putString(dna.getString("Kind").equals("mob") ? "Species" : "Name", DiscoveryNames.name(p.level(), Genomes.discoveryId(dna), Genomes.name(dna)));
        var sample = DnaItem.sample(dna);
        // When the inventory is full, the sample is dropped at the player instead of being lost.
        if (!p.getInventory().add(sample)) p.drop(sample, false);
        // 20 ticks is one second at the normal tick rate; it blocks further extraction through
        // either path.
        p.getCooldowns().addCooldown(this, 20);
        if (p instanceof ServerPlayer server) ResearchService.event(server, "dna", "once");
        // Passing true shows the message on the action bar rather than in chat.
        p.displayClientMessage(Component.literal("DNA extracted: "+Genomes.name(dna)), true);
    }

    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // Non-mobs and unsupported mobs return PASS, so other interaction handlers still run.
        if (!(target instanceof Mob mob) || !VanillaGenes.supported(mob)) return InteractionResult.PASS;
        // The client skips the work but still returns success below, so the hand swing plays on
        // both sides.
        if (!player.level().isClientSide && !player.getCooldowns().isOnCooldown(this)) {
            // Procedural aliens supply their own genome tag; vanilla mobs are read through
            // VanillaGenes.
            CompoundTag dna = mob instanceof ProceduralAlienEntity alien ? alien.extractDna() : VanillaGenes.extract(mob);
            // Each extraction costs the donor 2 damage, credited to the player as an attack.
            give(player, dna); mob.hurt(player.damageSources().playerAttack(player), 2f);
        }
        return InteractionResult.sidedSuccess(player.level().isClientSide);
    }

    /**
     * onItemUseFirst runs before the clicked block's own interaction, so the block is not
     * activated first.
     */
    @Override public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) { return useOn(context); }

    @Override public InteractionResult useOn(UseOnContext c) {
        // give needs a player, so a use without one returns PASS.
        if (c.getPlayer() == null) return InteractionResult.PASS;
        var level = c.getLevel(); var pos = c.getClickedPos(); var plant = level.getBlockEntity(pos) instanceof FloraBlockEntity flora ? flora : null;
        BlockState state = level.getBlockState(pos);
        // Allow extraction from both Stellar Ascent flora (captured genome) and vanilla
        // plants (scan from their block state). Anything else is rejected.
        if (plant == null && !VanillaScans.plant(state)) return InteractionResult.PASS;
        // Flora blocks yield their stored genome; vanilla plants are scanned from their position
        // and block state.
        if (!level.isClientSide && !c.getPlayer().getCooldowns().isOnCooldown(this))
            give(c.getPlayer(), plant != null ? Genomes.flora(plant.genome()) : PlantGenes.extract(level, pos, state));
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
