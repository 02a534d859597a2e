/*
 * Keeps one alien plant's genome, growth timer, fold timer and ecology tag, and runs its growth,
 * flowering and contact effects on the server. advance moves AGE up one step when nextGrowth has
 * passed, derives the OPEN, LIT and POWERED state from the genome and the day phase, and asks for
 * another block tick 200 ticks later. touch, browse, harvest and pollinate apply trait effects,
 * reset or hurry the growth timer, and end in react, which throttles and broadcasts a
 * FloraReactionPacket to players nearby. Saved state goes to clients through changed and
 * getUpdateTag, and the client uses it to play animations.
 */
package com.obrolio.stellarascent.world.flora;

import com.obrolio.stellarascent.network.FloraReactionPacket;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.WirelessCameraEvents;
import com.obrolio.stellarascent.world.discovery.AlienFoods;
import com.obrolio.stellarascent.world.genetics.Genomes;
import com.obrolio.stellarascent.world.genetics.RootedAnimalTraits;
import com.obrolio.stellarascent.world.huge.AlienTraits;
import com.obrolio.stellarascent.world.huge.HabitatSpawnView;
import com.obrolio.stellarascent.world.huge.HugeEcology;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.VanillaSourceLevels;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;

public final class FloraBlockEntity extends BlockEntity {
    /**
     * Starting at -1000 means the first react after load is never throttled, because any
     * non-negative game time minus -1000 is at least 12.
     */
    private long lastReaction = -1000;
    /**
     * Starting at -1000 makes animationAge large, so a fresh entity is not mid-animation.
     */
    private long animationStart = -1000;
    private FloraVoice.Action animation = FloraVoice.Action.RUSTLE;

    public FloraVoice.Action animation() {
        return animation;
    }

    /**
     * Gives elapsed seconds at 20 ticks per second, with the partial tick for smooth rendering.
     * For example, time 100, start 80 and partial 0.5 give 20.5 / 20 = 1.025 s. With no level it
     * returns 1000 seconds.
     */
    public double animationAge(float partialTick) {
        return level == null ? 1000.0 : (level.getGameTime() + partialTick - animationStart) / 20.0;
    }


    /**
     * Without a level the start is 0. Otherwise the age is counted from the current game time.
     */
    public void animate(FloraVoice.Action action) {
        animation = action;
        animationStart = level == null ? 0L : level.getGameTime();
    }

    /**
     * Passes the seed along with the elapsed seconds to FloraVoice.pose, so two plants playing the
     * same action can pose differently.
     */
    public float animation(float partialTick) {
        return (float) FloraVoice.pose(animation, animationAge(partialTick), seed);
    }

    /**
     * Uses the block centre. When the block lies in a sub-level plot, that centre is mapped
     * through the sub-level's logical pose, so the result is where the plant appears in the outer
     * world.
     */
    public Vec3 scenePosition() {
        Vec3 local = Vec3.atCenterOf(worldPosition);
        if (level == null) return local;
        SubLevelContainer container = SubLevelContainer.getContainer((Level) level);
        if (container == null || !container.inBounds(worldPosition)) return local;
        LevelPlot plot = container.getPlot(new ChunkPos(worldPosition));
        return plot == null ? local : plot.getSubLevel().logicalPose().transformPosition(local);
    }

    public void react(FloraVoice.Action action) {
        // Runs only on the server and at most once every 12 ticks per block. Calls made inside
        // that window are dropped, not queued.
        if (!(level instanceof ServerLevel server) || server.getGameTime() - lastReaction < 12) return;
        lastReaction = server.getGameTime();
        Vec3 source = scenePosition();
        var packet = new FloraReactionPacket(worldPosition, seed, action.ordinal(), source);
        // 2304 is 48 squared, so a player within 48 blocks of the transformed source gets the
        // packet, as does any player WirelessCameraEvents.hears reports within range 32.
        for (ServerPlayer player : server.players())
            if (player.distanceToSqr(source) < 2304 || WirelessCameraEvents.hears(player, source, 32))
                PacketDistributor.sendToPlayer(player, packet);
    }

    /**
     * An immature plant has its timer set to now, so the advance call below can add one AGE step
     * if PlantAir allows it. BLOOM is sent even when the plant is already mature.
     */
    public void pollinate() {
        if (!(level instanceof ServerLevel)) return;
        if (getBlockState().getValue(FloraBlock.AGE) < 3) {
            nextGrowth = level.getGameTime();
            advance();
            changed();
        }
        react(FloraVoice.Action.BLOOM);
    }

    /**
     * Works only on mature plants. It applies the visitor's contact effects, drops AGE to 1 rather
     * than the 0 used by harvest, and restarts the growth timer. Flag 3 is UPDATE_ALL.
     */
    public boolean browse(net.minecraft.world.entity.LivingEntity visitor) {
        if (!(level instanceof ServerLevel) || getBlockState().getValue(FloraBlock.AGE) < 3) return false;
        touch(visitor);
        level.setBlock(worldPosition, getBlockState().setValue(FloraBlock.AGE, 1), 3);
        nextGrowth = level.getGameTime() + growthDelay();
        changed();
        react(FloraVoice.Action.HARVEST);
        return true;
    }

    /**
     * Both accessors copy, so callers never hold the tag this entity saves and sends. The setter
     * also syncs to clients.
     */
    private CompoundTag ecology = new CompoundTag();
    public CompoundTag ecology() { return ecology.copy(); }
    public void ecology(CompoundTag value) { ecology = value.copy(); changed(); }

    /**
     * Together with generation, the seed rebuilds the genome when no DnaGenome tag was loaded. It
     * is also reused for the harvest and rustle choices.
     */
    private long seed;
    private int generation = 1;
    private String origin = "Cultivated";
    private FloraGenome genome;
    /**
     * nextGrowth is the game time when the next AGE step is allowed. pulseUntil is the game time
     * until which the plant stays folded. lastAirTick is when the last PlantAir heartbeat
     * succeeded.
     */
    private long nextGrowth;
    private long pulseUntil;
    private long lastAirTick;

    public FloraBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.FLORA_ENTITY.get(), pos, state);
        // Notifies FloraPicking of every new instance, including ones built during chunk loading.
        FloraPicking.created(this);
    }

    public FloraGenome genome() {
        // The genome is built lazily from seed and generation when neither initialize nor a
        // DnaGenome tag has set it.
        if (genome == null) genome = FloraGenome.of(seed, generation);
        return genome;
    }

    public void initialize(long seed, String origin) { initialize(FloraGenome.of(seed), origin); }

    /**
     * Resets ecology and any fold, and starts the air heartbeat and growth timer from the current
     * time. Before the entity has a level both timers become 0, so the first advance can grow at
     * once.
     */
    public void initialize(FloraGenome value, String origin) {
        ecology = new CompoundTag();
        this.seed = value.seed(); this.generation = value.generation(); this.origin = origin;
        this.pulseUntil = 0;
        this.lastAirTick = level == null ? 0 : level.getGameTime();
        this.genome = value;
        nextGrowth = level == null ? 0 : level.getGameTime() + growthDelay();
        changed();
    }

    @Override public void onLoad() {
        super.onLoad();
        // The heartbeat restarts on load, so the first PlantAir heartbeat comes 200 ticks after
        // loading rather than being due at once.
        lastAirTick = level == null ? 0 : level.getGameTime();
        // The first tick is staggered 20 to 199 ticks by position hash so loaded plants don't all
        // update together. A hash of -7 gives floorMod 173 and a delay of 193. Vanilla source
        // levels get no tick.
        if (level instanceof ServerLevel server && !VanillaSourceLevels.isSource(server))
            server.scheduleTick(worldPosition, getBlockState().getBlock(),
                    20 + Math.floorMod(worldPosition.hashCode(), 180));
    }

    /**
     * Marks the entity dirty and, with UPDATE_CLIENTS, makes clients fetch getUpdateTag. Without
     * this, genome or timer changes would not reach renderers.
     */
    public void changed() {
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    /**
     * Shade lovers scale regrowth by the light at the block, using 15 when not on a server. Other
     * plants use the base ticks. Integer division by 3 turns 600 into 200.
     */
    private int growthDelay() {
        FloraGenome value = genome();
        int base = value.has(FloraGenome.Trait.SHADE_LOVER)
                ? value.regrowTicks(level instanceof ServerLevel server
                ? HabitatSpawnView.light(server, worldPosition) : 15)
                : value.regrowTicks();
        return base / 3;
    }

    public void advance() {
        if (!(level instanceof ServerLevel server)) return;
        FloraGenome value = genome();
        BlockState state = getBlockState();
        long time = server.getGameTime();
        // A heartbeat is due when 200 or more ticks have passed since the last successful one,
        // which matches the rescheduling interval.
        boolean heartbeat = time - lastAirTick >= 200;
        // When PlantAir.advance returns false, the method stops before growth, state changes and
        // rescheduling.
        if (!PlantAir.advance(this, server, heartbeat)) return;
        if (heartbeat) lastAirTick = time;
        int age = state.getValue(FloraBlock.AGE);
        // At most one stage per call, however far time has run past nextGrowth.
        if (age < 3 && time >= nextGrowth) {
            age++;
            nextGrowth = time + growthDelay();
            setChanged();
        }
        HugeWorldRuntime.Habitat habitat = HugeEcology.atBlock(server, worldPosition);
        // Inside a habitat, its own day flag is mapped to 6000 (midday) or 18000 (midnight) day
        // time, so value.open sees a time of day. Outside one, the level's real day time is used.
        long day = habitat == null
                ? server.getDayTime()
                : new HabitatSpawnView(server, habitat).day() ? 6_000 : 18_000;
        boolean requestedOpen = value.open(day);
        boolean folded = time < pulseUntil;
        boolean open = requestedOpen && !folded;
        // LIT needs full age, an open flower and either LUMINOUS or animal BIOLUMINESCENCE.
        // POWERED is set only while folded with TOUCH_SENSOR.
        BlockState target = state
                .setValue(FloraBlock.AGE, age)
                .setValue(FloraBlock.OPEN, open)
                .setValue(FloraBlock.LIT, age == 3 && open
                        && (value.has(FloraGenome.Trait.LUMINOUS)
                        || value.animal().has(AlienTraits.Trait.BIOLUMINESCENCE)))
                .setValue(FloraBlock.POWERED, folded && value.has(FloraGenome.Trait.TOUCH_SENSOR));
        // BlockState values are shared instances, so a reference check is enough to skip a
        // redundant setBlock.
        if (target != state) server.setBlock(worldPosition, target, Block.UPDATE_ALL);
        server.scheduleTick(worldPosition, target.getBlock(), 200);
    }

    public void touch(LivingEntity entity) {
        if (!(level instanceof ServerLevel server)) return;
        // Creative and spectator players trigger no effects and no reaction.
        if (entity instanceof Player player && (player.isCreative() || player.isSpectator())) return;
        long time = server.getGameTime();
        CompoundTag data = entity.getPersistentData();
        // The 20-tick cooldown is kept on the entity, so it applies across every flora block that
        // entity touches, not per plant.
        if (data.getLong("StellarFloraContactUntil") > time) return;
        data.putLong("StellarFloraContactUntil", time + 20);
        FloraGenome value = genome();
        RootedAnimalTraits.touch(value, entity);
        if (value.has(FloraGenome.Trait.SOOTHING_POLLEN))
            entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 80));
        if (value.has(FloraGenome.Trait.FEATHER_LEAVES))
            entity.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60));
        if (value.has(FloraGenome.Trait.TOUCH_FOLD)) pulseUntil = time + 60;
        if (value.has(FloraGenome.Trait.THORNS))
            entity.hurt(server.damageSources().cactus(), 2);
        if (value.has(FloraGenome.Trait.CUSHION_STEMS)) entity.fallDistance = 0;
        if (value.has(FloraGenome.Trait.POLLEN_FEAST)) {
            entity.addEffect(new MobEffectInstance(MobEffects.LUCK, 400));
            server.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                    entity.getX(), entity.getY() + .5, entity.getZ(), 4, .3, .3, .3, .01);
        }
        if (value.has(FloraGenome.Trait.TOXIC_SAP))
            entity.addEffect(new MobEffectInstance(MobEffects.POISON, 120));
        if (value.has(FloraGenome.Trait.STICKY))
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 2));
        if (value.has(FloraGenome.Trait.STING))
            entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 160));
        if (value.has(FloraGenome.Trait.SPORES)) {
            entity.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60));
            server.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR,
                    entity.getX(), entity.getY() + .6, entity.getZ(), 8, .5, .4, .5, .01);
        }
        if (value.has(FloraGenome.Trait.WITHERING))
            entity.addEffect(new MobEffectInstance(MobEffects.WITHER, 80));
        if (value.has(FloraGenome.Trait.ELECTRIC)) {
            entity.hurt(server.damageSources().cactus(), 2);
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30));
        }
        // Adds 120 freeze ticks, capped at 120 past the freezing threshold.
        if (value.has(FloraGenome.Trait.CHILLING))
            entity.setTicksFrozen(Math.min(entity.getTicksRequiredToFreeze() + 120,
                    entity.getTicksFrozen() + 120));
        if (value.has(FloraGenome.Trait.NAUSEATING))
            entity.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 160));
        if (value.has(FloraGenome.Trait.SAP_HUNGER))
            entity.addEffect(new MobEffectInstance(MobEffects.HUNGER, 160));
        if (value.has(FloraGenome.Trait.MARKING))
            entity.addEffect(new MobEffectInstance(MobEffects.GLOWING, 200));
        if (value.has(FloraGenome.Trait.LEVITATING))
            entity.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 40));
        if (value.has(FloraGenome.Trait.FATIGUING))
            entity.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 120));
        // Restores 40 air only underwater, capped at the entity's maximum.
        if (value.has(FloraGenome.Trait.AIR_POCKET) && entity.isUnderWater())
            entity.setAirSupply(Math.min(entity.getMaxAirSupply(), entity.getAirSupply() + 40));
        if (value.has(FloraGenome.Trait.FIRE_DAMPING)) entity.clearFire();
        if (value.has(FloraGenome.Trait.CLEANSING)) {
            entity.removeEffect(MobEffects.POISON);
            entity.removeEffect(MobEffects.WEAKNESS);
            entity.removeEffect(MobEffects.CONFUSION);
        }
        // Growth is hurried only when the damage actually lands. nextGrowth is set to now, so
        // advance can add one stage at once.
        if (value.has(FloraGenome.Trait.LEECHING)
                && entity.hurt(server.damageSources().cactus(), 2)) {
            nextGrowth = time; advance(); changed();
        }
        if (value.has(FloraGenome.Trait.REPELLENT)) {
            // The block centre is moved into the habitat's frame when there is one, so the push
            // points away from where the plant appears.
            Vec3 source = Vec3.atCenterOf(worldPosition);
            HugeWorldRuntime.Habitat habitat = HugeEcology.atBlock(server, worldPosition);
            if (habitat != null) {
                Vector3d local = habitat.scene().body().logicalPose()
                        .transformPosition(new Vector3d(source.x, source.y, source.z));
                source = new Vec3(local.x, local.y, local.z);
            }
            // Pushes from the source toward the entity's mid-height. A near-zero vector is skipped
            // so normalize has a direction, and hurtMarked sends the new velocity to the client.
            Vec3 push = entity.position().add(0, entity.getBbHeight() * .5, 0).subtract(source);
            if (push.lengthSqr() > 1.0e-8) {
                entity.setDeltaMovement(entity.getDeltaMovement().add(push.normalize().scale(.45)));
                entity.hurtMarked = true;
            }
        }
        if (value.has(FloraGenome.Trait.SPRINGY)) {
            // Uses the block's facing as the launch direction, rotated by the habitat body's
            // orientation so a tilted habitat launches along the plant's visible up.
            Vec3 up = Vec3.atLowerCornerOf(getBlockState().getValue(FloraBlock.FACING).getNormal());
            HugeWorldRuntime.Habitat habitat = HugeEcology.atBlock(server, worldPosition);
            if (habitat != null) {
                Vector3d local = habitat.scene().body().logicalPose().orientation()
                        .transform(new Vector3d(up.x, up.y, up.z));
                up = new Vec3(local.x, local.y, local.z);
            }
            entity.setDeltaMovement(entity.getDeltaMovement().add(up.scale(.35)));
            entity.hurtMarked = true;
        }
        // Bites only when mature and not mid-pulse, then folds for 60 ticks, which also acts as
        // the bite cooldown.
        if (value.has(FloraGenome.Trait.CARNIVORE)
                && getBlockState().getValue(FloraBlock.AGE) == 3 && time >= pulseUntil) {
            entity.hurt(server.damageSources().cactus(), 5);
            pulseUntil = time + 60;
        }
        // The sensor keeps the plant folded for at least 20 ticks without shortening a longer
        // fold.
        if (value.has(FloraGenome.Trait.TOUCH_SENSOR)) pulseUntil = Math.max(pulseUntil, time + 20);
        // pulseUntil equals time + 60 only when this call set it, either by the bite above or by
        // TOUCH_FOLD. The first matching branch chooses the sound, and plants with none of these
        // traits rustle only when the seed is divisible by 3.
        if (value.has(FloraGenome.Trait.CARNIVORE) && pulseUntil == time + 60)
            react(FloraVoice.Action.SNAP);
        else if (value.has(FloraGenome.Trait.ELECTRIC))
            react(FloraVoice.Action.STATIC);
        else if (value.has(FloraGenome.Trait.SPORES))
            react(FloraVoice.Action.SPORES);
        else if (value.has(FloraGenome.Trait.TOUCH_FOLD)
                || value.has(FloraGenome.Trait.TOUCH_SENSOR)
                || value.has(FloraGenome.Trait.THORNS)
                || value.has(FloraGenome.Trait.REPELLENT))
            react(FloraVoice.Action.RECOIL);
        else if (Math.floorMod(seed, 3) == 0)
            react(FloraVoice.Action.RUSTLE);
        // While folded, the block is forced closed and unlit. Its pending ticks are replaced by a
        // single tick at pulse end, so advance reopens it then instead of 200 ticks later.
        if (pulseUntil > time) {
            server.setBlock(worldPosition, getBlockState()
                            .setValue(FloraBlock.OPEN, false)
                            .setValue(FloraBlock.LIT, false)
                            .setValue(FloraBlock.POWERED, value.has(FloraGenome.Trait.TOUCH_SENSOR)),
                    Block.UPDATE_ALL);
            changed();
            server.getBlockTicks().clearArea(new BoundingBox(worldPosition));
            server.scheduleTick(worldPosition, getBlockState().getBlock(), (int) (pulseUntil - time));
        }
    }

    /**
     * Needs a mature, open plant. The client returns true without changing anything, so the
     * interaction counts as handled on both sides.
     */
    public boolean harvest(Player player) {
        if (level == null || getBlockState().getValue(FloraBlock.AGE) < 3
                || !getBlockState().getValue(FloraBlock.OPEN)) return false;
        if (!level.isClientSide) {
            touch(player);
            give(player, FloraItems.specimen(genome(), ecology));
            if (genome().has(FloraGenome.Trait.EDIBLE) || RootedAnimalTraits.nectar(genome())) give(player, FloraItems.produce(genome(), ecology));
            RootedAnimalTraits.harvest(genome(), player);
            if (genome().has(FloraGenome.Trait.MINERAL_NODULES)) give(player, new ItemStack(Items.BONE_MEAL, 2));
            if (genome().has(FloraGenome.Trait.AROMATIC_OIL)) give(player, new ItemStack(Items.HONEYCOMB));
            // Even seeds give red mushrooms and odd seeds brown ones.
            if (genome().has(FloraGenome.Trait.SPORE_PRINT)) give(player, new ItemStack((seed & 1L) == 0 ? Items.RED_MUSHROOM : Items.BROWN_MUSHROOM, 2));
            if (genome().has(FloraGenome.Trait.LANTERN_FRUIT)) give(player, new ItemStack(Items.GLOW_BERRIES, 2));
            if (genome().has(FloraGenome.Trait.ROOT_TUBERS)) give(player, new ItemStack(Items.POTATO, 2));
            if (genome().has(FloraGenome.Trait.FRUIT_CLUSTERS)) give(player, new ItemStack(Items.SWEET_BERRIES, 2));
            // Gives 1 to 3 seeds: seed 7 gives 1 + 1 = 2.
            if (genome().has(FloraGenome.Trait.SEED_PODS)) give(player, new ItemStack(Items.WHEAT_SEEDS, 1 + Math.floorMod(seed, 3)));
            if (genome().has(FloraGenome.Trait.FIBROUS)) give(player, new ItemStack(Items.STRING, 2));
            if (genome().has(FloraGenome.Trait.RESINOUS)) give(player, new ItemStack(Items.SLIME_BALL));
            nextGrowth = level.getGameTime() + growthDelay();
            // Harvest resets AGE to 0 and clears LIT straight away. Until the next advance, OPEN
            // keeps its value.
            level.setBlock(worldPosition, getBlockState().setValue(FloraBlock.AGE, 0)
                    .setValue(FloraBlock.LIT, false), Block.UPDATE_ALL);
            changed();
            react(FloraVoice.Action.HARVEST);
        }
        return true;
    }

    /**
     * Items that don't fit in the inventory are dropped at the player instead of being lost.
     */
    private static void give(Player player, ItemStack stack) {
        AlienFoods.nameAtHarvest(stack, player.level());
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

    /**
     * Builds a read-only report. Its origin is under "Habitat", not the "Origin" key used when
     * saving.
     */
    public CompoundTag scan() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("Flora", true);
        tag.put("DnaGenome", Genomes.flora(genome()));
        tag.put("Ecology", ecology.copy());
        tag.putLong("Genome", seed);
        tag.putInt("GenomeVersion", generation);
        tag.putString("Habitat", origin);
        tag.putInt("Growth", getBlockState().getValue(FloraBlock.AGE));
        return tag;
    }

    /**
     * Must stay in step with loadAdditional. The animation and reaction timers are not saved and
     * restart on load.
     */
    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("DnaGenome", Genomes.flora(genome()));
        tag.put("Ecology", ecology.copy());
        tag.putLong("Genome", seed);
        tag.putInt("GenomeVersion", generation);
        tag.putString("Origin", origin);
        tag.putLong("GrowthAt", nextGrowth);
        tag.putLong("PulseUntil", pulseUntil);
    }

    @Override public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        ecology = tag.getCompound("Ecology").copy();
        seed = tag.getLong("Genome");
        // A missing or zero GenomeVersion becomes 1, and out-of-range values are clamped to 1 to
        // 8.
        generation = Math.clamp(tag.getInt("GenomeVersion"), 1, 8);
        origin = tag.getString("Origin");
        nextGrowth = tag.getLong("GrowthAt");
        pulseUntil = tag.getLong("PulseUntil");
        // Without DnaGenome the genome stays null and is rebuilt lazily from seed and generation.
        genome = tag.contains("DnaGenome")
                ? Genomes.flora(tag.getCompound("DnaGenome"))
                : null;
    }

    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the full saved state to clients, so they have the genome and ecology.
        return saveWithoutMetadata(registries);
    }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
