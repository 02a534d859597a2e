/*
 * Builds alien egg stacks that carry a genome seed, optional DNA, ecology data and brood flags in
 * custom data, and hatches them when used on a block. The parent factory starts from the seed
 * factory and adds DNA and the parent's brood state. useOn reads these keys back on the server,
 * configures a new alien, and consumes the egg only once the entity has been added.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.world.ModEntities;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.genetics.Genomes;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.Vec3;

public final class AlienEggItem extends Item {
    public AlienEggItem() {
        super(new Properties().stacksTo(16));
    }

    public static ItemStack egg(long genome, boolean brooded) {
        return egg(genome, brooded, new CompoundTag());
    }

    public static ItemStack egg(long genome, boolean brooded, CompoundTag ecology) {
        ItemStack stack = new ItemStack(ModItems.ALIEN_EGG.get());
        CompoundTag data = new CompoundTag();
        data.putLong("Genome", genome);
        // Copied so later edits to the caller's tag do not change the stack.
        data.put("Ecology", ecology.copy());
        data.putBoolean("Brooded", brooded);
        stack.set(DataComponents.CUSTOM_DATA,
            CustomData.of(data));
        return stack;
    }

    public static ItemStack egg(ProceduralAlienEntity parent, boolean brooded) {
        ItemStack stack = egg(parent.genomeSeed(), brooded, parent.getPersistentData().getCompound("Ecology"));
        // The stored tag is copied, extended and written back as a new component value.
        CompoundTag data = stack.get(DataComponents.CUSTOM_DATA).copyTag();
        data.put("DNA", parent.extractDna());
        // Records whether the parent already got the brood health bonus, so offspring do not
        // compound it.
        data.putBoolean("AlreadyBrooded", parent.getPersistentData().getBoolean("AlienBrooded"));
        stack.set(DataComponents.CUSTOM_DATA,
            CustomData.of(data));
        return stack;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The client reports success without spawning; the server does the work.
        if (context.getLevel().isClientSide) return InteractionResult.SUCCESS;
        CompoundTag data = context.getItemInHand().getOrDefault(
            DataComponents.CUSTOM_DATA,
            CustomData.EMPTY).copyTag();
        if (!data.contains("Genome")) return InteractionResult.FAIL;
        ProceduralAlienEntity alien = ModEntities.PROCEDURAL_ALIEN.get().create(context.getLevel());
        if (alien == null) return InteractionResult.FAIL;
        // Valid stored DNA wins; otherwise the alien is regenerated from the seed alone.
        if (Genomes.valid(data.getCompound("DNA")))
            alien.applyDna(data.getCompound("DNA"));
        else alien.generateGenome(data.getLong("Genome"));
        alien.getPersistentData().put("Ecology", data.getCompound("Ecology").copy());
        // Spawns 0.7 blocks out from the clicked face so it does not start inside the block.
        Vec3 at = context.getClickLocation().relative(context.getClickedFace(), 0.7);
        alien.moveTo(at.x, at.y, at.z, 0.0f, 0.0f);
        alien.getPersistentData().putBoolean("StellarCommandSpawn", true);
        if (data.getBoolean("Brooded")) {
            alien.getPersistentData().putBoolean("AlienBrooded", true);
            // Brooded hatchlings get 20% more max health, e.g. 30 becomes 36, unless the parent
            // was brooded; all start at full health.
            if (!data.getBoolean("AlreadyBrooded"))
                alien.getAttribute(Attributes.MAX_HEALTH)
                    .setBaseValue(alien.getMaxHealth() * 1.2);
            alien.setHealth(alien.getMaxHealth());
        }
        // A blocked spot or a failed add returns FAIL and keeps the egg.
        if (!context.getLevel().noCollision(alien, alien.getBoundingBox())
            || !context.getLevel().addFreshEntity(alien)) return InteractionResult.FAIL;
        // Shrinks for survival players and when there is no player; instabuild keeps the egg.
        if (context.getPlayer() == null || !context.getPlayer().getAbilities().instabuild)
            context.getItemInHand().shrink(1);
        return InteractionResult.CONSUME;
    }
}
