/*
 * Builds a procedurally generated creature whose body, colours, abilities and temperament come
 * from a 64-bit genome seed, with a lab genome tag able to override parts of it. generateGenome
 * rolls the raw fields from the seed, and applyGenome turns those fields plus any lab overrides
 * into morphology, traits, voice layers, vanilla attributes and dimensions. Loading from save
 * data, reading spawn data, applying DNA, hatching and growing up all end in applyGenome. The same
 * fields travel in three forms that must stay in step: NBT save data, the client spawn buffer, and
 * a DNA tag used for cloning. Each server tick customServerAiStep picks a synchronised activity
 * code and drives displays, custom flying and swimming, healing, burrowing and sounds, alongside
 * the behaviour, hearing, speech and ecology helpers. Riders steer through mountInput,
 * getRiddenInput, tickRidden and travel.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.network.AlienSoundPacket;
import com.obrolio.stellarascent.universe.ProceduralUniverse;
import com.obrolio.stellarascent.world.WirelessCameraEvents;
import com.obrolio.stellarascent.world.discovery.AlienFoods;
import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.obrolio.stellarascent.world.discovery.DiscoveryNames;
import com.obrolio.stellarascent.world.discovery.FoodProfile;
import com.obrolio.stellarascent.world.ecology.HabitatBiology;
import com.obrolio.stellarascent.world.flora.FloraGenome;
import com.obrolio.stellarascent.world.genetics.DnaExtractor;
import com.obrolio.stellarascent.world.genetics.Genomes;
import com.obrolio.stellarascent.world.genetics.InheritedAbilities;
import com.obrolio.stellarascent.world.genetics.MicroscopeStudy;
import com.obrolio.stellarascent.world.genetics.VanillaGenes;
import com.obrolio.stellarascent.world.genetics.VoiceGenome;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SplittableRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;

public final class ProceduralAlienEntity extends PathfinderMob implements IEntityWithComplexSpawn, PlayerRideableJumping {
    /**
     * Activity code synchronised to clients and written only by customServerAiStep. Zero means
     * nothing special; the periodic display uses morphology.habit() + 1, a staying companion uses
     * 8, and regenerative sleep uses 10 (7 for flyers). Any non-zero personality idle value
     * replaces the computed code. The stroll goal and the land movement branches test these
     * numbers, so renumbering has to be done in all of them together.
     */
    private static final EntityDataAccessor<Integer> ACTIVITY = SynchedEntityData.defineId(
            ProceduralAlienEntity.class, EntityDataSerializers.INT);
    /**
     * Synchronised integer read and written through mimic() and setMimic(int); this class stores
     * it without interpreting it.
     */
    private static final EntityDataAccessor<Integer> MIMIC = SynchedEntityData.defineId(
            ProceduralAlienEntity.class, EntityDataSerializers.INT);
    /**
     * Synchronised tick count read and written through swell() and setSwell(int); this class only
     * stores it.
     */
    private static final EntityDataAccessor<Integer> SWELL = SynchedEntityData.defineId(
            ProceduralAlienEntity.class, EntityDataSerializers.INT);
    /**
     * Synchronised freeze flag. While true, customServerAiStep stops navigation, clears the target
     * and reports activity 0, jumpFromGround does nothing, and travel discards input and
     * horizontal motion.
     */
    private static final EntityDataAccessor<Boolean> WATCH_LOCK = SynchedEntityData.defineId(
            ProceduralAlienEntity.class, EntityDataSerializers.BOOLEAN);
    public boolean watchLocked() { return entityData.get(WATCH_LOCK); }
    public boolean docile() { return friendly; }
    /**
     * The friendly flag always wins, so a creature with both flags set does not count as
     * predatory.
     */
    public boolean predatory() { return aggressive && !friendly; }
    public void watchLocked(boolean s) { entityData.set(WATCH_LOCK, s); }
    /**
     * The helpers receive this entity while it is still being built. Java runs these initialisers
     * in declaration order after the superclass constructor, so none of the helpers exists while
     * that constructor runs.
     */
    private final AlienEcology ecology = new AlienEcology(this);
    public AlienEcology ecology() { return ecology; }
    private final AlienBehaviour behaviour = new AlienBehaviour(this);
    public AlienBehaviour behaviour() { return behaviour; }
    private final AlienSpeechBehaviour speech = new AlienSpeechBehaviour(this);
    public AlienSpeechBehaviour speech() { return speech; }

    public int mimic() {
        return entityData.get(MIMIC);
    }

    public void setMimic(int id) {
        entityData.set(MIMIC, id);
    }

    public int swell() {
        return entityData.get(SWELL);
    }

    public void setSwell(int ticks) {
        entityData.set(SWELL, ticks);
    }
    /**
     * Destination for the custom three-dimensional roaming of flyers and swimmers; null asks the
     * AI step to choose a new point.
     */
    private Vec3 roamTarget;

    /**
     * Rider input latched on the server by mountInput. getRiddenInput zeroes it once more than 10
     * game ticks pass without fresh input, so a mount stops when input stops arriving.
     */
    private float riderVertical;
    private float riderSide;
    private float riderForward;
    // Far enough in the past that stale rider input is cleared on the first ridden tick.
    private long inputAt = Long.MIN_VALUE / 2;
    /**
     * Raw jump key state from the previous input, kept so that a held key produces only one jump.
     */
    private boolean jumpHeld;
    /**
     * One-shot jump request, set on a key-press edge or by onPlayerJump. tickRidden clears it
     * every ridden tick, whether or not a jump happened.
     */
    private boolean riderJump;

    /**
     * Accepts input only on the server and only once per game tick; later calls in the same tick
     * are ignored. riderJump is true only on the tick the key goes from released to pressed. For
     * example, jump inputs true, true, false, true give jump requests on the first and fourth
     * calls only.
     */
    public void mountInput(float side, float forward,
                           float vertical, boolean jump) {
        long now = level().getGameTime();
        if (level().isClientSide || now == inputAt) return;
        inputAt = now;
        riderSide = side;
        riderForward = forward;
        riderVertical = vertical;
        riderJump = jump && !jumpHeld;
        jumpHeld = jump;
    }

    /**
     * While a passenger controls the mount, movement is simulated on the server only: this returns
     * true on the server and false on the client. Without a controller the vanilla rule applies.
     */
    @Override
    public boolean isControlledByLocalInstance() {
        return getControllingPassenger() != null ? !level().isClientSide : super.isControlledByLocalInstance();
    }

    private final AlienHearing hearing = new AlienHearing(this);

    public AlienHearing hearing() { return hearing; }

    /**
     * A new target that the hearing helper does not recognise, or that ecology protects as kin, is
     * rejected outright, and the previous target stays. An owner-protected target, or any target
     * while a companion is staying, becomes null, which clears the current target. The null checks
     * on the helpers cover calls made before the field initialisers have run.
     */
    @Override
    public void setTarget(LivingEntity entity) {
        if (entity != null && (hearing != null && !hearing.recognizes(entity)
                || ecology != null && ecology.kinProtected(entity))) return;
        if (behaviour != null && (behaviour.ownerProtected(entity)
                || behaviour.companion() && behaviour.staying())) entity = null;
        super.setTarget(entity);
    }
    /**
     * Laboratory overrides from applied DNA. When a key such as Morphology, Anatomy, Variation,
     * Temperament, Stats or Identity is present, it takes precedence over the value derived from
     * genomeSeed. An empty tag means the creature is purely seed-derived.
     */
    private CompoundTag labGenome = new CompoundTag();
    /**
     * Ticks of childhood left; a positive value means baby, and baseTick counts it down.
     */
    private int growthTicks;
    /**
     * Cached registry id of the species drop, resolved lazily by resourceItem(). It is empty until
     * resolved.
     */
    private String resourceItem = "";
    /**
     * Seed from which generateGenome and the seed-based helpers derive body, colours and
     * abilities.
     */
    private long genomeSeed;
    /**
     * Voice layers rebuilt from the lab genome and seed by applyGenome or innerAdaptation. voice()
     * plays one sound per layer for vocal actions.
     */
    private List<VoiceGenome.Layer> inheritedVoices = List.of();
    /**
     * Placeholders built from seed 0; applyGenome replaces them with the real values.
     */
    private AlienMorphology morphology = AlienMorphology.of(0L);
    private AlienPersonality personality = AlienPersonality.of(0L, Set.of());
    /**
     * Tick count at which the next nearby-player check runs; the check repeats every 25 ticks.
     */
    private int visitorCheck;
    private boolean visitorNearby;
    /**
     * Body feature counts, set by generateGenome or loaded from save and spawn data. These
     * defaults apply only before either happens.
     */
    private int eyeCount = 2;
    private int limbCount = 4;
    private int hornCount = 0;
    private int segmentCount = 1;
    private int antennaCount = 0;
    private int bodyPlan = 0;
    private int tailCount = 0;
    private int wingCount = 0;
    private int finCount = 0;
    private int mouthType = 0;
    private int patternStyle = 0;
    /**
     * Colour components. generateGenome produces values in 0..1, and the hues wrap modulo 1.
     */
    private float hue = 0.5F;
    private float secondaryHue = 0.7F;
    private float accentHue = 0.1F;
    private float saturation = 0.8F;
    private float value = 0.9F;
    /**
     * Adult scale. applyGenome halves it into the SCALE attribute for babies; it also feeds
     * health, voice pitch and render distance.
     */
    private float bodyScale = 1.0F;
    private float bodyWidth = 1.0F;
    private float bodyHeight = 1.0F;
    private float bodyDepth = 1.0F;
    private float eyeSpacing = 1.0F;
    private float patternScale = 1.0F;
    private float asymmetry = 0.0F;
    /**
     * Ability and temperament flags set by generateGenome. applyGenome recomputes most of them
     * from behaviour traits; only aquatic, flying, aggressive and friendly are left as loaded.
     */
    private boolean aquatic;
    private boolean flying;
    private boolean burrowing;
    private boolean photosynthetic;
    private boolean regenerative;
    private boolean venomous;
    private boolean armoured;
    private boolean aggressive;
    private boolean friendly;
    private boolean thermal;
    private boolean bioluminescent;
    private boolean nocturnal;
    /**
     * Generated species name. getSpeciesName may show a discovery name in its place.
     */
    private String species = "Uncatalogued lifeform";
    /**
     * Starts 100 ticks in the past so the first nativeDay call refreshes the cached light state at
     * once.
     */
    private int lastDayTick = -100;
    private boolean day;
    private boolean exposed;
    /**
     * Same offset for the 4-tick voice cooldown, so the first sound is not throttled.
     */
    private int lastVoice = -100;
    /**
     * Tick of the next ambient call; zero means not yet scheduled.
     */
    private int nextAmbient;
    /**
     * Tick of the last movement sound, which has its own 60-tick cooldown.
     */
    private int lastMovementVoice = -100;

    /**
     * Resolves the species drop. A lab genome id wins over the cached id, and either is returned
     * only if SpeciesResources allows it and the item registry knows it. A parseable but rejected
     * id is erased from both places so it is not tried again. The server then asks
     * SpeciesResources for the seed's item and caches its id. The client, lacking a valid id, gets
     * air.
     */
    public Item resourceItem() {
        String id = labGenome.contains("ResourceItem") ? labGenome.getString("ResourceItem") : resourceItem;
        ResourceLocation key = ResourceLocation.tryParse(id);
        if (key != null && SpeciesResources.allowedDrop(key) && BuiltInRegistries.ITEM.containsKey(key))
            return BuiltInRegistries.ITEM.get(key);
        if (key != null) {
            labGenome.remove("ResourceItem");
            resourceItem = "";
        }
        // Only the server can consult the per-save resource table, so the choice is made and
        // cached there.
        if (level() instanceof ServerLevel server) {
            Item item = SpeciesResources.get(server).item(server, genomeSeed);
            resourceItem = BuiltInRegistries.ITEM.getKey(item).toString();
            return item;
        }
        return Items.AIR;
    }

    /**
     * Multiplies the current scale by the habitat size factor for this seed, water preference and
     * gravity, clamps it to 0.05..32, then reapplies the genome so attributes and dimensions
     * follow. Repeated calls compound: a scale of 1.0 with a factor of 0.8 becomes 0.8, then 0.64.
     */
    public void adaptEnvironment(double gravity) {
        bodyScale = (float) Math.clamp(bodyScale * HabitatBiology.size(genomeSeed, aquatic, gravity), 0.05D, 32.0D);
        applyGenome();
    }

    /**
     * A stored Anatomy record in the lab genome wins; otherwise the features are derived again
     * from the seed on every call.
     */
    public AlienAnatomy.Features anatomy() {
        return labGenome.contains("Anatomy")
                ? Genomes.record(labGenome.getCompound("Anatomy"), AlienAnatomy.Features.class)
                : AlienAnatomy.features(genomeSeed);
    }

    /**
     * As with anatomy(), a stored Variation record wins over the seed-derived one.
     */
    public AlienVariation variation() {
        return labGenome.contains("Variation")
                ? Genomes.record(labGenome.getCompound("Variation"), AlienVariation.class)
                : AlienVariation.of(genomeSeed);
    }

    public CompoundTag labGenome() {
        return labGenome;
    }

    /**
     * Seed used for discovery records and naming. A lab Identity value, when present, replaces
     * genomeSeed here.
     */
    public long discoverySeed() {
        return labGenome.contains("Identity") ? labGenome.getLong("Identity") : genomeSeed;
    }

    /**
     * Hex seed, an underscore, then the hex hash of the lab genome, so any change to the lab tag
     * changes the suffix. For example, seed 255 gives the prefix ff.
     */
    public String dnaIdentity() {
        return Long.toUnsignedString(genomeSeed, 16) + "_" + Integer.toUnsignedString(labGenome.hashCode(), 16);
    }

    /**
     * Baby state is driven only by growthTicks, not by an age field.
     */
    @Override
    public boolean isBaby() {
        return growthTicks > 0;
    }

    /**
     * Starts a 24000-tick childhood. applyGenome then sets the halved baby scale and resets
     * health.
     */
    public void hatchBaby() {
        growthTicks = 24000;
        applyGenome();
    }

    /**
     * Makes the creature an adult at once and reapplies the genome at full scale.
     */
    public void hatchReplica() {
        growthTicks = 0;
        applyGenome();
    }

    /**
     * Builds a DNA tag for cloning. It serialises the whole entity and copies the keys in
     * Genomes.MOB_KEYS. It then layers on lab-only keys, identity, version, kind, traits,
     * temperament, morphology, anatomy, variation and base stats. Later writes replace earlier
     * ones, so order matters: plant traits replace behaviour traits, and the computed adult height
     * and width replace any copied ones.
     */
    public CompoundTag extractDna() {
        CompoundTag saved = new CompoundTag();
        addAdditionalSaveData(saved);
        CompoundTag dna = new CompoundTag();
        // Goes through the normal save path, so these values match what a reload would see.
        for (String key : Genomes.MOB_KEYS)
            if (saved.contains(key)) dna.put(key, saved.get(key).copy());
        // Hybrid and ancestry data that only the lab genome carries.
        for (String key : new String[]{"AdultHeight", "AdultWidth", "Phenotype", "PlantGenome", "VanillaType",
                "VanillaAppearance", "Parents", "HybridGeneration", "Mutation"})
            if (labGenome.contains(key)) dna.put(key, labGenome.get(key).copy());
        // Present in the save tag only when the creature has the SPECIES_RESOURCE trait.
        if (saved.contains("ResourceItem")) dna.putString("ResourceItem", saved.getString("ResourceItem"));
        if (labGenome.contains("Identity")) dna.putLong("Identity", labGenome.getLong("Identity"));
        dna.putInt("Version", 1);
        dna.putString("Kind", "mob");
        dna.put("Traits", Genomes.traits(behaviour.traits()));
        CompoundTag stats = new CompoundTag();
        // Stores base values, not modified totals, of ten attributes keyed by registry id.
        // applyGenome reads them back from the Stats compound and sets them as base values.
        for (Holder<Attribute> attribute : List.of(Attributes.MAX_HEALTH, Attributes.MOVEMENT_SPEED,
                Attributes.ATTACK_DAMAGE, Attributes.ARMOR, Attributes.JUMP_STRENGTH, Attributes.KNOCKBACK_RESISTANCE,
                Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, Attributes.STEP_HEIGHT, Attributes.FALL_DAMAGE_MULTIPLIER,
                Attributes.FOLLOW_RANGE))
            stats.putDouble(BuiltInRegistries.ATTRIBUTE.getKey(attribute.value()).toString(),
                    getAttributeBaseValue(attribute));
        dna.put("Temperament", Genomes.record(personality));
        dna.put("Morphology", Genomes.record(morphology()));
        dna.put("Anatomy", Genomes.record(anatomy()));
        dna.put("Variation", Genomes.record(variation()));
        dna.put("Stats", stats);
        // A botanical hybrid passes on the traits stored in its lab genome instead of the live
        // behaviour traits written above.
        if (labGenome.contains("PlantGenome")) {
            EnumSet<AlienTraits.Trait> inherited = Genomes.traits(labGenome, AlienTraits.Trait.class);
            dna.put("Traits", Genomes.traits(inherited));
        }
        // Adult size is stored as the body bounds multiplied by bodyScale.
        EntityDimensions dimensions = AlienBodyBounds.of(this);
        dna.putFloat("AdultHeight", dimensions.height() * bodyScale);
        dna.putFloat("AdultWidth", dimensions.width() * bodyScale);
        dna.put("Voice", VoiceGenome.write(inheritedVoices));
        return dna;
    }

    /**
     * Loads a DNA tag as if it were save data. The DNA's top-level keys fill the plain fields, and
     * a nested copy under LabGenome becomes the lab genome, so its stored records override seed
     * values. Health is then filled and the name set to the loaded species. Both copies leave the
     * caller's tag unchanged.
     */
    public void applyDna(CompoundTag dna) {
        CompoundTag data = dna.copy();
        data.put("LabGenome", dna.copy());
        readAdditionalSaveData(data);
        setHealth(getMaxHealth());
        setCustomName(Component.literal(species));
    }

    public AlienPersonality personality() {
        return personality;
    }

    /**
     * Defaults for the synchronised values: no activity, mimic and swell zero, not watch-locked.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTIVITY, 0);
        builder.define(MIMIC, 0);
        builder.define(SWELL, 0);
        builder.define(WATCH_LOCK, false);
    }

    public AlienMorphology morphology() {
        return morphology;
    }

    public int activity() {
        return entityData.get(ACTIVITY);
    }

    public float adultScale() {
        return bodyScale;
    }

    /**
     * Marks the creature persistent, so natural despawning never removes it.
     */
    public ProceduralAlienEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.setPersistenceRequired();
    }

    /**
     * Starting attributes only; applyGenome replaces health, speed, attack, armour and scale with
     * genome-derived values.
     */
    public static AttributeSupplier.Builder attributes() {
        return createMobAttributes()
                .add(Attributes.MAX_HEALTH, 24.0)
                .add(Attributes.MOVEMENT_SPEED, 0.24)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.SCALE, 1.0)
                .add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, 0.0);
    }

    /**
     * Vanilla goals adjusted by genome. Flyers and swimmers move through customServerAiStep
     * instead of strolling, and blind species neither look at players nor target them.
     */
    @Override
    protected void registerGoals() {
        // Aquatic creatures skip the surfacing goal so they stay submerged.
        goalSelector.addGoal(0, new FloatGoal(this) {
            @Override public boolean canUse() { return !aquatic && super.canUse(); }
        });
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.15D, true));
        // Strolling is off for companions, flyers, swimmers and activities 3, 4 and 9 or higher,
        // whose movement customServerAiStep controls.
        goalSelector.addGoal(5, new RandomStrollGoal(this, 0.8D) {
            @Override public boolean canUse() {
                return !behaviour.companion() && !flying && !aquatic && activity() != 3
                        && activity() != 4 && activity() < 9 && super.canUse();
            }
        });
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 12F) {
            @Override public boolean canUse() { return !hearing.blind() && super.canUse(); }
        });
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // Hunts players only when aggressive, not friendly, not bonded and able to see.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true,
                player -> aggressive && !friendly && !behaviour.bonded() && !hearing.blind()));
    }

    /**
     * During native daytime, sun-sensitive creatures in a habitat score exposed positions -16 and
     * sheltered ones 10, steering pathfinding into shade. A position inside a sublevel plot is
     * first moved through the sublevel's pose into world space, before the habitat maps it to its
     * source position. Every other case uses the vanilla score.
     */
    @Override
    public float getWalkTargetValue(BlockPos position, LevelReader level) {
        if (behaviour.has(AlienTraits.Trait.SUN_SENSITIVE)
                && nativeDay() && this.level() instanceof ServerLevel server) {
            HugeWorldRuntime.Habitat habitat = HugeEcology.near(server, position());
            if (habitat != null) {
                Vec3 source = Vec3.atCenterOf(position);
                SubLevelContainer container = SubLevelContainer.getContainer(this.level());
                if (container != null && container.inBounds(position)) {
                    LevelPlot plot = container.getPlot(new ChunkPos(position));
                    if (plot != null) {
                        Vector3d p = plot.getSubLevel().logicalPose()
                                .transformPosition(new Vector3d(source.x, source.y, source.z));
                        source = new Vec3(p.x, p.y, p.z);
                    }
                }
                return new HabitatSpawnView(server, habitat).exposed(habitat.source(source)) ? -16.0F : 10.0F;
            }
        }
        return super.getWalkTargetValue(position, level);
    }

    /**
     * Rolls the full phenotype from a seed. Every value comes from one SplittableRandom drawn in a
     * fixed order, plus seed-based helpers, so equal seeds give equal fields. Generic counts are
     * drawn first, the body-plan switch replaces them, later blocks override whole plan families,
     * and applyGenome runs last to derive attributes. Adding or removing any draw changes every
     * later value for existing seeds.
     */
    public void generateGenome(long seed) {
        // Clears the main hand on the server so no item survives regeneration.
        if (!level().isClientSide) setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        genomeSeed = seed;
        morphology = AlienMorphology.of(seed);
        SplittableRandom random = new SplittableRandom(seed);
        // The discarded draw still advances the generator; removing it would shift all later
        // values.
        random.nextInt(14);
        bodyPlan = AlienMorphology.plan(seed);
        tailCount = random.nextInt(6);
        wingCount = random.nextInt(5);
        finCount = random.nextInt(7);
        mouthType = random.nextInt(5);
        patternStyle = random.nextInt(8);
        // Generic ranges are 1..24 eyes, 2..19 limbs, 0..12 horns, 1..24 segments and 0..12
        // antennae. Most body plans override them below.
        eyeCount = 1 + random.nextInt(24);
        limbCount = 2 + random.nextInt(18);
        hornCount = random.nextInt(13);
        segmentCount = 1 + random.nextInt(24);
        antennaCount = random.nextInt(13);
        // Body plans 0 to 21 set matching counts. For example, plan 17 draws 6..9 segments with
        // two limbs per segment, so 8 segments give 16 limbs. Plans with no case keep the generic
        // draws.
        switch (bodyPlan) {
            case 0 -> { eyeCount = 2 + random.nextInt(5); limbCount = 4 + 2 * random.nextInt(3);
                segmentCount = 1; tailCount = random.nextInt(2); wingCount = 0; finCount = 0;
                hornCount = random.nextInt(5); antennaCount = random.nextInt(4); }
            case 1 -> { eyeCount = 2 + random.nextInt(5); limbCount = 4 + 2 * random.nextInt(3);
                segmentCount = 1; tailCount = 1 + random.nextInt(2); wingCount = 0;
                finCount = random.nextInt(3); hornCount = random.nextInt(5); }
            case 2 -> { eyeCount = 3 + random.nextInt(8); limbCount = 6 + 2 * random.nextInt(4);
                segmentCount = 1; tailCount = random.nextInt(3); wingCount = 0; finCount = 0; }
            case 3 -> { eyeCount = 2 + random.nextInt(5); limbCount = 0;
                segmentCount = 8 + random.nextInt(17); tailCount = 3 + random.nextInt(4); wingCount = 0; }
            case 4 -> { eyeCount = 2 + random.nextInt(5); limbCount = 4; segmentCount = 1;
                wingCount = 2 + 2 * random.nextInt(2); finCount = random.nextInt(3); tailCount = 1;
                hornCount = random.nextInt(4); antennaCount = random.nextInt(3); }
            case 5 -> { eyeCount = 4 + random.nextInt(7); limbCount = 6 + random.nextInt(7);
                segmentCount = 1; finCount = 2 + random.nextInt(4); wingCount = 0; }
            case 6 -> { eyeCount = 4 + random.nextInt(9); limbCount = 4 + 2 * random.nextInt(3);
                segmentCount = 1; tailCount = random.nextInt(4); hornCount = 1 + random.nextInt(8); }
            case 7 -> { eyeCount = 2; limbCount = 0; segmentCount = 1; tailCount = 1; wingCount = 0;
                finCount = 2 + 2 * random.nextInt(3); hornCount = 0; antennaCount = 0; }
            case 8 -> { eyeCount = 2 + random.nextInt(2); limbCount = 2; segmentCount = 1; tailCount = 1;
                wingCount = 2 + 2 * random.nextInt(2); finCount = 0; hornCount = 0; antennaCount = 0; }
            case 9 -> { eyeCount = 2 + random.nextInt(3); limbCount = 4 + 2 * random.nextInt(2);
                segmentCount = 1; tailCount = 1 + random.nextInt(3);
                wingCount = 2 + 2 * random.nextInt(3); finCount = 0; hornCount = 2 + random.nextInt(4); }
            case 10 -> { eyeCount = 2 + 2 * random.nextInt(3); limbCount = 6 + 2 * random.nextInt(3);
                segmentCount = 3; tailCount = random.nextInt(2);
                wingCount = random.nextBoolean() ? 2 + 2 * random.nextInt(2) : 0; finCount = 0;
                hornCount = random.nextInt(3); }
            case 11 -> { eyeCount = 2; limbCount = 6 + 2 * random.nextInt(3); segmentCount = 1;
                tailCount = 0; wingCount = 0; finCount = 0; hornCount = 0; }
            case 12 -> { eyeCount = 2 + random.nextInt(3); limbCount = 0; segmentCount = 1;
                tailCount = 1; wingCount = 0; finCount = 2; hornCount = 0; }
            case 13 -> { eyeCount = 2 + 2 * random.nextInt(2); limbCount = 0;
                segmentCount = 6 + random.nextInt(6); tailCount = 0; wingCount = 0; finCount = 0;
                hornCount = 0; }
            case 14, 18, 20 -> { eyeCount = 2; limbCount = 4; segmentCount = 1; tailCount = 1;
                wingCount = 0; finCount = 0; hornCount = 0; }
            case 15 -> { eyeCount = 4 + 2 * random.nextInt(3); limbCount = 8; segmentCount = 2;
                tailCount = 0; wingCount = 0; finCount = 0; hornCount = 0; }
            case 16 -> { eyeCount = 2; limbCount = 8; segmentCount = 2; tailCount = 1;
                wingCount = 0; finCount = 0; hornCount = 0; }
            case 17 -> { eyeCount = 2; segmentCount = 6 + random.nextInt(4); limbCount = segmentCount * 2;
                tailCount = 0; wingCount = 0; finCount = 0; hornCount = 0; }
            case 19 -> { eyeCount = 2; limbCount = 6; segmentCount = 3; tailCount = 0; wingCount = 0;
                finCount = 0; hornCount = 0; }
            case 21 -> { eyeCount = 2 + random.nextInt(3); limbCount = 4 + 2 * random.nextInt(2);
                segmentCount = 1; tailCount = 0; wingCount = 0; finCount = 0; hornCount = 0; }
            default -> { }
        }
        // Secondary and accent hues are offsets from the base hue, wrapped into 0..1: a hue of 0.8
        // plus an offset of 0.3 gives 0.1.
        hue = (float) random.nextDouble();
        secondaryHue = (hue + (float) (0.12D + random.nextDouble() * 0.42D)) % 1.0F;
        accentHue = (hue + (float) (0.45D + random.nextDouble() * 0.45D)) % 1.0F;
        // Saturation lands in 0.35..1.0 and value in 0.45..1.0.
        saturation = (float) (0.35D + random.nextDouble() * 0.65D);
        value = (float) (0.45D + random.nextDouble() * 0.55D);
        bodyScale = AlienVariation.size(seed);
        // Plans 10 and 19 draw from a separate generator seeded with the seed XOR a fixed
        // constant, so this roll leaves the main sequence untouched. In 92 of 100 rolls the scale
        // is replaced with a value in 0.08..0.35.
        if (bodyPlan == 10 || bodyPlan == 19) {
            SplittableRandom salt = new SplittableRandom(seed ^ 0x54494e59425547L);
            if (salt.nextInt(100) < 92) bodyScale = (float) salt.nextDouble(0.08D, 0.35D);
        }
        // Proportions: width and depth 0.45..2.85, height 0.45..3.25, eye spacing 0.45..2.35,
        // pattern scale 0.35..4.85, asymmetry 0..0.8.
        bodyWidth = (float) (0.45D + random.nextDouble() * 2.4D);
        bodyHeight = (float) (0.45D + random.nextDouble() * 2.8D);
        bodyDepth = (float) (0.45D + random.nextDouble() * 2.4D);
        eyeSpacing = (float) (0.45D + random.nextDouble() * 1.9D);
        patternScale = (float) (0.35D + random.nextDouble() * 4.5D);
        asymmetry = (float) (random.nextDouble() * 0.8D);
        // Each draw gives roughly the stated percentage chance and consumes one value, keeping
        // later draws aligned.
        aquatic = random.nextInt(100) < 24;
        flying = random.nextInt(100) < 14;
        burrowing = random.nextInt(100) < 31;
        photosynthetic = random.nextInt(100) < 37;
        regenerative = random.nextInt(100) < 22;
        venomous = random.nextInt(100) < 19;
        armoured = random.nextInt(100) < 28;
        aggressive = random.nextInt(100) < 35;
        friendly = random.nextInt(100) < 18;
        thermal = random.nextInt(100) < 17;
        bioluminescent = random.nextInt(100) < 31;
        nocturnal = random.nextInt(100) < 43;
        // Habitat flags follow the body plan: only plans 5, 7 and 12 are aquatic, and plans 4, 8
        // and 9, plus plan 10 with wings, fly.
        aquatic = bodyPlan == 5 || bodyPlan == 7 || bodyPlan == 12;
        flying = bodyPlan == 4 || bodyPlan == 8 || bodyPlan == 9
                || bodyPlan == 10 && wingCount > 0;
        // A flyer always gets at least a pair of wings.
        if (flying && wingCount == 0) wingCount = 2;
        // Water and air creatures never tunnel.
        if (aquatic || flying) burrowing = false;
        // Friendly overrides aggressive, so no creature leaves here with both flags set.
        if (friendly) aggressive = false;
        // Rounds wings up to an even number: 3 becomes 4, 1 becomes 2, and 0 stays 0.
        wingCount = (wingCount + 1) / 2 * 2;
        // The antenna count comes from the seed's anatomy features, except for the three plans
        // that allow none.
        antennaCount = bodyPlan == 7 || bodyPlan == 8 || bodyPlan == 12
                ? 0 : AlienAnatomy.features(seed).antennae();
        // Plan 6 may keep up to 15 horns and every other plan at most 5, so a generic draw of 9
        // becomes 5.
        hornCount = Math.min(bodyPlan == 6 ? 15 : 5, hornCount);
        String[] prefix = {"Axo", "Vey", "Qor", "Nym", "Thal", "Oru", "Keth",
                "Iri", "Zel", "Moa", "Uln", "Syr"};
        // Base-36 seed digits form the species code. Codes shorter than four digits get leading
        // zeros: seed 5 gives code 5, padded to 00005, of which the first four characters, 0000,
        // are used.
        String code = Long.toUnsignedString(seed, 36);
        if (code.length() < 4) code = "0000" + code;
        // Two syllables from the prefix table, the second lower-cased, followed by the
        // four-character code.
        species = prefix[random.nextInt(prefix.length)] + prefix[random.nextInt(prefix.length)].toLowerCase()
                + code.substring(0, 4);
        // Plans 70 and above use fixed anatomy looked up from the plan number. Scale is clamped to
        // 0.5..1.5 (a rolled 3.2 becomes 1.5), proportions are set to one, and the name is the
        // plan name plus a code taken from the mixed seed.
        if (bodyPlan >= 70) {
            aquatic = AlienMorphology.wildsAquatic(bodyPlan);
            flying = AlienMorphology.wildsFlying(bodyPlan);
            burrowing = bodyPlan == 76;
            wingCount = flying ? bodyPlan == 77 ? 2 : 4 : 0;
            finCount = aquatic ? 2 : 0; limbCount = bodyPlan == 75
                    || bodyPlan == 76 ? 6
                    : bodyPlan == 83 ? 10
                    : bodyPlan == 80 ? 10
                    : bodyPlan == 81 || bodyPlan == 82 ? 0
                    : bodyPlan == 77 ? 2 : 4;
            hornCount = 0; eyeCount = bodyPlan == 80 ? 5 : 2;
            bodyScale = Math.clamp(bodyScale, 0.5F, 1.5F);
            bodyDepth = 1.0F; bodyHeight = 1.0F; bodyWidth = 1.0F;
            species = AlienMorphology.PLAN_NAMES[bodyPlan] + " "
                    + (Long.toUnsignedString(ProceduralUniverse.mix(seed), 36) + "0000").substring(0, 4);
        }
        // Plans 62 to 69 get fixed anatomy per plan, scale clamped to 0.45..1.5, unit proportions,
        // and the plan name plus the seed code.
        if (bodyPlan >= 62 && bodyPlan < 70) {
            aquatic = bodyPlan == 66
                    || bodyPlan == 67
                    || bodyPlan == 69;
            flying = bodyPlan == 63;
            burrowing = bodyPlan == 68;
            wingCount = flying ? 4 : 0;
            finCount = bodyPlan == 66
                    || bodyPlan == 67 ? 2 : 0;
            limbCount = bodyPlan == 62 ? 8
                    : bodyPlan == 63 ? 6
                    : bodyPlan == 64
                    || bodyPlan == 65 ? 4
                    : bodyPlan == 68 ? 2
                    : 0;
            hornCount = 0; eyeCount = bodyPlan == 62 ? 6 : 2;
            bodyScale = Math.clamp(bodyScale, 0.45F, 1.5F); bodyDepth = 1F; bodyHeight = 1F;
            bodyWidth = 1F; species = AlienMorphology.PLAN_NAMES[bodyPlan] + " " + code.substring(0, 4);
        }
        // Plans 54 to 61 follow the same pattern with scale clamped to 0.4..1.5; only plan 58
        // flies.
        if (bodyPlan >= 54 && bodyPlan < 62) {
            aquatic = bodyPlan <= 57
                    || bodyPlan == 60;
            flying = bodyPlan == 58;
            burrowing = false;
            wingCount = flying ? 4 : 0;
            finCount = bodyPlan == 54
                    || bodyPlan == 57
                    || bodyPlan == 60 ? 2 : 0;
            limbCount = bodyPlan == 55 ? 5
                    : bodyPlan == 56 ? 10
                    : bodyPlan == 58 ? 6
                    : bodyPlan >= 59 ? 4 : 0;
            hornCount = 0; eyeCount = bodyPlan == 55 ? 5 : 2;
            bodyScale = Math.clamp(bodyScale, 0.4F, 1.5F); bodyDepth = 1F; bodyHeight = 1F;
            bodyWidth = 1F; species = AlienMorphology.PLAN_NAMES[bodyPlan] + " " + code.substring(0, 4);
        }
        // Plans 46 to 53 follow the same pattern with scale 0.55..1.6; plans 46 to 49 are aquatic
        // and none fly.
        if (bodyPlan >= 46 && bodyPlan < 54) {
            aquatic = bodyPlan <= 49;
            flying = false;
            burrowing = bodyPlan == 53;
            wingCount = 0;
            finCount = bodyPlan == 46
                    || bodyPlan == 49 ? 4 : 0;
            limbCount = bodyPlan == 47 ? 8
                    : aquatic ? 0
                    : bodyPlan == 52 ? 2 : 4;
            hornCount = 0; eyeCount = 2;
            bodyScale = Math.clamp(bodyScale, 0.55F, 1.6F); bodyDepth = 1F; bodyHeight = 1F;
            bodyWidth = 1F; species = AlienMorphology.PLAN_NAMES[bodyPlan] + " " + code.substring(0, 4);
        }
        // Plans 38 to 45 follow the same pattern with scale 0.45..1.5; plans 40 and 41 fly, and 42
        // and 43 swim.
        if (bodyPlan >= 38 && bodyPlan < 46) {
            aquatic = bodyPlan == 42
                    || bodyPlan == 43;
            flying = bodyPlan == 40
                    || bodyPlan == 41;
            burrowing = false;
            wingCount = flying ? 4 : 0;
            finCount = aquatic ? 2 : 0;
            limbCount = bodyPlan == 38 ? 6
                    : bodyPlan == 39 ? 16
                    : aquatic ? 0 : 4;
            hornCount = 0; eyeCount = 2; bodyScale = Math.clamp(bodyScale, 0.45F, 1.5F);
            bodyDepth = 1F; bodyHeight = 1F; bodyWidth = 1F;
            species = AlienMorphology.PLAN_NAMES[bodyPlan] + " " + code.substring(0, 4);
        }
        // Derives morphology, traits and attributes from the fields just set, then names the
        // creature after its species while hiding the name tag.
        applyGenome();
        setCustomName(Component.literal(species));
        setCustomNameVisible(false);
    }

    /**
     * The hitbox comes from the body bounds helper; refreshDimensions in applyGenome re-reads it
     * after genome changes.
     */
    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return AlienBodyBounds.of(this);
    }

    /**
     * Experience grows with scale: 2 plus twice the scale rounded up, clamped to 2..40. Scale 1.0
     * gives 4, and scale 30 would give 62 but is capped at 40.
     */
    @Override
    protected int getBaseExperienceReward() {
        return Math.clamp(2 + (int) Math.ceil(getScale() * 2.0F), 2, 40);
    }

    public boolean aggressive() {
        return aggressive;
    }

    /**
     * Adapts the creature to the inner habitat: heat immunity, no photosynthesis, nocturnal, and
     * aggression for seeds whose value modulo 4 is not zero. So seed 8 keeps its temperament while
     * seed 9 turns predatory. Traits and voices are rebuilt but attributes are not. applyGenome
     * later recomputes photosynthetic, nocturnal and thermal from traits and the ecology
     * InnerNether flag.
     */
    public void innerAdaptation() {
        thermal = true;
        photosynthetic = false;
        nocturnal = true;
        if (Math.floorMod(genomeSeed, 4) != 0) {
            aggressive = true;
            friendly = false;
        }
        behaviour.configure();
        CompoundTag voice = labGenome.copy();
        voice.putLong("GenomeSeed", genomeSeed);
        inheritedVoices = VoiceGenome.layers(voice);
    }

    /**
     * Turns the fields and lab overrides into runtime state. Behaviour must be configured before
     * the personality fallback, which reads its traits. Ability flags are recomputed from traits,
     * then attributes are set from the fields, and lab Stats entries overwrite them last. Health
     * is reset to the new maximum, so callers that must keep current health save and restore it
     * around this call.
     */
    private void applyGenome() {
        morphology = labGenome.contains("Morphology")
                ? Genomes.record(labGenome.getCompound("Morphology"), AlienMorphology.class)
                : AlienMorphology.of(genomeSeed);
        behaviour.configure();
        CompoundTag voice = labGenome.copy();
        voice.putLong("GenomeSeed", genomeSeed);
        inheritedVoices = VoiceGenome.layers(voice);
        personality = labGenome.contains("Temperament")
                ? Genomes.record(labGenome.getCompound("Temperament"), AlienPersonality.class)
                : AlienPersonality.of(genomeSeed, behaviour.traits());
        photosynthetic = behaviour.has(AlienTraits.Trait.PHOTOSYNTHESIS);
        regenerative = behaviour.has(AlienTraits.Trait.REGENERATION);
        nocturnal = behaviour.has(AlienTraits.Trait.NOCTURNAL_SPAWN);
        venomous = behaviour.has(AlienTraits.Trait.VENOM);
        armoured = behaviour.has(AlienTraits.Trait.ARMOUR_PLATING);
        // Heat immunity comes from a lab flag, the InnerNether ecology flag or the trait, not from
        // the loaded Thermal field.
        thermal = labGenome.getBoolean("Thermal")
                || getPersistentData().getCompound("Ecology").getBoolean("InnerNether")
                || behaviour.has(AlienTraits.Trait.THERMAL_IMMUNITY);
        bioluminescent = behaviour.has(AlienTraits.Trait.BIOLUMINESCENCE);
        burrowing = !flying && !aquatic && behaviour.has(AlienTraits.Trait.TUNNELLING);
        AttributeInstance size = getAttribute(Attributes.SCALE);
        // Babies use half the adult scale: a 2.0 adult is 1.0 as a baby.
        if (size != null) size.setBaseValue(bodyScale * (isBaby() ? 0.5D : 1.0D));
        AttributeInstance health = getAttribute(Attributes.MAX_HEALTH);
        // Health derives from seed, scale and armour, multiplied by 1.2 for brooded creatures.
        if (health != null) health.setBaseValue(AlienVariation.health(genomeSeed, bodyScale, armoured)
                * (getPersistentData().getBoolean("AlienBrooded") ? 1.2D : 1D));
        setHealth(getMaxHealth());
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        // Speed is 0.14 plus 0.018 per limb, plus 0.08 for flyers, clamped to 0.08..0.75. Four
        // limbs on the ground give 0.212.
        if (speed != null) speed.setBaseValue(Math.clamp(0.14D + limbCount * 0.018D + (flying ? 0.08D : 0.0D), 0.08D, 0.75D));
        AttributeInstance damage = getAttribute(Attributes.ATTACK_DAMAGE);
        // Attack is 2 plus 1.8 per horn, plus 2 if venomous; armour is 2 plus 0.7 per horn when
        // armoured. Three horns give 9.4 attack with venom and 4.1 armour with plating.
        if (damage != null) damage.setBaseValue(2.0D + hornCount * 1.8D + (venomous ? 2D : 0D));
        AttributeInstance armour = getAttribute(Attributes.ARMOR);
        if (armour != null) armour.setBaseValue(armoured ? 2.0D + hornCount * 0.7D : 0.0D);
        // Lab stats keyed by attribute id override the derived values; ids not in the registry and
        // attributes this entity lacks are skipped.
        if (!labGenome.isEmpty()) for (String attr : labGenome.getCompound("Stats").getAllKeys()) {
            var holder = BuiltInRegistries.ATTRIBUTE.getHolder(ResourceLocation.parse(attr));
            if (holder.isPresent()) {
                var instance = getAttribute(holder.get());
                if (instance != null) instance.setBaseValue(labGenome.getCompound("Stats").getDouble(attr));
            }
        }
        // Recomputes the hitbox after the scale change; flyers ignore gravity.
        refreshDimensions();
        setNoGravity(flying);
    }

    /**
     * Writes every genome field, plus the lab genome and ecology data, which extractDna and
     * readAdditionalSaveData consume. The resourceItem call may resolve and cache the drop on the
     * server.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("LabGenome", labGenome.copy());
        if (behaviour.has(AlienTraits.Trait.SPECIES_RESOURCE))
            tag.putString("ResourceItem", BuiltInRegistries.ITEM.getKey(resourceItem()).toString());
        tag.putInt("GrowthTicks", growthTicks);
        tag.put("Ecology", getPersistentData().getCompound("Ecology").copy());
        tag.putLong("GenomeSeed", genomeSeed);
        tag.putInt("Eyes", eyeCount);
        tag.putInt("Limbs", limbCount);
        tag.putInt("Horns", hornCount);
        tag.putInt("Segments", segmentCount);
        tag.putInt("Antennas", antennaCount);
        tag.putInt("BodyPlan", bodyPlan);
        tag.putInt("Tail", tailCount);
        tag.putInt("Wings", wingCount);
        tag.putInt("Fins", finCount);
        tag.putInt("Mouth", mouthType);
        tag.putInt("Pattern", patternStyle);
        tag.putFloat("Hue", hue);
        tag.putFloat("SecondaryHue", secondaryHue);
        tag.putFloat("AccentHue", accentHue);
        tag.putFloat("Saturation", saturation);
        tag.putFloat("Value", value);
        tag.putFloat("BodyScale", bodyScale);
        tag.putFloat("BodyWidth", bodyWidth);
        tag.putFloat("BodyHeight", bodyHeight);
        tag.putFloat("BodyDepth", bodyDepth);
        tag.putFloat("EyeSpacing", eyeSpacing);
        tag.putFloat("PatternScale", patternScale);
        tag.putFloat("Asymmetry", asymmetry);
        tag.putBoolean("Aquatic", aquatic);
        tag.putBoolean("Flying", flying);
        tag.putBoolean("Burrowing", burrowing);
        tag.putBoolean("Photosynthetic", photosynthetic);
        tag.putBoolean("Regenerative", regenerative);
        tag.putBoolean("Venomous", venomous);
        tag.putBoolean("Armoured", armoured);
        tag.putBoolean("Aggressive", aggressive);
        tag.putBoolean("Friendly", friendly);
        tag.putBoolean("Thermal", thermal);
        tag.putBoolean("Bioluminescent", bioluminescent);
        tag.putBoolean("Nocturnal", nocturnal);
        tag.putString("Species", species);
    }

    /**
     * Restores fields with range guards. Missing or negative counts become their minimum (a
     * missing Eyes key gives 1 eye), limbs are held to 0..32 and the plan to 0..85, and missing
     * floats fall back to the field defaults. applyGenome then refills health, so the loaded
     * health is put back, capped at the new maximum.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        labGenome = tag.getCompound("LabGenome").copy();
        resourceItem = tag.getString("ResourceItem");
        growthTicks = Math.max(0, tag.getInt("GrowthTicks"));
        // Ecology data lives in the persistent data, where applyGenome reads the InnerNether flag.
        getPersistentData().put("Ecology", tag.getCompound("Ecology").copy());
        genomeSeed = tag.getLong("GenomeSeed");
        eyeCount = Math.max(1, tag.getInt("Eyes"));
        limbCount = Math.clamp(tag.getInt("Limbs"), 0, 32);
        hornCount = Math.max(0, tag.getInt("Horns"));
        segmentCount = Math.max(1, tag.getInt("Segments"));
        antennaCount = Math.max(0, tag.getInt("Antennas"));
        bodyPlan = Math.clamp(tag.getInt("BodyPlan"), 0, 85);
        tailCount = Math.max(0, tag.getInt("Tail"));
        wingCount = Math.max(0, tag.getInt("Wings"));
        finCount = Math.max(0, tag.getInt("Fins"));
        mouthType = Math.max(0, tag.getInt("Mouth"));
        patternStyle = Math.max(0, tag.getInt("Pattern"));
        hue = tag.contains("Hue") ? tag.getFloat("Hue") : 0.5F;
        secondaryHue = tag.contains("SecondaryHue") ? tag.getFloat("SecondaryHue") : 0.7F;
        accentHue = tag.contains("AccentHue") ? tag.getFloat("AccentHue") : 0.1F;
        saturation = tag.contains("Saturation") ? tag.getFloat("Saturation") : 0.8F;
        value = tag.contains("Value") ? tag.getFloat("Value") : 0.9F;
        bodyScale = tag.contains("BodyScale") ? tag.getFloat("BodyScale") : 1.0F;
        bodyWidth = tag.contains("BodyWidth") ? tag.getFloat("BodyWidth") : 1.0F;
        bodyHeight = tag.contains("BodyHeight") ? tag.getFloat("BodyHeight") : 1.0F;
        bodyDepth = tag.contains("BodyDepth") ? tag.getFloat("BodyDepth") : 1.0F;
        eyeSpacing = tag.contains("EyeSpacing") ? tag.getFloat("EyeSpacing") : 1.0F;
        patternScale = tag.contains("PatternScale") ? tag.getFloat("PatternScale") : 1.0F;
        asymmetry = tag.contains("Asymmetry") ? tag.getFloat("Asymmetry") : 0.0F;
        aquatic = tag.getBoolean("Aquatic");
        flying = tag.getBoolean("Flying");
        burrowing = tag.getBoolean("Burrowing");
        photosynthetic = tag.getBoolean("Photosynthetic");
        regenerative = tag.getBoolean("Regenerative");
        venomous = tag.getBoolean("Venomous");
        armoured = tag.getBoolean("Armoured");
        aggressive = tag.getBoolean("Aggressive");
        friendly = tag.getBoolean("Friendly");
        thermal = tag.getBoolean("Thermal");
        bioluminescent = tag.getBoolean("Bioluminescent");
        nocturnal = tag.getBoolean("Nocturnal");
        species = tag.contains("Species") ? tag.getString("Species") : "Uncatalogued lifeform";
        float health = getHealth();
        applyGenome();
        setHealth(Math.min(health, getMaxHealth()));
    }

    /**
     * Sends the genome to the client on spawn. readSpawnData must read the same fields in exactly
     * this order and type. The species string is limited to 64 characters on both sides.
     */
    @Override
    public void writeSpawnData(RegistryFriendlyByteBuf buffer) {
        buffer.writeNbt(labGenome);
        buffer.writeVarInt(growthTicks);
        buffer.writeLong(genomeSeed);
        buffer.writeVarInt(eyeCount);
        buffer.writeVarInt(limbCount);
        buffer.writeVarInt(hornCount);
        buffer.writeVarInt(segmentCount);
        buffer.writeVarInt(antennaCount);
        buffer.writeVarInt(bodyPlan);
        buffer.writeVarInt(tailCount);
        buffer.writeVarInt(wingCount);
        buffer.writeVarInt(finCount);
        buffer.writeVarInt(mouthType);
        buffer.writeVarInt(patternStyle);
        buffer.writeFloat(hue);
        buffer.writeFloat(secondaryHue);
        buffer.writeFloat(accentHue);
        buffer.writeFloat(saturation);
        buffer.writeFloat(value);
        buffer.writeFloat(bodyScale);
        buffer.writeFloat(bodyWidth);
        buffer.writeFloat(bodyHeight);
        buffer.writeFloat(bodyDepth);
        buffer.writeFloat(eyeSpacing);
        buffer.writeFloat(patternScale);
        buffer.writeFloat(asymmetry);
        buffer.writeBoolean(aquatic);
        buffer.writeBoolean(flying);
        buffer.writeBoolean(burrowing);
        buffer.writeBoolean(photosynthetic);
        buffer.writeBoolean(regenerative);
        buffer.writeBoolean(venomous);
        buffer.writeBoolean(armoured);
        buffer.writeBoolean(aggressive);
        buffer.writeBoolean(friendly);
        buffer.writeBoolean(thermal);
        buffer.writeBoolean(bioluminescent);
        buffer.writeBoolean(nocturnal);
        buffer.writeUtf(species, 64);
    }

    /**
     * Mirrors writeSpawnData field for field, then applies the genome so the client builds the
     * same morphology, dimensions and name.
     */
    @Override
    public void readSpawnData(RegistryFriendlyByteBuf buffer) {
        labGenome = buffer.readNbt();
        growthTicks = buffer.readVarInt();
        genomeSeed = buffer.readLong();
        eyeCount = buffer.readVarInt();
        limbCount = buffer.readVarInt();
        hornCount = buffer.readVarInt();
        segmentCount = buffer.readVarInt();
        antennaCount = buffer.readVarInt();
        bodyPlan = buffer.readVarInt();
        tailCount = buffer.readVarInt();
        wingCount = buffer.readVarInt();
        finCount = buffer.readVarInt();
        mouthType = buffer.readVarInt();
        patternStyle = buffer.readVarInt();
        hue = buffer.readFloat();
        secondaryHue = buffer.readFloat();
        accentHue = buffer.readFloat();
        saturation = buffer.readFloat();
        value = buffer.readFloat();
        bodyScale = buffer.readFloat();
        bodyWidth = buffer.readFloat();
        bodyHeight = buffer.readFloat();
        bodyDepth = buffer.readFloat();
        eyeSpacing = buffer.readFloat();
        patternScale = buffer.readFloat();
        asymmetry = buffer.readFloat();
        aquatic = buffer.readBoolean();
        flying = buffer.readBoolean();
        burrowing = buffer.readBoolean();
        photosynthetic = buffer.readBoolean();
        regenerative = buffer.readBoolean();
        venomous = buffer.readBoolean();
        armoured = buffer.readBoolean();
        aggressive = buffer.readBoolean();
        friendly = buffer.readBoolean();
        thermal = buffer.readBoolean();
        bioluminescent = buffer.readBoolean();
        nocturnal = buffer.readBoolean();
        species = buffer.readUtf(64);
        applyGenome();
        setCustomName(Component.literal(species));
        setCustomNameVisible(false);
    }

    /**
     * Cached day check, refreshed on the server at most once every 20 ticks. Inside a habitat, the
     * habitat's own day cycle and sky exposure are used; elsewhere the level's are. The client
     * never refreshes and returns the cached value, which is false unless set.
     */
    public boolean nativeDay() {
        if (tickCount - lastDayTick >= 20 && level() instanceof ServerLevel server) {
            lastDayTick = tickCount;
            HugeWorldRuntime.Habitat habitat = HugeEcology.near(server, position());
            if (habitat == null) {
                day = server.isDay();
                exposed = server.canSeeSky(blockPosition());
            } else {
                HabitatSpawnView view = new HabitatSpawnView(server, habitat);
                day = view.day();
                exposed = view.exposed(habitat.source(position()));
            }
        }
        return day;
    }

    /**
     * Refreshes the shared cache if due, then returns the exposure it holds.
     */
    public boolean sunExposed() {
        nativeDay();
        return exposed;
    }

    /**
     * Plays a creature sound from the server to players within 48 blocks, or to players reaching
     * the spot through a wireless camera. A global 4-tick cooldown applies, movement sounds have a
     * 60-tick cooldown, and nothing plays while speech is in progress. Vocal, interact, hurt and
     * attack actions play one sound per inherited voice layer, so with no layers they send
     * nothing. Other actions send one procedural sound packet keyed by genomeSeed.
     */
    public void voice(AlienVoice.Action action) {
        if (!(level() instanceof ServerLevel server) || tickCount - lastVoice < 4 || speech.speaking()) return;
        if (AlienAmbience.movement(action)) {
            if (tickCount - lastMovementVoice < 60) return;
            lastMovementVoice = tickCount;
        }
        lastVoice = tickCount;
        if (action == AlienVoice.Action.VOCAL || action == AlienVoice.Action.INTERACT
                || action == AlienVoice.Action.HURT || action == AlienVoice.Action.ATTACK) {
            // One random variation is shared by every layer of this call.
            int variation = random.nextInt(32);
            for (VoiceGenome.Layer layer : inheritedVoices) {
                if (layer.alien()) {
                    // A higher layer pitch means a smaller effective size: scale 2 with pitch 2
                    // gives size 0.5.
                    float size = Math.clamp(bodyScale / (layer.pitch() * layer.pitch()), 0.05F, 32F);
                    AlienSoundPacket inherited = new AlienSoundPacket(layer.seed(), action.ordinal(),
                            variation, size, position(), layer.weight());
                    for (ServerPlayer player : server.players()) {
                        // 2304 is 48 squared, matching the camera hearing radius.
                        if (player.distanceToSqr(this) < 2304 || WirelessCameraEvents.hears(player, position(), 48)) {
                            PacketDistributor.sendToPlayer(player, inherited);
                        }
                    }
                    continue;
                }
                // Vanilla layers name a sound per action, and the death sound replaces the hurt
                // sound once the creature is dying. Ids unknown to the sound registry are skipped.
                String id = action == AlienVoice.Action.HURT
                        ? (isDeadOrDying() ? layer.death() : layer.hurt())
                        : action == AlienVoice.Action.ATTACK ? layer.attack() : layer.ambient();
                ResourceLocation key = ResourceLocation.tryParse(id);
                if (key == null || !BuiltInRegistries.SOUND_EVENT.containsKey(key)) continue;
                Holder.Reference<SoundEvent> sound = BuiltInRegistries.SOUND_EVENT.getHolder(key).orElseThrow();
                // Pitch falls with the square root of scale and varies by up to 3.1 percent either
                // way. Layer pitch 1, scale 4 and variation 31 give 0.5 times 1.031, about 0.516,
                // within the 0.5..2 clamp.
                float pitch = Math.clamp(layer.pitch() / (float) Math.sqrt(bodyScale)
                        * (1.0F + (variation - 15.5F) * 0.002F), 0.5F, 2.0F);
                ClientboundSoundPacket packet = new ClientboundSoundPacket(sound,
                        SoundSource.NEUTRAL, getX(), getY(), getZ(), 0.55F * layer.weight(),
                        pitch, genomeSeed ^ tickCount);
                for (ServerPlayer player : server.players()) {
                    if (player.distanceToSqr(this) < 2304 || WirelessCameraEvents.hears(player, position(), 48))
                        player.connection.send(packet);
                }
            }
            return;
        }
        AlienSoundPacket packet = new AlienSoundPacket(genomeSeed, action.ordinal(), random.nextInt(32),
                bodyScale, position());
        for (ServerPlayer player : server.players()) {
            if (player.distanceToSqr(this) < 2304 || WirelessCameraEvents.hears(player, position(), 48))
                PacketDistributor.sendToPlayer(player, packet);
        }
    }

    /**
     * Only walking creatures make step sounds.
     */
    @Override
    protected void playStepSound(BlockPos position, BlockState state) {
        if (!aquatic && !flying) voice(AlienVoice.Action.STEP);
    }

    @Override
    public void jumpFromGround() {
        // A watch-locked creature cannot jump.
        if (watchLocked()) return;
        super.jumpFromGround();
        voice(AlienVoice.Action.JUMP);
    }

    @Override
    protected void playHurtSound(DamageSource source) {
        // Speech takes priority; the generic hurt voice plays only if no line was spoken.
        if (!speech.say(AlienSpeech.Occasion.HURT)) voice(AlienVoice.Action.HURT);
    }

    /**
     * No vanilla death sound; die() plays the voice instead.
     */
    @Override
    protected SoundEvent getDeathSound() {
        return null;
    }

    /**
     * A DNA extractor in hand is handled first. Otherwise bonding and stock are sampled before and
     * after behaviour.interact to pick the speech occasion: a new bond gives BONDED, a stock
     * change gives TRADE, and anything else gives INTERACT. If the behaviour does not consume the
     * action, vanilla handling runs.
     */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (player.getItemInHand(hand).getItem() instanceof DnaExtractor extractor)
            return extractor.interactLivingEntity(player.getItemInHand(hand), player, this, hand);
        boolean bonded = behaviour.bonded();
        int stock = getPersistentData().getInt("AlienStock");
        InteractionResult result = behaviour.interact(player, hand);
        AlienSpeech.Occasion occasion = !bonded && behaviour.bonded() ? AlienSpeech.Occasion.BONDED
                : getPersistentData().getInt("AlienStock") != stock ? AlienSpeech.Occasion.TRADE
                : AlienSpeech.Occasion.INTERACT;
        if (!speech.interact(player, occasion)) voice(AlienVoice.Action.INTERACT);
        return result.consumesAction() ? result : super.mobInteract(player, hand);
    }

    /**
     * Render distance grows with scale and never drops below 128 blocks. Scale 0.5 gives 192,
     * compared squared against the squared distance.
     */
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        double range = Math.max(128.0F, bodyScale * 384.0F);
        return distance < range * range;
    }

    /**
     * Server AI for each tick. Companions that are not carrying a rider take a short path that
     * sets only the activity. Otherwise the order is: gravity, speech, then the watch-lock, riding
     * and shade-seeking exits, then activity selection, sounds, movement, healing, dropping
     * targets by day, burrowing, and finally the behaviour and hearing ticks.
     */
    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (behaviour.companion() && !isVehicle()) {
            behaviour.companionTick();
            int companionAct = behaviour.staying() ? 8 : 0;
            // Only an idle, unhurt, standing companion may show a personality manner. Horizontal
            // speed below about 0.063 blocks per tick counts as standing.
            if (!flying && !aquatic && getTarget() == null && hurtTime == 0
                    && getNavigation().isDone() && getDeltaMovement().horizontalDistanceSqr() < 0.004D) {
                int manner = personality.idle(level().getGameTime(),
                        getUUID().getLeastSignificantBits(), true, true);
                if (manner != 0) companionAct = manner;
            }
            entityData.set(ACTIVITY, companionAct);
            // Returning here skips speech, sounds, healing, burrowing, behaviour.tick and
            // hearing.tick for companions.
            return;
        }
        // Swimmers float freely only while their position is wet.
        setNoGravity(flying || aquatic && wetAt(position()));
        speech.tick();
        if (watchLocked()) {
            getNavigation().stop();
            setTarget(null);
            entityData.set(ACTIVITY, 0);
            return;
        }
        if (isVehicle()) {
            getNavigation().stop();
            setTarget(null);
            entityData.set(ACTIVITY, 0);
            behaviour.tick();
            return;
        }
        // While seeking shade, the behaviour helper alone drives the creature.
        if (behaviour.seekingShade()) { behaviour.tick(); return; }
        // The 240-tick display cycle is offset by the seed's low 10 bits so individuals do not
        // move in step. Game time 500 with offset 1000 gives phase 60, inside the first 70 ticks,
        // where displays run.
        int phase = Math.floorMod(level().getGameTime() + (genomeSeed & 1023L), 240);
        // Players within 8 blocks are checked every 25 ticks rather than every tick; spectators,
        // and any player near a blind creature, do not count as visitors.
        if (tickCount >= visitorCheck) {
            visitorCheck = tickCount + 25;
            var visitor = level().getNearestPlayer(this, 8.0D);
            visitorNearby = visitor != null && !visitor.isSpectator() && !hearing.blind();
        }
        // Privacy requires no target and no recent hurt; a nearby visitor breaks it only for shy
        // species.
        boolean privacy = getTarget() == null && hurtTime == 0
                && (!visitorNearby || !behaviour.has(AlienTraits.Trait.SHY));
        // A creature with a target shows no display; otherwise displays run during the first 70
        // ticks of the phase.
        int activity = getTarget() != null ? 0 : phase < 70 ? morphology.habit() + 1 : 0;
        int manner = personality.idle(level().getGameTime(), getUUID().getLeastSignificantBits(),
                visitorNearby, privacy);
        if (manner != 0) activity = manner;
        // Regenerative sleepers rest for 160 of every 1200 ticks while private. Flyers cannot
        // sleep and hover slowly as activity 7 instead.
        if (behaviour.has(AlienTraits.Trait.REGEN_SLEEP) && privacy
                && Math.floorMod(level().getGameTime() + genomeSeed, 1200) < 160) activity = 10;
        if (activity == 10 && flying) activity = 7;
        entityData.set(ACTIVITY, activity);
        boolean wet = wetAt(position());
        // The first ambient call comes 600..1799 ticks after scheduling, and later ones every
        // 1200..2400 ticks.
        if (nextAmbient == 0) nextAmbient = tickCount + random.nextInt(1200) + 600;
        if (tickCount >= nextAmbient) {
            voice(AlienVoice.Action.VOCAL);
            nextAmbient = tickCount + 1200 + random.nextInt(1201);
        }
        // Movement sounds fire at fixed tick intervals, and the 60-tick movement cooldown in
        // voice() thins them further.
        if (aquatic && wet && getDeltaMovement().lengthSqr() > 0.003D && tickCount % 27 == 0)
            voice(AlienVoice.Action.SWIM);
        if (flying && wingCount > 0 && tickCount % 32 == 0) voice(AlienVoice.Action.WING);
        if (activity == 2 && tailCount > 0 && tickCount % 24 == 0) voice(AlienVoice.Action.TAIL);
        // Flyers, and swimmers in water, steer their velocity straight toward a roam point and
        // bypass navigation.
        if (flying || (aquatic && wet)) {
            getNavigation().stop();
            setNoGravity(true);
            // A current target becomes the roam point, so flyers and swimmers chase by flight.
            if (getTarget() != null) roamTarget = getTarget().position();
            else if (roamTarget == null || position().distanceToSqr(roamTarget) < 4D || tickCount % 70 == 0) {
                roamTarget = null;
                for (int i = 0; i < 8; i++) {
                    Vec3 candidate = position().add(random.nextDouble() * 24D - 12D,
                            random.nextDouble() * 12D - 6D, random.nextDouble() * 24D - 12D);
                    if (flying ? airAt(candidate) : wetAt(candidate)) {
                        roamTarget = candidate;
                        break;
                    }
                }
            }
            if (roamTarget != null) {
                // Cruise speed depends on activity, and Dolphin's Grace speeds swimmers up by 35
                // percent.
                double roamSpeed = activity == 6 ? 0.48D : activity == 1 ? 0.30D
                        : aquatic ? 0.16D : 0.21D;
                if (aquatic && hasEffect(MobEffects.DOLPHINS_GRACE)) roamSpeed *= 1.35D;
                Vec3 desired = roamTarget.subtract(position()).normalize().scale(roamSpeed);
                // Activities 3, 4, 5 and 7 bend the course into weaving, circling, bobbing and
                // slow drifting.
                if (activity == 3) desired = desired.add(Math.sin(phase * 0.12D) * 0.12D,
                        Math.cos(phase * 0.12D) * 0.05D, Math.cos(phase * 0.12D) * 0.12D);
                if (activity == 4) desired = new Vec3(Math.sin(phase * 0.14D) * 0.20D,
                        desired.y, Math.cos(phase * 0.14D) * 0.20D);
                if (activity == 5) desired = desired.add(0, Math.sin(phase * 0.18D) * 0.13D, 0);
                if (activity == 7) desired = desired.scale(0.15D);
                // Velocity moves 8 percent of the way toward the desired velocity each tick,
                // smoothing turns.
                Vec3 next = getDeltaMovement().lerp(desired, 0.08D);
                // A swimmer looks six ticks ahead; if that point is dry, it turns back at 40
                // percent speed and drops its roam point.
                if (aquatic && !wetAt(position().add(next.scale(6.0D)))) {
                    next = next.scale(-0.4D);
                    roamTarget = null;
                }
                // Any collision drops the roam point so a new one is picked.
                if (horizontalCollision || verticalCollision) roamTarget = null;
                setDeltaMovement(next);
                if (next.horizontalDistanceSqr() > 0.0001D) {
                    // Faces the direction of travel: yaw is atan2(-x, z) in degrees, eased 12
                    // percent per tick.
                    float targetYaw = (float) Math.toDegrees(Math.atan2(-next.x, next.z));
                    setYRot(Mth.rotLerp(0.12F, getYRot(), targetYaw));
                    setYHeadRot(getYRot());
                    yBodyRot = getYRot();
                }
            }
        } else {
            setNoGravity(false);
            // Stranded swimmers flop with a small random hop every 30 ticks while on the ground.
            if (aquatic) {
                getNavigation().stop();
                if (onGround() && tickCount % 30 == 0)
                    setDeltaMovement(random.nextDouble() * 0.12D - 0.06D, 0.15D, random.nextDouble() * 0.12D - 0.06D);
            } else if (activity == 3) {
                // Activity 3 sidesteps in a slow circle on the ground.
                getNavigation().stop();
                if (onGround()) setDeltaMovement(Math.sin(phase * 0.22D) * 0.07D,
                        getDeltaMovement().y, Math.cos(phase * 0.22D) * 0.07D);
            } else if (activity == 4) {
                getNavigation().stop();
                // Activity 4 turns in place by 6 degrees a tick.
                setYRot(getYRot() + 6F);
                setYHeadRot(getYRot());
                yBodyRot = getYRot();
            } else if (activity == 7 || activity >= 9) {
                // Activities 7 and 9 or higher hold still, damping horizontal motion to 60 percent
                // on each grounded tick.
                getNavigation().stop();
                if (onGround()) setDeltaMovement(getDeltaMovement().multiply(0.6D, 1D, 0.6D));
            } else if (activity == 5 && onGround() && tickCount % 18 == 0) {
                // Activity 5 jumps every 18 ticks.
                jumpFromGround();
            } else if ((activity == 1 || activity == 6) && tickCount % 20 == 0) {
                // Activities 1 and 6 wander to a point up to 12 blocks away every 20 ticks, with
                // activity 6 moving faster.
                getNavigation().moveTo(getX() + random.nextInt(-12, 13), getY(),
                        getZ() + random.nextInt(-12, 13), activity == 6 ? 1.8D : 1.35D);
            }
        }
        // Photosynthetic creatures heal 1 point every 40 ticks in exposed native daylight;
        // regenerative ones heal 0.5 every 30 ticks anywhere.
        if (photosynthetic && nativeDay() && sunExposed() && tickCount % 40 == 0 && getHealth() < getMaxHealth())
            heal(1.0F);
        if (regenerative && tickCount % 30 == 0 && getHealth() < getMaxHealth()) heal(0.5F);
        // Nocturnal creatures give up their target during native day unless self-defending or
        // indiscriminate.
        if (nocturnal && nativeDay() && getTarget() != null && !behaviour.has(AlienTraits.Trait.SELF_DEFENCE)
                && !behaviour.indiscriminate()) setTarget(null);
        // Burrowers without a target wander within 8 blocks every 80 ticks.
        if (burrowing && getTarget() == null && tickCount % 80 == 0 && getNavigation().isDone())
            getNavigation().moveTo(getX() + random.nextInt(-8, 9), getY(),
                    getZ() + random.nextInt(-8, 9), 0.9D);
        // Every 40 ticks a burrower removes the block beneath it; inside a habitat, that block is
        // first mapped into the habitat's plot. Air, and unbreakable blocks with a negative
        // destroy speed, are left alone. Flag 2 sends the change to clients without the
        // neighbour-update flag.
        if (burrowing && tickCount % 40 == 0 && level() instanceof ServerLevel server) {
            BlockPos ahead = blockPosition().below();
            HugeWorldRuntime.Habitat digHabitat = HugeEcology.near(server, position());
            if (digHabitat != null)
                ahead = digHabitat.plot(digHabitat.source(position()).below());
            BlockState state = server.getBlockState(ahead);
            if (!state.isAir() && state.getDestroySpeed(server, ahead) >= 0)
                server.setBlock(ahead, Blocks.AIR.defaultBlockState(), 2);
        }
        behaviour.tick();
        hearing.tick();
    }

    /**
     * Only a player in the first seat of a rideable species steers; anyone else rides passively.
     */
    @Override
    public LivingEntity getControllingPassenger() {
        return getFirstPassenger() instanceof Player player && behaviour.has(AlienTraits.Trait.RIDEABLE)
                ? player : null;
    }

    /**
     * Converts latched rider input into movement: strafing at 65 percent, backing up at half speed
     * (forward -1 becomes -0.5), and vertical input only for flyers and swimmers. Input older than
     * 10 ticks is cleared first.
     */
    @Override
    protected Vec3 getRiddenInput(Player player, Vec3 input) {
        if (level().getGameTime() - inputAt > 10) {
            riderVertical = 0;
            riderForward = 0;
            riderSide = 0;
            jumpHeld = false;
        }
        double backward = riderForward < 0 ? riderForward * 0.5D : riderForward;
        return new Vec3(riderSide * 0.65D, flying || aquatic ? riderVertical : 0.0D, backward);
    }

    @Override
    protected float getRiddenSpeed(Player player) {
        // Ridden speed equals the movement attribute, so limb count and flight set the mount's
        // speed.
        return (float) getAttributeValue(Attributes.MOVEMENT_SPEED);
    }

    /**
     * The rider's yaw steers, and the creature pitches a quarter as much as the rider. Jumps are
     * honoured only on the server, on the ground, and for land mounts. The request is cleared
     * every tick, so it fires at most once.
     */
    @Override
    protected void tickRidden(Player player, Vec3 input) {
        setYRot(player.getYRot());
        setXRot(player.getXRot() * 0.25F);
        yRotO = yHeadRot = yBodyRot = getYRot();
        getNavigation().stop();
        setNoGravity(flying || aquatic && isInWater());
        if (isControlledByLocalInstance() && riderJump && onGround() && !flying && !aquatic) jumpFromGround();
        riderJump = false;
    }

    /**
     * Watch lock discards input and horizontal motion. Land mounts and unridden creatures use
     * vanilla travel. A ridden flyer, or a ridden swimmer in water, thrusts at movement speed
     * times 0.18 (times 1.35 more with Dolphin's Grace) and keeps 82 percent of its velocity each
     * tick. At speed 0.3 the thrust is 0.054, and full forward input levels off near 0.25 blocks
     * per tick.
     */
    @Override
    public void travel(Vec3 input) {
        if (watchLocked()) {
            input = Vec3.ZERO;
            setDeltaMovement(0, isNoGravity() ? 0 : getDeltaMovement().y, 0);
        }
        if (getControllingPassenger() == null || !(flying || aquatic && isInWater())) {
            super.travel(input);
            return;
        }
        if (isControlledByLocalInstance()) {
            float efficiency = aquatic && hasEffect(MobEffects.DOLPHINS_GRACE) ? 1.35F : 1F;
            moveRelative(getSpeed() * 0.18F * efficiency, input);
            move(MoverType.SELF, getDeltaMovement());
            setDeltaMovement(getDeltaMovement().scale(0.82D));
            calculateEntityAnimation(false);
        }
    }

    /**
     * Only rideable land creatures offer a jump.
     */
    @Override
    public boolean canJump() {
        return behaviour.has(AlienTraits.Trait.RIDEABLE) && !flying && !aquatic;
    }

    /**
     * The jump request ignores power and yields a single jump through tickRidden.
     */
    @Override
    public void onPlayerJump(int jumpPower) {
        riderJump = canJump();
    }

    /**
     * Charging the jump needs no handling here.
     */
    @Override
    public void handleStartJump(int jumpPower) {
    }

    @Override
    public void handleStopJump() {
    }

    /**
     * Seat height comes from the body plan, body height and limb variation, times scale, with the
     * seat 0.12 forward. It is turned by minus the yaw so the seat follows the body's facing.
     */
    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        double height = AlienMountGeometry.backHeight(bodyPlan, bodyHeight,
                AlienVariation.of(genomeSeed).limbs()) * scale;
        return new Vec3(0, height, 0.12D * scale).yRot((float) Math.toRadians(-getYRot()));
    }

    /**
     * Behaviour and inherited-ability reactions run only when the damage was accepted.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean hurt = super.hurt(source, amount);
        if (hurt) {
            behaviour.hurt(source);
            InheritedAbilities.hurt(this, source);
        }
        return hurt;
    }

    /**
     * Resets the voice cooldown so the death cry plays even right after another sound. voice()
     * picks each layer's death sound because the creature is now dying.
     */
    @Override
    public void die(DamageSource source) {
        super.die(source);
        lastVoice = -100;
        voice(AlienVoice.Action.HURT);
        behaviour.died();
    }

    /**
     * Water test used by swimmer logic. Clients fall back to the vanilla in-water check. In a
     * habitat, the habitat's water-site rule decides; otherwise a loaded block and the one above
     * it must both hold water, so a one-block-deep puddle is not enough.
     */
    private boolean wetAt(Vec3 position) {
        if (!(level() instanceof ServerLevel server)) return isInWaterOrBubble();
        HugeWorldRuntime.Habitat habitat = HugeEcology.near(server, position);
        BlockPos block = BlockPos.containing(position);
        if (habitat != null) {
            BlockPos source = habitat.source(position);
            return HugeEcology.waterSite(server, habitat, source);
        }
        if (!server.hasChunkAt(block)) return false;
        return server.getFluidState(block).is(FluidTags.WATER) && server.getFluidState(block.above()).is(FluidTags.WATER);
    }

    /**
     * Air test for flying roam points: the block and the one above it must both be loaded and air,
     * and inside a habitat the position is mapped into its plot first. Clients always get false.
     */
    private boolean airAt(Vec3 position) {
        if (!(level() instanceof ServerLevel server)) return false;
        HugeWorldRuntime.Habitat habitat = HugeEcology.near(server, position);
        BlockPos block = BlockPos.containing(position);
        if (habitat != null) {
            BlockPos source = habitat.source(position);
            if (!habitat.loaded(source) || !habitat.loaded(source.above())) return false;
            block = habitat.plot(source);
        } else if (!server.hasChunkAt(block)) return false;
        return server.getBlockState(block).isAir() && server.getBlockState(block.above()).isAir();
    }

    /**
     * Air is sampled before the vanilla tick so aquatic breathing can be managed here. Growth
     * counts down, and on reaching zero the adult genome is applied while current health is kept.
     * The rest runs only on the server for living creatures: ecology runs before movement, then
     * breathing.
     */
    @Override
    public void baseTick() {
        int breath = getAirSupply();
        super.baseTick();
        if (growthTicks > 0 && --growthTicks == 0) {
            float health = getHealth();
            applyGenome();
            setHealth(Math.min(health, getMaxHealth()));
        }
        if (level().isClientSide || !isAlive()) return;
        ecology.beforeMovement();
        if (aquatic && !behaviour.has(AlienTraits.Trait.AMPHIBIOUS) && !behaviour.has(AlienTraits.Trait.UNDEAD)) {
            // Water, including habitat water, refills air. On land, air drains one per tick from
            // the pre-tick value; once it reaches -20 it resets to 0 and deals 2 drying damage, so
            // a stranded swimmer with no air left takes damage every 20 ticks.
            if (isInWaterOrBubble() || wetAt(position())) setAirSupply(getMaxAirSupply());
            else if (--breath <= -20) {
                setAirSupply(0);
                hurt(damageSources().dryOut(), 2F);
            } else setAirSupply(breath);
        }
    }

    /**
     * Undead species use the vanilla inversion: healing effects harm them and harming effects heal
     * them.
     */
    @Override
    public boolean isInvertedHealAndHarm() {
        return behaviour.has(AlienTraits.Trait.UNDEAD);
    }

    /**
     * Undead, aquatic and amphibious creatures never lose air through vanilla drowning; aquatic
     * breathing on land is handled in baseTick instead.
     */
    @Override
    protected int decreaseAirSupply(int currentSupply) {
        return behaviour.has(AlienTraits.Trait.UNDEAD)
                || aquatic || behaviour.has(AlienTraits.Trait.AMPHIBIOUS)
                ? currentSupply : super.decreaseAirSupply(currentSupply);
    }

    /**
     * The attack voice plays even on a miss. A venomous hit adds 100 ticks of level-one poison.
     */
    @Override
    public boolean doHurtTarget(Entity target) {
        boolean hurt = super.doHurtTarget(target);
        if (!speech.say(AlienSpeech.Occasion.ATTACK)) voice(AlienVoice.Action.ATTACK);
        if (hurt && target instanceof LivingEntity living) {
            if (venomous) living.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 0));
            behaviour.hit(living);
        }
        return hurt;
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // Poison-immune species refuse only poison effects.
        if (behaviour.has(AlienTraits.Trait.POISON_IMMUNE) && effect.is(MobEffects.POISON)) return false;
        return super.canBeAffected(effect);
    }

    /**
     * Fire immunity follows the thermal flag that applyGenome sets.
     */
    @Override
    public boolean fireImmune() {
        return thermal;
    }

    public int eyeCount() {
        return eyeCount;
    }

    public int limbCount() {
        return limbCount;
    }

    public int hornCount() {
        return hornCount;
    }

    public int segmentCount() {
        return segmentCount;
    }

    public int antennaCount() {
        return antennaCount;
    }

    public int bodyPlan() {
        return bodyPlan;
    }

    public int tailCount() {
        return tailCount;
    }

    public int wingCount() {
        return wingCount;
    }

    public int finCount() {
        return finCount;
    }

    public int mouthType() {
        return mouthType;
    }

    public int patternStyle() {
        return patternStyle;
    }

    public float hue() {
        return hue;
    }

    public float secondaryHue() {
        return secondaryHue;
    }

    public float accentHue() {
        return accentHue;
    }

    public float saturation() {
        return saturation;
    }

    public float value() {
        return value;
    }

    public float bodyWidth() {
        return bodyWidth;
    }

    public float bodyHeight() {
        return bodyHeight;
    }

    public float bodyDepth() {
        return bodyDepth;
    }

    public float eyeSpacing() {
        return eyeSpacing;
    }

    public float patternScale() {
        return patternScale;
    }

    public float asymmetry() {
        return asymmetry;
    }

    public long genomeSeed() {
        return genomeSeed;
    }

    /**
     * True only for an aquatic creature that is in water by the same test used for roaming.
     */
    public boolean swimming() {
        return aquatic && wetAt(position());
    }

    public boolean aquatic() {
        return aquatic;
    }

    public boolean flying() {
        return flying;
    }

    public boolean burrowing() {
        return burrowing;
    }

    public boolean bioluminescent() {
        return bioluminescent;
    }

    public boolean armoured() {
        return armoured;
    }

    public boolean venomous() {
        return venomous;
    }

    public boolean photosynthetic() {
        return photosynthetic;
    }

    public boolean regenerative() {
        return regenerative;
    }
    /**
     * Raw generated name, ignoring discovery renames.
     */
    public String originalSpeciesName() { return species; }
    /**
     * Name shown to players: a recorded discovery name for this lifeform if there is one,
     * otherwise the species name.
     */
    public String getSpeciesName() {
        return DiscoveryNames.name(level(), DiscoveryData.alien(discoverySeed()), species);
    }

    /**
     * Adults of resource species drop one resource item, and species whose food profile drops
     * flesh add 1 to 3 flesh.
     */
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        if (behaviour.has(AlienTraits.Trait.SPECIES_RESOURCE) && !isBaby())
            spawnAtLocation(resourceItem());
        if (FoodProfile.of(genomeSeed, false).drops())
            spawnAtLocation(AlienFoods.flesh(this, 1 + random.nextInt(3)));
    }

    /**
     * Builds a chat line of trait fragments, each with hover help. It covers hybrid modules,
     * botanical inheritance, plan, size, temperament, display, senses, locomotion, abilities,
     * behaviour traits, drop, foods and actual attributes.
     */
    public MutableComponent traitChat() {
        MutableComponent result = Component.empty();
        if (labGenome.contains("Phenotype")) {
            for (String module : VanillaGenes.MODULES) {
                CompoundTag genes = labGenome.getCompound("Phenotype").getCompound(module);
                String id = genes.getString("Source");
                ResourceLocation key = ResourceLocation.tryParse(id);
                // The alien source id is shown literally, unparseable ids are shown raw, and
                // others are shown by their entity type name.
                String name = id.equals("stellarascent:alien") ? "alien"
                        : key == null ? id : BuiltInRegistries.ENTITY_TYPE.get(key).getDescription().getString();
                trait(result, module + ": " + name, "An inherited part of this creature's anatomy.");
            }
        }
        if (labGenome.contains("PlantGenome")) {
            FloraGenome plant =
                    Genomes.flora(labGenome.getCompound("PlantGenome"));
            trait(result, "Botanical inheritance: " + plant.name(),
                    "Carries foliage and plant traits. Sneak-right-click with an empty hand to harvest mature produce or fibres.");
            for (MicroscopeStudy.Trait t
                    : MicroscopeStudy.traits(labGenome)) if (t.id().startsWith("plant:"))
                trait(result, t.label(), t.help());
        }
        trait(result, labGenome.contains("Phenotype") ? "Hybrid anatomy" : AlienMorphology.PLAN_NAMES[bodyPlan],
                "Anatomy family. Its skeleton defines where limbs, heads, wings and organs can attach.");
        // Size labels: 12 or more is a rare giant, and under 0.20 is a rare miniature.
        trait(result, String.format(Locale.ROOT, "size %.2fx", bodyScale),
                bodyScale >= 12.0F ? "Rare giant: scaled body, collision and health. Visible from much farther away."
                        : bodyScale < 0.20D ? "Rare miniature: a tiny body and smaller collision volume."
                        : "Adult body scale, applied to both rendering and the native creature's collision size.");
        trait(result, "Temperament: " + personality.label(), personality.help());
        String display = morphology.behaviour();
        // Help text per habit code; the habit is offset by one into the activity, so habit 3 is
        // activity 4, turning in place.
        String displayDescription = switch (morphology.habit()) {
            case 0 -> "Moves faster during roaming displays.";
            case 1 -> "Broad animated tail swishes during its display period.";
            case 2 -> aquatic || flying ? "Circles and undulates while swimming or flying."
                    : "Pauses roaming and performs a rhythmic sidestep dance.";
            case 3 -> "Turns in place on land, or circles while airborne or swimming.";
            case 4 -> aquatic || flying ? "Rhythmic climbs and dives."
                    : "Repeatedly jumps using the planet's gravity.";
            case 5 -> "Short faster bursts during its active display.";
            default -> "Pauses movement periodically to look around.";
        };
        trait(result, display, displayDescription);
        trait(result, eyeCount + " eyes", hearing.blind()
                ? "Vestigial eyes; this species locates creatures only from sound."
                : "Visible sensory organs, arranged around the face or on stalks. Targeting uses native line of sight.");
        trait(result, limbCount + " limbs", "Jointed walking legs, grasping arms or swimming tendrils, according to the body plan.");
        trait(result, wingCount + " wings / " + finCount + " fins",
                "Attached locomotion organs with flight or swimming animations. Their shape varies independently.");
        if (aquatic) trait(result, "aquatic respiration",
                "Breathes underwater. Suffocates after its air runs out on land unless it also has Air sacs; flops when stranded.");
        if (flying) trait(result, "controlled flight", "Roams in three dimensions without gravity; wings animate and make flight sounds.");
        if (thermal && !behaviour.has(AlienTraits.Trait.THERMAL_IMMUNITY))
            trait(result, "thermal immunity",
                "Immune to fire through the native entity fire-immunity mechanic.");
        if (aggressive) trait(result, "predatory behaviour", "Targets nearby players and uses melee attacks.");
        if (friendly) trait(result, "docile behaviour", "Does not select players as prey.");
        if (nocturnal) trait(result, "nocturnal cycle", "Drops its attack target during daylight.");
        for (AlienTraits.Trait trait : behaviour.traits()) trait(result, trait.label, trait.help);
        if (behaviour.has(AlienTraits.Trait.SPECIES_RESOURCE) && resourceItem() != Items.AIR)
            trait(result, "Drops: " + resourceItem().getDescription().getString(),
                    "One on death, fixed for this species in this save. Respects mob loot rules.");
        for (Component food : AlienFoods.traits(genomeSeed, false)) trait(result, food.getString(),
                food.getStyle().getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT).getString());
        trait(result, String.format(Locale.ROOT, "health %.0f / attack %.1f / speed %.2f",
                getMaxHealth(), getAttributeValue(Attributes.ATTACK_DAMAGE), getAttributeValue(Attributes.MOVEMENT_SPEED)),
                "Actual native attributes: maximum health points, base melee attack damage, and movement-speed attribute.");
        return result;
    }

    /**
     * Appends one fragment, with a dark grey separator before every fragment except the first.
     */
    private static void trait(MutableComponent result, String name, String help) {
        if (!result.getSiblings().isEmpty())
            result.append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY));
        result.append(Component.literal(name).withStyle(style -> style.withColor(ChatFormatting.AQUA)
                .withHoverEvent(new HoverEvent(
                        HoverEvent.Action.SHOW_TEXT, Component.literal(help)))));
    }

    /**
     * Plain-text, comma-separated summary of the same data as traitChat. The feeding table has
     * eight entries indexed by morphology.jaw(), so jaw values must stay within 0..7; plans 7, 8
     * and 12 use fixed mouths instead.
     */
    public String traitSummary() {
        String[] feeding = {"soft mouth", "mandibles", "proboscis", "toothed maw",
                "siphon mouth", "hooked beak", "needle beak", "broad bill"};
        List<String> result = new ArrayList<>();
        // The plan index is clamped, so an out-of-range plan shows the last name in the table.
        result.add(AlienMorphology.PLAN_NAMES[Math.clamp(bodyPlan, 0, AlienMorphology.PLAN_NAMES.length - 1)]);
        result.add((aquatic || flying) && morphology.habit() == 4 ? "rhythmic climbs and dives"
                : (aquatic || flying) && morphology.habit() == 2 ? "circling display" : morphology.behaviour());
        result.add(eyeCount + " eyes");
        result.add(limbCount + " limbs");
        result.add(segmentCount + " body segments");
        result.add(bodyPlan == 7 || bodyPlan == 12 ? "small aquatic mouth"
                : bodyPlan == 8 ? "beak" : feeding[morphology.jaw()]);
        result.add(wingCount + " wings / " + finCount + " fins");
        if (aquatic) result.add("aquatic respiration");
        if (flying) result.add("controlled flight");
        if (burrowing) result.add("terrain tunnelling");
        if (photosynthetic) result.add("daylight healing");
        if (regenerative) result.add("rapid regeneration");
        if (venomous) result.add("venomous bite");
        if (armoured) result.add("armour plating");
        if (thermal) result.add("thermal immunity");
        if (bioluminescent) result.add("bioluminescence");
        if (aggressive) result.add("predatory behaviour");
        if (friendly) result.add("docile behaviour");
        if (nocturnal) result.add("nocturnal cycle");
        result.add(String.format(Locale.ROOT, "health %.0f / attack %.1f / movement %.2f",
                getMaxHealth(), getAttributeValue(Attributes.ATTACK_DAMAGE),
                getAttributeValue(Attributes.MOVEMENT_SPEED)));
        return String.join(", ", result);
    }
}
