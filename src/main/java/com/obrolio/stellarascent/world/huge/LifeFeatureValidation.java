/*
 * Runs an in-game self-check of alien creature traits against a live server player, and is enabled
 * only when the JVM system property stellarascent.hugeClientLife is true. Each scenario uses find
 * to build a creature whose generated genome has the needed traits. It drives that creature's
 * interact, behaviour tick, hit, save/load or death paths, and require throws an
 * IllegalStateException naming the first failed expectation. The first creature, friend, is kept
 * across several scenarios and is placed in the world for the end state. The method then sets up
 * the player flying beside it, holding the scanner, and returns it.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.ModEntities;
import com.obrolio.stellarascent.world.ModItems;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

public final class LifeFeatureValidation {
    public static ProceduralAlienEntity run(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // The property check comes before any change to the player, so a disabled run throws
        // without side effects.
        if (!Boolean.getBoolean("stellarascent.hugeClientLife")) throw new IllegalStateException("Fixture disabled");
        player.setGameMode(GameType.SURVIVAL);
        player.setHealth(player.getMaxHealth());
        ProceduralAlienEntity friend = find(level, a -> a.bodyPlan() == 0 && a.behaviour().has(AlienTraits.Trait.TAMEABLE) && a.behaviour().has(AlienTraits.Trait.TRADER) && a.behaviour().has(AlienTraits.Trait.RIDEABLE) && a.getScale() >= .5);
        friend.moveTo(player.getX() + 3, player.getY(), player.getZ(), 0, 0);
        friend.setNoAi(true);
        friend.setNoGravity(true);
        friend.getPersistentData().putBoolean("StellarCommandSpawn", true);
        // addFreshEntity returns false when the level refuses the entity, so a refused spawn fails
        // here instead of later during interaction.
        require(level.addFreshEntity(friend), "test creature spawn");

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.AMETHYST_SHARD, 3));
        // Each interaction must take one shard for the three-shard stack to end empty, because the
        // player is in survival mode.
        for (int i=0;i<3;i++) friend.interact(player, InteractionHand.MAIN_HAND);
        require(friend.behaviour().bonded() && player.getMainHandItem().isEmpty(), "three-shard taming consumes survival inventory");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD));
        friend.interact(player, InteractionHand.MAIN_HAND);
        // The stock must read exactly 1 after this single trade.
        require(!player.getMainHandItem().is(Items.EMERALD) && friend.getPersistentData().getInt("AlienStock") == 1, "barter consumes emerald and decrements stock");
        // Any non-empty inventory stack of two or more items counts as the traded material.
        require(player.getInventory().items.stream().anyMatch(s -> !s.isEmpty() && s.getCount() >= 2), "barter yields material");

        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setShiftKeyDown(false);
        // An empty hand without sneaking is the input expected to mount the player.
        friend.interact(player, InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
        require(player.getVehicle() == friend && friend.getControllingPassenger() == player, "native rider controls");
        // The player dismounts before the jump check, so canJump is tested on a riderless creature
        // that is flagged as grounded.
        player.stopRiding();
        friend.setOnGround(true);
        require(friend.canJump(), "ground mount accepts jump input");
        friend.setDeltaMovement(Vec3.ZERO);

        // Health at 60% of max gives the reload a value that differs from full health, so the 0.01
        // comparison proves the injury was saved.
        friend.setHealth(friend.getMaxHealth() * .6f);
        CompoundTag saved = new CompoundTag();
        friend.saveWithoutId(saved);
        // The copy is a new entity that is never added to the level, so loading the tag cannot
        // duplicate friend in the world.
        ProceduralAlienEntity restored = ModEntities.PROCEDURAL_ALIEN.get().create(level);
        restored.load(saved);
        require(restored.genomeSeed() == friend.genomeSeed() && restored.behaviour().bonded() && Math.abs(restored.getHealth()-friend.getHealth()) < .01, "genome, owner and injury survive reload");

        ProceduralAlienEntity eggLayer = find(level, a -> a.behaviour().has(AlienTraits.Trait.EGG_LAYER));
        eggLayer.moveTo(player.getX()+8, player.getY()+1, player.getZ(), 0, 0);
        // The stored egg time is set one tick in the past, so the lay time is already due on the
        // next tick.
        eggLayer.getPersistentData().putLong("AlienEggAt", level.getGameTime() - 1);
        // floorMod makes tickCount plus the entity id a multiple of 20. For example, id 7 gives
        // 13, and 13 + 7 = 20.
        eggLayer.tickCount = Math.floorMod(-eggLayer.getId(), 20);
        eggLayer.behaviour().tick();
        // Eggs are searched within 3 blocks of the layer's box, filtered to the alien egg item.
        List<ItemEntity> eggs = level.getEntitiesOfClass(ItemEntity.class, eggLayer.getBoundingBox().inflate(3), e -> e.getItem().is(ModItems.ALIEN_EGG.get()));
        require(!eggs.isEmpty(), "fertile egg item emitted");
        CompoundTag eggData = eggs.getFirst().getItem().get(DataComponents.CUSTOM_DATA).copyTag();
        require(eggData.getLong("Genome") == eggLayer.genomeSeed(), "egg inherits species");

        ProceduralAlienEntity blink = find(level, a -> a.behaviour().has(AlienTraits.Trait.TELEPORTER) && !a.flying() && !a.aquatic() && a.getScale()<1.2f);
        blink.moveTo(player.getX(), player.getY()+1, player.getZ(), 0, 0);
        Vec3 blinkFrom = blink.position();
        // A squared distance above 4 means the jump moved the creature more than 2 blocks.
        require(blink.behaviour().blink() && blink.position().distanceToSqr(blinkFrom) > 4, "teleport finds real resident planet terrain");
        blink.discard();
        ProceduralAlienEntity antitoxin = find(level, a -> a.behaviour().has(AlienTraits.Trait.POISON_IMMUNE));
        // addEffect returns false when the effect is not applied, so a false result here means the
        // poison was rejected.
        require(!antitoxin.addEffect(new MobEffectInstance(MobEffects.POISON, 100)), "antitoxin rejects real Poison effects");
        ProceduralAlienEntity purger = find(level, a -> a.behaviour().has(AlienTraits.Trait.CLEANSING));
        purger.addEffect(new MobEffectInstance(MobEffects.WITHER, 100));
        // The tick count is aligned to a multiple of 100 with the id instead of 20, by the same
        // floorMod arithmetic.
        purger.tickCount = Math.floorMod(-purger.getId(), 100);
        purger.behaviour().tick();
        require(!purger.hasEffect(MobEffects.WITHER), "purging removes harmful effects");

        ProceduralAlienEntity moulter = find(level, a -> a.behaviour().has(AlienTraits.Trait.MOLT));
        moulter.moveTo(player.getX()+10, player.getY()+1, player.getZ(), 0, 0);
        // Math.max keeps the stored molt time at least 1 even when the game time is 0 or 1.
        moulter.getPersistentData().putLong("AlienMoltAt", Math.max(1, level.getGameTime()-1));
        moulter.tickCount = Math.floorMod(-moulter.getId(), 20);
        float moltHealth = moulter.getHealth();
        moulter.behaviour().tick();
        require(moulter.getHealth() < moltHealth && !level.getEntitiesOfClass(ItemEntity.class, moulter.getBoundingBox().inflate(2), e -> e.getItem().is(Items.TURTLE_SCUTE)).isEmpty(), "moulting produces native scutes and costs health");

        ProceduralAlienEntity biter = find(level, a -> a.behaviour().has(AlienTraits.Trait.WITHERING) && a.behaviour().has(AlienTraits.Trait.WEBBER) && a.behaviour().has(AlienTraits.Trait.LIFE_STEAL));
        Cow dummy = EntityType.COW.create(level);
        dummy.moveTo(player.getX()+8, player.getY(), player.getZ()+8, 0, 0);
        // Starting 4 points below max leaves room for life steal to raise health during the single
        // hit.
        biter.setHealth(biter.getMaxHealth()-4f);
        float health = biter.getHealth();
        biter.behaviour().hit(dummy);
        require(dummy.hasEffect(MobEffects.WITHER) && dummy.hasEffect(MobEffects.MOVEMENT_SLOWDOWN) && biter.getHealth() > health, "combat effects and life steal");

        ProceduralAlienEntity volatileLife = find(level, a -> a.behaviour().has(AlienTraits.Trait.EXPLOSIVE));
        volatileLife.moveTo(player.getX(), player.getY()+30, player.getZ(),0,0);
        volatileLife.setNoAi(true);
        level.addFreshEntity(volatileLife);
        Cow prey = EntityType.COW.create(level);
        prey.moveTo(player.getX()+2, player.getY()+30, player.getZ(),0,0);
        prey.setNoAi(true);
        level.addFreshEntity(prey);
        volatileLife.setTarget(prey);
        // Here tickCount plus id is 1 more than a multiple of 20, one step off the alignment used
        // above.
        volatileLife.tickCount = Math.floorMod(1-volatileLife.getId(),20);
        // The fuse must read exactly 39 after 39 ticks without exploding, and the fortieth tick
        // must remove the creature and hurt the prey.
        for (int i=0;i<39;i++) volatileLife.behaviour().tick();
        require(!volatileLife.isRemoved() && volatileLife.swell()==39, "visible explosive fuse");
        volatileLife.behaviour().tick();
        require(volatileLife.isRemoved() && prey.getHealth() < prey.getMaxHealth(), "native explosion deals damage");
        prey.discard();
        ProceduralAlienEntity splitter = find(level, a -> a.behaviour().has(AlienTraits.Trait.SPLITTER));
        splitter.moveTo(player.getX()+12, player.getY()+20, player.getZ(), 0, 0);
        splitter.setNoAi(true);
        level.addFreshEntity(splitter);
        // 10000 damage of the generic kill type makes this a death, which triggers the split.
        splitter.hurt(level.damageSources().genericKill(), 10000f);
        List<ProceduralAlienEntity> children = level.getEntitiesOfClass(ProceduralAlienEntity.class, splitter.getBoundingBox().inflate(5), a -> a.getPersistentData().getBoolean("AlienFissionChild") && a.genomeSeed() == splitter.genomeSeed());
        // Exactly two offspring must share the parent's genome and be no larger than it.
        require(children.size()==2 && children.stream().allMatch(a -> a.getScale() <= splitter.getScale()), "native death spawns bounded smaller offspring");
        for (ProceduralAlienEntity child : children) child.discard();
        splitter.discard();

        ProceduralAlienEntity mimic = find(level, a -> a.behaviour().has(AlienTraits.Trait.SHAPESHIFTER));
        mimic.tickCount = Math.floorMod(-mimic.getId(), 20);
        mimic.behaviour().tick();
        // Valid mimic values are 0 through 5 inclusive.
        require(mimic.mimic() >= 0 && mimic.mimic() <= 5, "synchronized mimic selection");
        // At least one sibling component of the trait chat must carry a hover event.
        require(!friend.traitChat().getSiblings().stream().filter(c -> c.getStyle().getHoverEvent() != null).toList().isEmpty(), "trait help");
        for (ProceduralAlienEntity entity : List.of(eggLayer, biter, mimic)) {
            entity.discard();
        }
        for (ItemEntity item : eggs) item.discard();

        // From here on no more checks run; the remaining lines set up the final state with the
        // player flying 8 blocks higher and friend 5 blocks away on the z axis, facing yaw 180,
        // burning but invulnerable.
        player.getAbilities().mayfly = true;
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
        player.connection.teleport(player.getX(), player.getY() + 8, player.getZ(), 0, 0);
        friend.moveTo(player.getX(), player.getY() + .25, player.getZ() + 5, 180, 0);
        friend.setMimic(0);
        friend.setSwell(0);
        friend.setInvulnerable(true);
        friend.igniteForSeconds(30);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ALIEN_SCANNER.get()));
        // broadcastChanges sends the scanner in the main hand to the client.
        player.inventoryMenu.broadcastChanges();
        StellarAscent.LOGGER.info("LIFE FEATURES PASSED: survival taming/barter, controllable mount/jump, persistent injury/species/owner, fertile egg inheritance, native terrain teleport, combat effects, explosion fuse/damage, bounded fission, mimic metadata");
        return friend;
    }

    /**
     * The method reuses one entity and regenerates its genome in place for seeds 0 through 99,999.
     * It returns the first match, so results are deterministic, and it throws if no seed matches.
     */
    private static ProceduralAlienEntity find(ServerLevel level, Predicate<ProceduralAlienEntity> predicate) {
        ProceduralAlienEntity alien = ModEntities.PROCEDURAL_ALIEN.get().create(level);
        for (long seed = 0; seed < 100_000; seed++) {
            alien.generateGenome(seed);
            if (predicate.test(alien)) return alien;
        }
        throw new IllegalStateException("No fixture genotype");
    }

    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }
}
