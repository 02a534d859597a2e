/*
 * Runs an in-world self-check of the plant system around a live player's native habitat, throwing
 * IllegalStateException at the first failed check. It prepares a 6 by 6 gallery of soil plots and
 * plants one specimen of each of the first 36 growth forms. It then reuses the first plot for
 * every later check: contact effects on an unspawned test cow, eaten fruit, survival harvest,
 * replanted cuttings, saves, page decoration, regrowth and bone meal. It ends with a bounded
 * generation check on a synthetic page. The cow, the block entity on that plot and the level state
 * carry over between steps, so the steps depend on running in this order.
 */
package com.obrolio.stellarascent.world.flora;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.ecology.BiomeEcologyValidation;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.NativePagePalettes;
import com.obrolio.stellarascent.world.huge.NativeTerrainPage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** Deterministic physical fixture for the galaxy's complete plant catalogue. */
public final class FloraValidation {
    /**
     * target is the first gallery plot; the two scene vectors are scene-space points converted
     * from body positions near it, and faunaRecord is whatever the ecology run returns.
     */
    public record Result(BlockPos target, Vec3 targetScene, Vec3 galleryScene, CompoundTag faunaRecord) {}

    /**
     * Checks are plain conditions passed to require, so the first failure aborts with its message
     * and any later step is skipped.
     */
    public static Result run(ServerPlayer player) throws Exception {
        // Boolean.getBoolean reads a JVM system property and is false unless the property is set
        // to "true".
        if (!Boolean.getBoolean("stellarascent.hugeClientFlora")) throw new IllegalStateException("Flora fixture disabled");
        ServerLevel level = player.serverLevel();
        HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
        require(habitat != null, "native habitat");
        BlockPos source = habitat.source(player.position()).above(3);
        // Survival mode with flight allowed and enabled, plus full health, so the later harvest
        // and cutting checks act on a survival player.
        player.setGameMode(GameType.SURVIVAL); player.getAbilities().mayfly = true;
        player.getAbilities().flying = true; player.onUpdateAbilities(); player.setHealth(player.getMaxHealth());

        BlockPos sourceCenter = source.offset(0, 0, 9);
        ArrayList<BlockPos> points = new ArrayList<>();
        for (int i = 0; i < 36; i++) {
            // Column i % 6 gives x offsets -8, -4, 0, 4, 8, 12 and row i / 6 gives z offsets 0 to
            // 20. For example, i = 7 lands at (-4, 0, 4), and i = 0 lands at (-8, 0, 0), which is
            // the spot reused as the target below.
            BlockPos at = sourceCenter.offset((i % 6 - 2) * 4, 0, (i / 6) * 4);
            // Both the soil level and four blocks up must be loaded before anything is written.
            require(habitat.loaded(at) && habitat.loaded(at.above(4)), "gallery resident terrain");
            // The stored point is the position habitat.plot returns, not the raw grid position,
            // and that is where planting happens.
            points.add(habitat.plot(at));
            // Each plot gets dirt at dy = -1 and air for five blocks above it; flag 3 notifies
            // neighbours and sends the change to clients.
            for (int dy = -1; dy < 5; dy++) level.setBlock(habitat.plot(at.above(dy)), dy == -1 ? Blocks.DIRT.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
        }

        UniverseRegistry.Entry body = UniverseRegistry.entry(habitat.planet());
        FloraRoster.of(body.spec().terrainSeed());
        for (int i = 0; i < 36; i++) {
            // Indexing values() by i requires the Form enum to have at least 36 constants;
            // otherwise this throws.
            FloraGenome.Form form = FloraGenome.Form.values()[i];
            long specimen = 0;
            FloraGenome genome;
            // Tries specimen seeds 1, 2, 3 and so on with generation 2 until one yields the wanted
            // form. Unlike find and findModern, this loop has no upper bound.
            do genome = FloraGenome.of(++specimen, 2); while (genome.form() != form);
            BlockPos pos = points.get(i);
            // Aquatic specimens get a four-block water column over the plot before planting.
            if (genome.habitat() == FloraGenome.Habitat.AQUATIC)
                for (int dy = 0; dy < 4; dy++) level.setBlock(pos.above(dy), Blocks.WATER.defaultBlockState(), 3);
            require(FloraItems.plant(level, pos, Direction.UP, genome, body.spec().name(), 3), "family planted " + form);
            // The cast assumes planting left a FloraBlockEntity at pos, and the planted genome
            // must equal the generated one.
            require(((FloraBlockEntity) level.getBlockEntity(pos)).genome().equals(genome), "planted species identity");
        }

        BlockPos at = points.getFirst();
        // The cow is created and positioned but never added to the level; each check calls into it
        // directly.
        Cow cow = EntityType.COW.create(level); cow.moveTo(player.position()); cow.setHealth(cow.getMaxHealth());
        for (FloraGenome.Trait trait : new FloraGenome.Trait[] {
                FloraGenome.Trait.THORNS, FloraGenome.Trait.TOXIC_SAP, FloraGenome.Trait.STICKY,
                FloraGenome.Trait.CARNIVORE, FloraGenome.Trait.SPORES, FloraGenome.Trait.STING,
                FloraGenome.Trait.SPRINGY, FloraGenome.Trait.TOUCH_SENSOR
        }) {
            // find scans legacy genomes from seed 0 and returns the lowest seed that matches, so
            // the same species is picked on every run.
            FloraGenome genome = find(g -> g.has(trait) && !g.has(FloraGenome.Trait.NIGHT_BLOOM)
                    && !g.has(FloraGenome.Trait.DAY_BLOOM));
            FloraBlockEntity blockEntity = (FloraBlockEntity) level.getBlockEntity(at);
            blockEntity.initialize(genome.seed(), "Fixture");
            // AGE 3 is the mature stage; bone meal later has to reach it and harvest resets it to
            // 0.
            level.setBlock(at, level.getBlockState(at).setValue(FloraBlock.AGE, 3), 3);
            // Clears the contact timestamp kept in the cow's persistent data, and its damage
            // immunity frames, so nothing from the previous trait's contact can block this one.
            cow.getPersistentData().remove("StellarFloraContactUntil");
            cow.invulnerableTime = 0; cow.removeAllEffects(); cow.setHealth(cow.getMaxHealth());
            // Zeroing motion first means the SPRINGY check measures only the push from this
            // contact.
            cow.setDeltaMovement(Vec3.ZERO); level.getBlockState(at).entityInside(level, at, cow);
            boolean contact = switch (trait) {
                case THORNS, CARNIVORE -> cow.getHealth() < cow.getMaxHealth();
                case TOXIC_SAP -> cow.hasEffect(MobEffects.POISON);
                case STICKY -> cow.hasEffect(MobEffects.MOVEMENT_SLOWDOWN);
                case SPORES -> cow.hasEffect(MobEffects.BLINDNESS);
                case STING -> cow.hasEffect(MobEffects.WEAKNESS);
                // A squared length above 0.01 means the cow's speed after the contact exceeds 0.1
                // blocks per tick.
                case SPRINGY -> cow.getDeltaMovement().lengthSqr() > 0.01D;
                // TOUCH_SENSOR must give the full redstone signal of 15 upward right after
                // contact.
                case TOUCH_SENSOR -> level.getBlockState(at).getSignal(level, at, Direction.UP) == 15;
                default -> false;
            };
            require(contact, "native contact effect " + trait);
        }
        for (FloraGenome.Trait trait : new FloraGenome.Trait[] {
                FloraGenome.Trait.HEALING, FloraGenome.Trait.ANTIDOTE,
                FloraGenome.Trait.WATER_BREATHING, FloraGenome.Trait.WARMING
        }) {
            FloraGenome genome = find(g -> g.has(trait));
            // Health 5 and a 100-tick poison give the HEALING and ANTIDOTE checks something to
            // change.
            cow.removeAllEffects(); cow.setHealth(5.0F);
            cow.addEffect(new net.minecraft.world.effect.MobEffectInstance(MobEffects.POISON, 100));
            // finishUsingItem with the cow as the consumer applies the fruit's eating effects to
            // the cow.
            ItemStack fruit = FloraItems.produce(genome.seed()); fruit.finishUsingItem(level, cow);
            boolean result = switch (trait) {
                case HEALING -> cow.getHealth() > 5.0F; case ANTIDOTE -> !cow.hasEffect(MobEffects.POISON);
                case WATER_BREATHING -> cow.hasEffect(MobEffects.WATER_BREATHING);
                case WARMING -> cow.hasEffect(MobEffects.FIRE_RESISTANCE); default -> false;
            };
            require(result, "native consumed trait " + trait);
        }

        // Runs on the same plot and cow, so the lantern setup below overwrites whatever genome the
        // expanded checks left there.
        expandedChecks(player, at, cow, body.spec().name());
        FloraGenome safe = find(g -> g.form() == FloraGenome.Form.LANTERN && g.has(FloraGenome.Trait.EDIBLE)
                && g.has(FloraGenome.Trait.HEALING) && !g.dangerous() && !g.has(FloraGenome.Trait.NIGHT_BLOOM)
                && !g.has(FloraGenome.Trait.DAY_BLOOM));
        FloraBlockEntity blockEntity = (FloraBlockEntity) level.getBlockEntity(at);
        blockEntity.initialize(safe.seed(), body.spec().name());
        level.setBlock(at, level.getBlockState(at).setValue(FloraBlock.AGE, 3), 3);
        CompoundTag reset = blockEntity.saveWithoutMetadata(level.registryAccess());
        // Reloads the plot's own saved tag with PulseUntil zeroed, then advance recomputes the
        // block state before the light check.
        reset.putLong("PulseUntil", 0); blockEntity.loadAdditional(reset, level.registryAccess()); blockEntity.advance();
        require(level.getBlockState(at).getLightEmission(level, at) == 11, "native light emission");
        // The first harvest must succeed; the second, just after, must return false because the
        // plant is back at age 0 and unlit.
        require(blockEntity.harvest(player), "survival harvest");
        require(level.getBlockState(at).getValue(FloraBlock.AGE) == 0 && !level.getBlockState(at).getValue(FloraBlock.LIT),
                "harvest changes growth and light");
        require(!blockEntity.harvest(player), "no repeated free harvest");
        // The cutting must carry exactly the harvested plant's seed.
        require(player.getInventory().items.stream().anyMatch(stack -> stack.is(ModItems.FLORA_CUTTING.get())
                && FloraItems.seed(stack) == safe.seed()), "cutting inheritance");
        require(player.getInventory().items.stream().anyMatch(stack -> stack.is(ModItems.FLORA_FRUIT.get())),
                "survival fruit yield");

        // Mature-plant collection is not an implied free reproduction loop. A player must
        // intentionally place one inherited, seedling-stage cutting into new soil.
        BlockPos replant = at.offset(2, 0, 0);
        level.setBlock(replant.below(), Blocks.DIRT.defaultBlockState(), 3);
        for (int dy = 0; dy < 4; dy++) level.setBlock(replant.above(dy), Blocks.AIR.defaultBlockState(), 3);
        // A count of 2 lets placement be proven to consume exactly one item, leaving 1.
        ItemStack cutting = FloraItems.specimen(safe.seed()); cutting.setCount(2);
        player.setItemInHand(InteractionHand.MAIN_HAND, cutting);
        // Simulates clicking the top face of the dirt below the replant spot.
        UseOnContext use = new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(replant.below()), Direction.UP, replant.below(), false));
        require(cutting.getItem().useOn(use).consumesAction() && cutting.getCount() == 1,
                "survival cutting placement consumes one item");
        require(level.getBlockEntity(replant) instanceof FloraBlockEntity planted && planted.genome().equals(safe)
                && planted.getBlockState().getValue(FloraBlock.AGE) == 0, "replanted cutting inherits genome and starts as seedling");

        // The versioned record round-trips, and a saved harvested condition cannot create
        // resources again when its loaded generation page is decorated.
        CompoundTag saved = blockEntity.saveWithoutMetadata(level.registryAccess());
        // A fresh entity at the same position proves the saved tag alone restores the genome.
        FloraBlockEntity restored = new FloraBlockEntity(at, level.getBlockState(at));
        restored.loadAdditional(saved, level.registryAccess());
        require(restored.genome().equals(safe), "NBT preserves genome");
        // Offset (-8, 0, 0) from the gallery center is the first plot, so this is the page holding
        // the harvested plant.
        byte[] encoded = habitat.scene().snapshot(habitat.page(sourceCenter.offset(-8, 0, 0)));
        CompoundTag page = NativeTerrainPage.decode(encoded);
        require(page.contains("FloraVersion"), "decoration marker persisted with edit");
        NativePagePalettes palettes = new NativePagePalettes(level.registryAccess());
        LevelChunkSection decoded = palettes.decode(page);
        // decorate returns the number of plants it placed, and it must place none on a page
        // already marked as decorated.
        require(FloraGeneration.decorate(habitat.page(sourceCenter.offset(-8, 0, 0)), decoded, page, level.registryAccess()) == 0,
                "harvested saved page never repopulates");
        // Setting GrowthAt one tick in the past makes the next advance due now, taking the
        // harvested plant from age 0 to 1.
        saved.putLong("GrowthAt", level.getGameTime() - 1); blockEntity.loadAdditional(saved, level.registryAccess());
        blockEntity.advance(); require(level.getBlockState(at).getValue(FloraBlock.AGE) == 1, "regrowth advances on native scheduled logic");
        FloraBlock block = (FloraBlock) ModBlocks.FLORA.get();
        // Two applications must take the plant from age 1 to the mature age of 3.
        block.performBonemeal(level, level.random, at, level.getBlockState(at));
        block.performBonemeal(level, level.random, at, level.getBlockState(at));
        require(level.getBlockState(at).getValue(FloraBlock.AGE) == 3, "bone meal matures crop");

        // Swaps in a modern edible, non-dangerous lantern with neither bloom trait before the
        // ecology run uses this entity.
        blockEntity.initialize(findModern(g -> g.form() == FloraGenome.Form.LANTERN && g.has(FloraGenome.Trait.EDIBLE)
                && !g.dangerous() && !g.has(FloraGenome.Trait.NIGHT_BLOOM) && !g.has(FloraGenome.Trait.DAY_BLOOM)), body.spec().name());
        blockEntity.advance();
        CompoundTag faunaRecord = BiomeEcologyValidation.run(player, sourceCenter, blockEntity);
        Vector3d worldVector = habitat.frame().bodyToScene(habitat.bodyPoint(sourceCenter.offset(-8, 0, 0)));
        Vec3 target = new Vec3(worldVector.x, worldVector.y, worldVector.z);
        Vector3d galleryVector = habitat.frame().bodyToScene(habitat.bodyPoint(sourceCenter.offset(-2, 2, 4)));
        Vec3 gallery = new Vec3(galleryVector.x, galleryVector.y, galleryVector.z);
        // The view point is six blocks north of the first plot and two up; yaw 0 faces south,
        // toward the gallery.
        Vector3d viewVector = habitat.frame().bodyToScene(habitat.bodyPoint(sourceCenter.offset(-8, 2, -6)));
        player.connection.teleport(viewVector.x, viewVector.y, viewVector.z, 0.0F, 0.0F);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ALIEN_SCANNER.get()));
        // Sends the changed hand item to the client.
        player.inventoryMenu.broadcastChanges();

        // Independently prove bounded generation itself. A synthetic supported page
        // removes dependence on a player's particular natural soil.
        CompoundTag testPage = palettes.empty(Blocks.AIR.defaultBlockState());
        // The page starts as all air, and a full 16 by 16 dirt layer at y = 3 gives decoration
        // known supported ground.
        LevelChunkSection section = palettes.decode(testPage);
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++)
            section.setBlockState(x, 3, z, Blocks.DIRT.defaultBlockState());
        int natural = FloraGeneration.decorate(habitat.page(sourceCenter), section, testPage, level.registryAccess());
        // At least one placement and at most three on this page.
        require(natural > 0 && natural <= 3, "bounded natural placement on supported terrain");
        // Type 10 is the NBT compound tag id, so each natural placement must serialize one block
        // entity and one scheduled tick.
        require(testPage.getList("block_entities", 10).size() == natural
                && testPage.getList("block_ticks", 10).size() == natural, "generated genomes and growth ticks serialized");

        StellarAscent.LOGGER.info("FLORA FEATURES PASSED: 36 native models; 25 additional mechanics; versioned save/item/scan inheritance; contact damage, poison, slow, blindness, weakness, spring, redstone; edible medicine/antidote/gill/ember fruit; survival harvest/cuttings, regrowth, bone meal, light, NBT/page persistence, bounded natural habitat placement");
        return new Result(at, target, gallery, faunaRecord);
    }

    /**
     * Same pattern as run but with generation-2 genomes: contact traits on the shared cow, oxygen
     * for a fish, buff fruit, a fibre crop's yield, version handling and a modern replant.
     */
    private static void expandedChecks(ServerPlayer player, BlockPos at, Cow cow, String origin) {
        ServerLevel level = player.serverLevel();
        FloraBlockEntity blockEntity = (FloraBlockEntity) level.getBlockEntity(at);
        for (FloraGenome.Trait trait : new FloraGenome.Trait[] {
                FloraGenome.Trait.WITHERING, FloraGenome.Trait.ELECTRIC, FloraGenome.Trait.CHILLING,
                FloraGenome.Trait.NAUSEATING, FloraGenome.Trait.SAP_HUNGER, FloraGenome.Trait.MARKING,
                FloraGenome.Trait.LEVITATING, FloraGenome.Trait.FATIGUING, FloraGenome.Trait.REPELLENT,
                FloraGenome.Trait.LEECHING, FloraGenome.Trait.FIRE_DAMPING, FloraGenome.Trait.CLEANSING
        }) {
            // THORNS and CARNIVORE are always excluded, and LEECHING and ELECTRIC only when they
            // are the trait under test. Any health loss or slowness seen is therefore due to the
            // tested trait, and CLEANSING never comes with WITHERING.
            FloraGenome genome = findModern(g -> g.has(trait) && !g.has(FloraGenome.Trait.THORNS)
                    && !g.has(FloraGenome.Trait.CARNIVORE) && !g.has(FloraGenome.Trait.NIGHT_BLOOM)
                    && !g.has(FloraGenome.Trait.DAY_BLOOM) && (trait == FloraGenome.Trait.LEECHING
                    || !g.has(FloraGenome.Trait.LEECHING)) && (trait == FloraGenome.Trait.ELECTRIC
                    || !g.has(FloraGenome.Trait.ELECTRIC)) && (trait != FloraGenome.Trait.CLEANSING
                    || !g.has(FloraGenome.Trait.WITHERING)));
            blockEntity.initialize(genome, origin);
            // LEECHING starts at age 1 because its check expects contact to grow the plant to age
            // 2.
            level.setBlock(at, level.getBlockState(at).setValue(FloraBlock.AGE, trait == FloraGenome.Trait.LEECHING ? 1 : 3), 3);
            cow.removeAllEffects(); cow.getPersistentData().remove("StellarFloraContactUntil");
            cow.invulnerableTime = 0; cow.setHealth(cow.getMaxHealth()); cow.setDeltaMovement(Vec3.ZERO);
            // Zero frozen ticks and a ten-second fire give the CHILLING check (120 or more frozen
            // ticks) and the FIRE_DAMPING check (flames out) a known baseline.
            cow.setTicksFrozen(0); cow.igniteForSeconds(10.0F);
            if (trait == FloraGenome.Trait.CLEANSING) {
                // CLEANSING must remove all three of these 100-tick effects.
                cow.addEffect(new net.minecraft.world.effect.MobEffectInstance(MobEffects.POISON, 100));
                cow.addEffect(new net.minecraft.world.effect.MobEffectInstance(MobEffects.WEAKNESS, 100));
                cow.addEffect(new net.minecraft.world.effect.MobEffectInstance(MobEffects.CONFUSION, 100));
            }
            level.getBlockState(at).entityInside(level, at, cow);
            boolean ok = switch (trait) {
                case WITHERING -> cow.hasEffect(MobEffects.WITHER);
                case ELECTRIC -> cow.getHealth() < cow.getMaxHealth() && cow.hasEffect(MobEffects.MOVEMENT_SLOWDOWN);
                case CHILLING -> cow.getTicksFrozen() >= 120;
                case NAUSEATING -> cow.hasEffect(MobEffects.CONFUSION);
                case SAP_HUNGER -> cow.hasEffect(MobEffects.HUNGER);
                case MARKING -> cow.hasEffect(MobEffects.GLOWING);
                case LEVITATING -> cow.hasEffect(MobEffects.LEVITATION);
                case FATIGUING -> cow.hasEffect(MobEffects.DIG_SLOWDOWN);
                case REPELLENT -> cow.getDeltaMovement().lengthSqr() > 0.01D;
                case LEECHING -> cow.getHealth() < cow.getMaxHealth()
                        && level.getBlockState(at).getValue(FloraBlock.AGE) == 2;
                case FIRE_DAMPING -> !cow.isOnFire();
                case CLEANSING -> !cow.hasEffect(MobEffects.POISON) && !cow.hasEffect(MobEffects.WEAKNESS)
                        && !cow.hasEffect(MobEffects.CONFUSION);
                default -> false;
            };
            require(ok, "expanded contact " + trait);
        }

        // The anonymous subclass always reports being underwater, so the air-pocket touch applies
        // without real water.
        net.minecraft.world.entity.animal.Cod fish = new net.minecraft.world.entity.animal.Cod(
                EntityType.COD, level) { @Override public boolean isUnderWater() { return true; } };
        fish.setAirSupply(20); fish.moveTo(player.position());
        blockEntity.initialize(findModern(g -> g.has(FloraGenome.Trait.AIR_POCKET)
                && !g.has(FloraGenome.Trait.LEECHING) && !g.has(FloraGenome.Trait.THORNS)
                && !g.has(FloraGenome.Trait.CARNIVORE) && !g.has(FloraGenome.Trait.ELECTRIC)), origin);
        // Air starts at 20, so reaching 60 proves the touch added exactly 40 ticks.
        blockEntity.touch(fish); require(fish.getAirSupply() == 60, "oxygen vesicles restore forty air ticks");

        FloraGenome.Trait[] traits = {
                FloraGenome.Trait.SWIFT_FRUIT, FloraGenome.Trait.STRONG_FRUIT,
                FloraGenome.Trait.NIGHT_FRUIT, FloraGenome.Trait.JUMP_FRUIT,
                FloraGenome.Trait.REGEN_FRUIT, FloraGenome.Trait.ARMOR_FRUIT,
                FloraGenome.Trait.INVISIBLE_FRUIT, FloraGenome.Trait.FEATHER_FRUIT,
                FloraGenome.Trait.GOLDEN_FRUIT, FloraGenome.Trait.MINER_FRUIT
        };
        // effects must stay in the same order as traits; index i pairs each fruit trait with the
        // effect it must grant.
        List<net.minecraft.core.Holder<MobEffect>> effects = List.of(MobEffects.MOVEMENT_SPEED,
                MobEffects.DAMAGE_BOOST, MobEffects.NIGHT_VISION, MobEffects.JUMP,
                MobEffects.REGENERATION, MobEffects.DAMAGE_RESISTANCE, MobEffects.INVISIBILITY,
                MobEffects.SLOW_FALLING, MobEffects.ABSORPTION, MobEffects.DIG_SPEED);
        for (int i = 0; i < traits.length; i++) {
            FloraGenome.Trait trait = traits[i];
            FloraGenome genome = findModern(g -> g.has(trait));
            cow.removeAllEffects();
            ItemStack fruit = FloraItems.produce(genome);
            require(FloraItems.genome(fruit).equals(genome), "fruit genome version");
            fruit.finishUsingItem(level, cow);
            MobEffectInstance effect = cow.getEffect(effects.get(i));
            // Expected durations in ticks are 1200 for night fruit, 200 for regeneration and 300
            // for invisibility; every other fruit gives 600, always at amplifier 0.
            int duration = trait == FloraGenome.Trait.NIGHT_FRUIT ? 600 * 2
                    : trait == FloraGenome.Trait.REGEN_FRUIT ? 200
                    : trait == FloraGenome.Trait.INVISIBLE_FRUIT ? 300 : 600;
            require(effect != null && effect.getDuration() == duration && effect.getAmplifier() == 0,
                    "expanded fruit " + trait);
        }

        FloraGenome crop = findModern(g -> g.has(FloraGenome.Trait.FIBROUS)
                && g.has(FloraGenome.Trait.RESINOUS) && !g.dangerous()
                && !g.has(FloraGenome.Trait.NIGHT_BLOOM) && !g.has(FloraGenome.Trait.DAY_BLOOM));
        blockEntity.initialize(crop, origin);
        // The crop is set mature and OPEN before harvest.
        level.setBlock(at, level.getBlockState(at).setValue(FloraBlock.AGE, 3)
                .setValue(FloraBlock.OPEN, true), 3);
        int beforeString = player.getInventory().countItem(Items.STRING);
        int beforeResin = player.getInventory().countItem(Items.SLIME_BALL);
        require(blockEntity.harvest(player), "expanded crop harvest");
        // The harvest must add exactly 2 string for fibre and 1 slime ball for resin, counted
        // against the inventory before.
        require(player.getInventory().countItem(Items.STRING) == beforeString + 2
                && player.getInventory().countItem(Items.SLIME_BALL) == beforeResin + 1,
                "fibre and resin yield");

        ItemStack cutting = FloraItems.specimen(crop);
        require(FloraItems.genome(cutting).equals(crop), "modern cutting inheritance");
        CompoundTag saved = blockEntity.saveWithoutMetadata(level.registryAccess());
        FloraBlockEntity restored = new FloraBlockEntity(at, level.getBlockState(at));
        restored.loadAdditional(saved, level.registryAccess());
        require(restored.genome().equals(crop), "modern save round trip");
        require(blockEntity.scan().getInt("GenomeVersion") == 2, "modern scan version");
        // Without a GenomeVersion tag the same seed must load as the legacy FloraGenome.of(seed)
        // recipe, not the generation-2 one.
        saved.remove("GenomeVersion"); restored.loadAdditional(saved, level.registryAccess());
        require(restored.genome().equals(FloraGenome.of(crop.seed())), "missing version loads legacy recipe");

        BlockPos replant = at.offset(2, 0, 0);
        level.setBlock(replant.below(), Blocks.DIRT.defaultBlockState(), 3);
        // An aquatic crop gets water above its replant spot; any other crop gets air.
        for (int dy = 0; dy < 4; dy++) level.setBlock(replant.above(dy),
                crop.habitat() == FloraGenome.Habitat.AQUATIC ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, cutting);
        UseOnContext use = new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(replant.below()), Direction.UP, replant.below(), false));
        require(cutting.getItem().useOn(use).consumesAction(), "modern cutting placement");
        require(((FloraBlockEntity) level.getBlockEntity(replant)).genome().equals(crop), "replant retains modern anatomy");
        // Removes the replanted crop so the plot next to the gallery is empty afterwards.
        level.setBlock(replant, Blocks.AIR.defaultBlockState(), 3);
    }

    /**
     * Tries generation-2 genomes for seeds 0 to 999,999 and returns the first match, or throws if
     * none matches.
     */
    private static FloraGenome findModern(java.util.function.Predicate<FloraGenome> filter) {
        for (long i = 0; i < 1_000_000L; i++) {
            FloraGenome genome = FloraGenome.of(i, 2);
            if (filter.test(genome)) return genome;
        }
        throw new IllegalStateException("Modern test species not found");
    }

    /**
     * The same search over legacy genomes built by the one-argument FloraGenome.of.
     */
    private static FloraGenome find(java.util.function.Predicate<FloraGenome> filter) {
        for (long i = 0; i < 1_000_000L; i++) {
            FloraGenome genome = FloraGenome.of(i);
            if (filter.test(genome)) return genome;
        }
        throw new IllegalStateException("Test species not found");
    }

    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }
}
