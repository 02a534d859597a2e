// Plain stand-in for Minecraft's net.minecraft.world.entity.EntityType: only what this project calls.
package net.minecraft.world.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.AbstractFish;
import net.minecraft.world.entity.animal.AbstractSchoolingFish;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cod;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.Squid;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.SkeletonHorse;
import net.minecraft.world.entity.animal.horse.TraderLlama;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Strider;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.entity.vehicle.ChestBoat;
import net.minecraft.world.level.Level;

/**
 * Builds the game's entity types with size, category and fire immunity. Each vanilla type is
 * registered in the built-in registry, and every type with an id also goes into BY_ID. Lookups try
 * the registry first, then that map. Unlike the game, feature flags, tracking settings and
 * attachments are not kept.
 */
public class EntityType<T extends Entity> {
    private static final Map<String, EntityType<?>> BY_ID = new ConcurrentHashMap<>();
    public static final EntityType<Animal> ARMADILLO = vanilla("armadillo", Animal::new, MobCategory.CREATURE, 0.7F, 0.65F);
    public static final EntityType<ArmorStand> ARMOR_STAND = vanilla("armor_stand", ArmorStand::new, MobCategory.MISC, 0.5F, 1.975F);
    public static final EntityType<Animal> AXOLOTL = vanilla("axolotl", Animal::new, MobCategory.AXOLOTLS, 0.75F, 0.42F);
    public static final EntityType<AbstractHorse> DONKEY = vanilla("donkey", AbstractHorse::new, MobCategory.CREATURE, 1.3964844F, 1.5F);
    public static final EntityType<Zombie> DROWNED = vanilla("drowned", Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<Animal> FOX = vanilla("fox", Animal::new, MobCategory.CREATURE, 0.6F, 0.7F);
    public static final EntityType<Animal> FROG = vanilla("frog", Animal::new, MobCategory.CREATURE, 0.5F, 0.5F);
    public static final EntityType<Ghast> GHAST = vanilla("ghast", Ghast::new, MobCategory.MONSTER, 4.0F, 4.0F, true);
    public static final EntityType<Hoglin> HOGLIN = vanilla("hoglin", Hoglin::new, MobCategory.MONSTER, 1.3964844F, 1.4F);
    public static final EntityType<Zombie> HUSK = vanilla("husk", Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = vanilla("item_display", Display.ItemDisplay::new, MobCategory.MISC, 0.0F, 0.0F);
    public static final EntityType<Arrow> ARROW = vanilla("arrow", Arrow::new, MobCategory.MISC, 0.5F, 0.5F);
    public static final EntityType<Bat> BAT = vanilla("bat", Bat::new, MobCategory.AMBIENT, 0.5F, 0.9F);
    public static final EntityType<Blaze> BLAZE = vanilla("blaze", Blaze::new, MobCategory.MONSTER, 0.6F, 1.8F, true);
    public static final EntityType<Boat> BOAT = vanilla("boat", Boat::new, MobCategory.MISC, 1.375F, 0.5625F);
    public static final EntityType<Spider> CAVE_SPIDER = vanilla("cave_spider", Spider::new, MobCategory.MONSTER, 0.7F, 0.5F);
    public static final EntityType<ChestBoat> CHEST_BOAT = vanilla("chest_boat", ChestBoat::new, MobCategory.MISC, 1.375F, 0.5625F);
    public static final EntityType<Chicken> CHICKEN = vanilla("chicken", Chicken::new, MobCategory.CREATURE, 0.4F, 0.7F);
    public static final EntityType<Cod> COD = vanilla("cod", Cod::new, MobCategory.WATER_AMBIENT, 0.5F, 0.3F);
    public static final EntityType<Cow> COW = vanilla("cow", Cow::new, MobCategory.CREATURE, 0.9F, 1.4F);
    public static final EntityType<Creeper> CREEPER = vanilla("creeper", Creeper::new, MobCategory.MONSTER, 0.6F, 1.7F);
    public static final EntityType<WaterAnimal> DOLPHIN = vanilla("dolphin", WaterAnimal::new, MobCategory.WATER_CREATURE, 0.9F, 0.6F);
    public static final EntityType<EnderMan> ENDERMAN = vanilla("enderman", EnderMan::new, MobCategory.MONSTER, 0.6F, 2.9F);
    public static final EntityType<EndCrystal> END_CRYSTAL = vanilla("end_crystal", EndCrystal::new, MobCategory.MISC, 2.0F, 2.0F);
    public static final EntityType<EnderDragon> ENDER_DRAGON = vanilla("ender_dragon", EnderDragon::new, MobCategory.MONSTER, 16.0F, 8.0F, true);
    public static final EntityType<Raider> EVOKER = vanilla("evoker", Raider::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<Squid> GLOW_SQUID = vanilla("glow_squid", Squid::new, MobCategory.UNDERGROUND_WATER_CREATURE, 0.8F, 0.8F);
    public static final EntityType<AbstractHorse> HORSE = vanilla("horse", AbstractHorse::new, MobCategory.CREATURE, 1.3964844F, 1.6F);
    public static final EntityType<IronGolem> IRON_GOLEM = vanilla("iron_golem", IronGolem::new, MobCategory.MISC, 1.4F, 2.7F);
    public static final EntityType<ItemEntity> ITEM = vanilla("item", ItemEntity::new, MobCategory.MISC, 0.25F, 0.25F);
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = vanilla("lightning_bolt", LightningBolt::new, MobCategory.MISC, 0.0F, 0.0F);
    public static final EntityType<AbstractHorse> LLAMA = vanilla("llama", AbstractHorse::new, MobCategory.CREATURE, 0.9F, 1.87F);
    public static final EntityType<Slime> MAGMA_CUBE = vanilla("magma_cube", Slime::new, MobCategory.MONSTER, 0.52F, 0.52F, true);
    public static final EntityType<Cow> MOOSHROOM = vanilla("mooshroom", Cow::new, MobCategory.CREATURE, 0.9F, 1.4F);
    public static final EntityType<Animal> OCELOT = vanilla("ocelot", Animal::new, MobCategory.CREATURE, 0.6F, 0.7F);
    public static final EntityType<Animal> PANDA = vanilla("panda", Animal::new, MobCategory.CREATURE, 1.3F, 1.25F);
    public static final EntityType<Parrot> PARROT = vanilla("parrot", Parrot::new, MobCategory.CREATURE, 0.5F, 0.9F);
    public static final EntityType<Phantom> PHANTOM = vanilla("phantom", Phantom::new, MobCategory.MONSTER, 0.9F, 0.5F);
    public static final EntityType<Pig> PIG = vanilla("pig", Pig::new, MobCategory.CREATURE, 0.9F, 0.9F);
    public static final EntityType<AbstractPiglin> PIGLIN = vanilla("piglin", AbstractPiglin::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<Raider> PILLAGER = vanilla("pillager", Raider::new, MobCategory.MONSTER, 0.6F, 1.95F);
    /**
     * The game registers the player type too, but here it sits only in BY_ID, so registry lookups
     * miss it. Its null factory makes create return null, as the game's does.
     */
    public static final EntityType<Player> PLAYER = new EntityType<>("minecraft:player", null, MobCategory.MISC, EntityDimensions.scalable(0.6F, 1.8F).withEyeHeight(1.62F), false);
    public static final EntityType<Animal> POLAR_BEAR = vanilla("polar_bear", Animal::new, MobCategory.CREATURE, 1.4F, 1.4F);
    public static final EntityType<AbstractFish> PUFFERFISH = vanilla("pufferfish", AbstractFish::new, MobCategory.WATER_AMBIENT, 0.7F, 0.7F);
    public static final EntityType<Animal> RABBIT = vanilla("rabbit", Animal::new, MobCategory.CREATURE, 0.4F, 0.5F);
    public static final EntityType<Ravager> RAVAGER = vanilla("ravager", Ravager::new, MobCategory.MONSTER, 1.95F, 2.2F);
    public static final EntityType<AbstractSchoolingFish> SALMON = vanilla("salmon", AbstractSchoolingFish::new, MobCategory.WATER_AMBIENT, 0.7F, 0.4F);
    public static final EntityType<Sheep> SHEEP = vanilla("sheep", Sheep::new, MobCategory.CREATURE, 0.9F, 1.3F);
    public static final EntityType<Shulker> SHULKER = vanilla("shulker", Shulker::new, MobCategory.MONSTER, 1.0F, 1.0F);
    public static final EntityType<Monster> SILVERFISH = vanilla("silverfish", Monster::new, MobCategory.MONSTER, 0.4F, 0.3F);
    public static final EntityType<SmallFireball> SMALL_FIREBALL = vanilla("small_fireball", SmallFireball::new, MobCategory.MISC, 0.3125F, 0.3125F);
    public static final EntityType<Snowball> SNOWBALL = vanilla("snowball", Snowball::new, MobCategory.MISC, 0.25F, 0.25F);
    public static final EntityType<Skeleton> SKELETON = vanilla("skeleton", Skeleton::new, MobCategory.MONSTER, 0.6F, 1.99F);
    public static final EntityType<SkeletonHorse> SKELETON_HORSE = vanilla("skeleton_horse", SkeletonHorse::new, MobCategory.CREATURE, 1.3964844F, 1.6F);
    public static final EntityType<Slime> SLIME = vanilla("slime", Slime::new, MobCategory.MONSTER, 0.52F, 0.52F);
    public static final EntityType<Spider> SPIDER = vanilla("spider", Spider::new, MobCategory.MONSTER, 1.4F, 0.9F);
    public static final EntityType<Squid> SQUID = vanilla("squid", Squid::new, MobCategory.WATER_CREATURE, 0.8F, 0.8F);
    public static final EntityType<AbstractSkeleton> STRAY = vanilla("stray", AbstractSkeleton::new, MobCategory.MONSTER, 0.6F, 1.99F);
    public static final EntityType<Strider> STRIDER = vanilla("strider", Strider::new, MobCategory.CREATURE, 0.9F, 1.7F, true);
    public static final EntityType<TraderLlama> TRADER_LLAMA = vanilla("trader_llama", TraderLlama::new, MobCategory.CREATURE, 0.9F, 1.87F);
    public static final EntityType<AbstractSchoolingFish> TROPICAL_FISH = vanilla("tropical_fish", AbstractSchoolingFish::new, MobCategory.WATER_AMBIENT, 0.5F, 0.4F);
    public static final EntityType<Animal> TURTLE = vanilla("turtle", Animal::new, MobCategory.CREATURE, 1.2F, 0.4F);
    public static final EntityType<Villager> VILLAGER = vanilla("villager", Villager::new, MobCategory.MISC, 0.6F, 1.95F);
    public static final EntityType<Raider> VINDICATOR = vanilla("vindicator", Raider::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<WanderingTrader> WANDERING_TRADER = vanilla("wandering_trader", WanderingTrader::new, MobCategory.CREATURE, 0.6F, 1.95F);
    public static final EntityType<Raider> WITCH = vanilla("witch", Raider::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<WitherBoss> WITHER = vanilla("wither", WitherBoss::new, MobCategory.MONSTER, 0.9F, 3.5F, true);
    public static final EntityType<Wolf> WOLF = vanilla("wolf", Wolf::new, MobCategory.CREATURE, 0.6F, 0.85F);
    public static final EntityType<Zombie> ZOMBIE = vanilla("zombie", Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<Zombie> ZOMBIE_VILLAGER = vanilla("zombie_villager", Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<Zombie> ZOMBIFIED_PIGLIN = vanilla("zombified_piglin", Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F, true);

    private final String id;
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;

    private EntityType(String id, EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune) {
        this.id = id; this.factory = factory; this.category = category; this.dimensions = dimensions; this.fireImmune = fireImmune;
        if (id != null) BY_ID.put(id, this);
    }
    private static <T extends Entity> EntityType<T> vanilla(String name, EntityFactory<T> factory, MobCategory category, float width, float height) { return vanilla(name, factory, category, width, height, false); }
    /** A game type registered under minecraft:NAME; fire-immune ones take no fire or lava damage and do not burn. */
    private static <T extends Entity> EntityType<T> vanilla(String name, EntityFactory<T> factory, MobCategory category, float width, float height, boolean fireImmune) {
        // Each type made here gets its eye height at 0.85 of its height, as scalable sets it. The
        // game sets its own eye height for many types, such as 1.74 for a zombie, where this gives
        // 1.6575.
        EntityType<T> type = new EntityType<>("minecraft:" + name, factory, category, EntityDimensions.scalable(width, height), fireImmune);
        ((MappedRegistry<EntityType<?>>) BuiltInRegistries.ENTITY_TYPE).register(ResourceKey.create(Registries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name)), type);
        return type;
    }

    String id() { ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(this); return key != null ? key.toString() : id; }
    public String toShortString() { String full = id(); return full.substring(full.indexOf(':') + 1); }
    public boolean is(TagKey<EntityType<?>> tag) { return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this).is(tag); }
    public T spawn(ServerLevel level, BlockPos pos, MobSpawnType reason) {
        T entity = create(level);
        if (entity == null) return null;
        // The game wraps this yaw into -180..180, turns a mob's head and body to it, and runs its
        // spawn setup and ambient sound. This stub only places the entity.
        entity.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        // The game adds the entity together with its passengers; this adds only the entity.
        level.addFreshEntity(entity);
        return entity;
    }
    /**
     * The game also gives null when the level lacks the type's feature flags; here only a missing
     * factory does.
     */
    public T create(Level level) { return factory == null ? null : factory.create(this, level); }
    public MobCategory getCategory() { return category; }
    /** The type that the tag's "id" names, if there is one. */
    public static java.util.Optional<EntityType<?>> by(CompoundTag tag) {
        String id = tag.getString("id");
        ResourceLocation key = ResourceLocation.tryParse(id);
        // The game looks only in the registry. Here an id missing there falls back to BY_ID, keyed
        // by the raw string, where Builder.build types also land.
        return java.util.Optional.ofNullable(key != null && BuiltInRegistries.ENTITY_TYPE.containsKey(key) ? BuiltInRegistries.ENTITY_TYPE.get(key) : BY_ID.get(id));
    }
    /** The box such an entity would fill standing at the point. */
    public net.minecraft.world.phys.AABB getSpawnAABB(double x, double y, double z) { return dimensions.makeBoundingBox(new net.minecraft.world.phys.Vec3(x, y, z)); }
    public EntityDimensions getDimensions() { return dimensions; }
    public boolean fireImmune() { return fireImmune; }
    public Component getDescription() { return Component.translatable("entity." + id().replace(':', '.')); }

    /**
     * Unlike the game, the tag's Passengers list is not read, so no riders are loaded or seated.
     * The result of after is returned as is.
     */
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, Function<Entity, Entity> after) {
        String id = tag.getString("id");
        ResourceLocation key = ResourceLocation.tryParse(id);
        EntityType<?> type = key != null && BuiltInRegistries.ENTITY_TYPE.containsKey(key) ? BuiltInRegistries.ENTITY_TYPE.get(key) : BY_ID.get(id);
        Entity entity = type == null ? null : type.create(level);
        if (entity == null) return null;
        entity.load(tag);
        return after.apply(entity);
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> { T create(EntityType<T> type, Level level); }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private boolean fireImmune;
        private int clientTrackingRange = 5, updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }
        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public Builder<T> sized(float width, float height) { dimensions = EntityDimensions.scalable(width, height); return this; }
        public Builder<T> clientTrackingRange(int range) { clientTrackingRange = range; return this; }
        public Builder<T> updateInterval(int interval) { updateInterval = interval; return this; }
        /**
         * The game's type keeps the tracking range and update interval. This drops both and puts
         * the id into BY_ID with no registry entry.
         */
        public EntityType<T> build(String id) { return new EntityType<>(id, factory, category, dimensions, fireImmune); }
    }
}
