/*
 * Turns mobs and plants from the base game and other mods into scan tags and discovery entries.
 * plantTarget ray-casts from the player's eyes to find a block that plant() accepts. observeMob
 * and observePlant build a tag with mobScan or plantScan, hand it to DiscoveryWorlds.at with
 * either the mob's position or the plant's block, and then report it to DiscoveryService under the
 * id from mobId or plantId. Every scan carries a "Traits" list of title/help compounds, which
 * traits() turns back into hover-text components, shortening known help sentences through guide.
 */
package com.obrolio.stellarascent.world.discovery;

import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.genetics.VanillaGenes;
import com.obrolio.stellarascent.world.huge.HugeEcology;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.BaseCoralPlantTypeBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.ChorusFlowerBlock;
import net.minecraft.world.level.block.ChorusPlantBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.GrowingPlantBlock;
import net.minecraft.world.level.block.HangingRootsBlock;
import net.minecraft.world.level.block.HugeMushroomBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.SporeBlossomBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.WaterlilyBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.SpecialPlantable;
import net.neoforged.neoforge.common.Tags;

/** Scanner support for mobs and plants from the base game and other mods, recorded as discovery entries. */
public final class VanillaScans {
    /**
     * Holds the targeted block position, its observed state and the exact point where the ray hit.
     * plantTarget makes pos immutable so it can be kept.
     */
    public record Plant(BlockPos pos, BlockState state, Vec3 point) {}
	/**
	 * Data pack tags: INCLUDED adds blocks that the class checks miss, and EXCLUDED overrides
	 * every other rule in plant.
	 */
	private static final TagKey<Block> INCLUDED = TagKey.create(Registries.BLOCK, ResourceLocation.parse("stellarascent:scannable_plants"));
	private static final TagKey<Block> EXCLUDED = TagKey.create(Registries.BLOCK, ResourceLocation.parse("stellarascent:scanner_excluded_plants"));
	/**
	 * Shared c: convention block tags, resolved once when the class loads.
	 */
	private static final List<TagKey<Block>> COMMON_PLANTS = List.of("c:crops", "c:flowers", "c:mushrooms", "c:plants", "c:saplings", "c:vines").stream().map(id -> TagKey.create(Registries.BLOCK, ResourceLocation.parse(id))).toList();

	/**
	 * Only living Mob instances count, so players, items and other non-Mob entities are rejected.
	 */
	public static boolean mob(Entity e) { return e instanceof Mob && e.isAlive(); }
	/**
	 * A cow gives "mob:minecraft:cow". This string keys the discovery in observeMob, so every
	 * individual of a type shares one entry.
	 */
	public static String mobId(Entity e) { return "mob:" + BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()); }

	/** Whether a block state counts as a scannable plant; the exclusion tag always wins. */
	public static boolean plant(BlockState s) {
		// Checked first, so an excluded block is rejected even if it is also a BushBlock or
		// carries a plant tag.
		if (s.is(EXCLUDED)) return false;
		Block b = s.getBlock();
		// A single match is enough. The checks cover block class families, vanilla tags, the
		// included tag, the c: tags, SpecialPlantable, the block's item via plantItem, and a few
		// named blocks. Because && binds tighter than ||, an empty flower pot fails the pot
		// clause, since its potted block is air.
		return b instanceof BushBlock || b instanceof GrowingPlantBlock || b instanceof VineBlock || b instanceof CactusBlock || b instanceof SugarCaneBlock || b instanceof BambooStalkBlock
			|| b instanceof HugeMushroomBlock || b instanceof ChorusPlantBlock || b instanceof ChorusFlowerBlock || b instanceof BaseCoralPlantTypeBlock || b instanceof SporeBlossomBlock || b instanceof HangingRootsBlock
			|| b instanceof FlowerPotBlock pot && pot.getPotted() != Blocks.AIR
			|| s.is(BlockTags.CORALS) || s.is(BlockTags.LEAVES) || s.is(BlockTags.LOGS) || s.is(BlockTags.FLOWERS) || s.is(BlockTags.SAPLINGS) || s.is(BlockTags.CROPS)
			|| s.is(INCLUDED) || commonPlant(s) || b instanceof SpecialPlantable || plantItem(b.asItem()) || s.is(Blocks.MOSS_BLOCK) || s.is(Blocks.MOSS_CARPET) || s.is(Blocks.PUMPKIN) || s.is(Blocks.MELON);
	}

	/** Matches the shared c: plant tags. */
	private static boolean commonPlant(BlockState state) {
		for (var tag : COMMON_PLANTS) if (state.is(tag)) return true;
		return false;
	}
	public static boolean plantItem(net.minecraft.world.item.Item item) {
		// Blocks with no item form yield AIR, so they are ruled out before any tag lookup.
		if (item == Items.AIR) return false;
		if (item instanceof SpecialPlantable) return true;
		var holder = item.builtInRegistryHolder();
		// Tests the item's registry holder against the NeoForge seed, crop and mushroom tags and
		// the vanilla flower and sapling item tags.
		return holder.is(Tags.Items.SEEDS) || holder.is(Tags.Items.CROPS) || holder.is(Tags.Items.MUSHROOMS) || holder.is(ItemTags.FLOWERS) || holder.is(ItemTags.SAPLINGS);
	}

	/** One discovery id per species: potted plants, stripped wood and tree parts share the species id. */
	public static String plantId(BlockState state) {
		Block block = state.getBlock();
		// A potted plant takes the contained block's id, so a potted poppy and a poppy share one
		// entry.
		if (block instanceof FlowerPotBlock pot) block = pot.getPotted();
		var key = BuiltInRegistries.BLOCK.getKey(block);
		String id = key.getPath();
		// Only tree blocks, judged by their default state, are stripped. For example,
		// "stripped_oak_log" becomes "oak_log" and then "oak", and "oak_leaves" becomes "oak", so
		// both map to "vanilla_plant:minecraft:oak".
		if (tree(block.defaultBlockState())) {
			if (id.startsWith("stripped_")) id = id.substring(9);
			// Only the first matching suffix is removed.
			for (var end : List.of("_log", "_wood", "_leaves", "_sapling", "_stem", "_hyphae", "_propagule")) if (id.endsWith(end)) { id = id.substring(0, id.length() - end.length()); break; }
		}
		// Folds the separate block forms of kelp, seagrass and bamboo into one id each.
		if (id.equals("kelp_plant")) id = "kelp";
		if (id.equals("tall_seagrass")) id = "seagrass";
		if (id.equals("bamboo_sapling")) id = "bamboo";
		return "vanilla_plant:" + key.getNamespace() + ":" + id;
	}
	public static boolean tree(BlockState state) { return state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES) || state.is(BlockTags.SAPLINGS) || state.getBlock() instanceof SaplingBlock; }

	/**
	 * The minecraft namespace shows as "Minecraft". Any other namespace uses the loaded mod's
	 * display name, falling back to the raw namespace when no mod has that id.
	 */
	private static String provider(String namespace) { return namespace.equals("minecraft") ? "Minecraft" : ModList.get().getModContainerById(namespace).map(m -> m.getModInfo().getDisplayName()).orElse(namespace); }

	public static Plant plantTarget(Player p) {
		Vec3 start = p.getEyePosition();
		// Casts a ray 32 blocks along the look direction against outline shapes, so flowers
		// without collision are still hit. Fluids are ignored, so the ray passes through water.
		BlockHitResult hit = p.level().clip(new ClipContext(start, start.add(p.getLookAngle().scale(32)), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
		// Returns null on a miss or on a block that is not a plant, so callers must check for
		// null.
		if (hit.getType() != HitResult.Type.BLOCK) return null;
		BlockState state = p.level().getBlockState(hit.getBlockPos());
        return plant(state) ? new Plant(hit.getBlockPos().immutable(), state, hit.getLocation()) : null;
    }
	private static String home(ServerPlayer p, BlockPos block) {
		// A mob scan passes null and is located by the player's position, while a plant scan uses
		// its own block. When HugeEcology returns null, the dimension id is used instead, for
		// example "minecraft:overworld".
		var h = block == null ? HugeEcology.near(p.serverLevel(), p.position()) : HugeEcology.atBlock(p.serverLevel(), block);
		return h != null ? UniverseRegistry.entry(h.planet()).spec().name() : p.level().dimension().location().toString();
	}

	/**
	 * Type 10 asks for compound entries. When "Traits" is absent, getList yields a list that is
	 * not yet stored, so the list is put back on every call to cover the first trait.
	 */
	private static void trait(CompoundTag scan, String title, String help) { var list = scan.getList("Traits", 10); var t = new CompoundTag(); t.putString("Title", title); t.putString("Help", help); list.add(t); scan.put("Traits", list); }

	public static java.util.List<Component> traits(CompoundTag scan) {
		var out = new java.util.ArrayList<Component>();
		for (Tag raw : scan.getList("Traits", 10)) {
			// The cast relies on the entries being compounds, which is how trait writes them.
			CompoundTag t = (CompoundTag) raw;
			out.add(Component.literal(t.getString("Title")).withStyle(s -> s.withHoverEvent(new net.minecraft.network.chat.HoverEvent(net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT, Component.literal(guide(t.getString("Help")))))));
		}
		// The returned list cannot be modified.
		return java.util.List.copyOf(out);
	}

	/** Maps older detailed help texts to the simpler wording shown on hover. */
	private static String guide(String text) {
		// Matches by suffix, so any species sentence ending this way maps to the source wording.
		// The other checks need an exact match, and any unmatched text is returned unchanged.
		if (text.endsWith(" retains its registered model, sounds and behaviour.")) return "The game or mod this species comes from.";
		if (text.equals("This is the entity's actual spawning category. Natural appearances also depend on the body's species roster, biome and spawning conditions.")) return "The group this creature belongs to. Its natural habitat, light levels and surrounding conditions determine where it appears.";
		if (text.equals("Measured from this creature's active attribute at scan time, including its current modifiers.")) return "Measured at the time of scanning, including any active effects.";
		if (text.equals("Growth, harvesting and drops use this plant's registered block behaviour.")) return "The game or mod this plant comes from.";
		if (text.equals("Trees retain their normal generation and are excluded from the random undergrowth selection so wood remains available.")) return "Harvest logs for wood and collect saplings to grow more trees.";
		if (text.equals("Observed block state at scan time. Growth or harvesting can change it.")) return "Observed at the time of scanning. Growth or harvesting can change it.";
		return text;
	}

	public static CompoundTag mobScan(ServerPlayer p, Mob m) {
		CompoundTag t = new CompoundTag();
		t.putBoolean("VanillaMob", true);
		t.putString("RegistryId", BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).toString());
		t.putString("Name", m.getType().getDescription().getString());
		t.putString("Habitat", home(p, null));
		t.putFloat("ScannedHealth", m.getHealth());
		t.putFloat("ScannedMaxHealth", m.getMaxHealth());
		t.putDouble("ScannedScale", m.getScale());
		// The full entity save serves only as a source. Just the listed keys that are present are
		// copied into Appearance, and each is copied so the two tags share no objects.
		CompoundTag saved = m.saveWithoutId(new CompoundTag()), appearance = new CompoundTag();
		for (String key : List.of("Variant", "variant", "CatType", "Color", "CollarColor", "RabbitType", "Size", "PuffState", "Type", "Age", "IsBaby", "Sitting", "Tame", "Saddle"))
			if (saved.contains(key)) appearance.put(key, saved.get(key).copy());
		// Appearance health is set to max health, while the current health is kept separately as
		// ScannedHealth.
		appearance.putFloat("Health", m.getMaxHealth());
		t.put("Appearance", appearance);
		trait(t, "Source: " + provider(BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).getNamespace()), "The game or mod this species comes from.");
		trait(t, "Spawn group: " + m.getType().getCategory().getName(), "The group this creature belongs to. Its natural habitat, light levels and surrounding conditions determine where it appears.");
		// Each attribute the mob actually has adds one trait formatted to two decimals in the root
		// locale. For example, a speed of 0.25 gives "Movement speed: 0.25". Attributes the mob
		// lacks are skipped.
		for (var a : java.util.List.of(java.util.Map.entry("Movement speed", Attributes.MOVEMENT_SPEED), java.util.Map.entry("Attack damage", Attributes.ATTACK_DAMAGE), java.util.Map.entry("Armour", Attributes.ARMOR), java.util.Map.entry("Follow range", Attributes.FOLLOW_RANGE))) {
			AttributeInstance instance = m.getAttribute(a.getValue());
			if (instance != null) trait(t, a.getKey() + ": " + String.format(Locale.ROOT, "%.2f", instance.getValue()), "Measured at the time of scanning, including any active effects.");
		}
		if (m.isBaby()) trait(t, "Juvenile", "The observed individual is a baby.");
		if (m instanceof net.minecraft.world.entity.animal.Animal) trait(t, "Breeding animal", "This species uses Minecraft's animal breeding system with its species-specific food and conditions.");
		if (m instanceof net.minecraft.world.entity.TamableAnimal pet) trait(t, pet.isTame() ? "Tamed" : "Tameable", "This species supports Minecraft taming; accepted food and behaviour depend on the species.");
		if (m instanceof net.minecraft.world.entity.animal.Cow) trait(t, "Milk source", "Use an empty bucket on an adult cow to collect milk.");
		if (m instanceof net.minecraft.world.entity.animal.Chicken) trait(t, "Egg laying", "Adult chickens periodically lay eggs.");
		if (m instanceof net.minecraft.world.entity.animal.Sheep) trait(t, "Wool", "Adult sheep can be sheared and regrow wool by eating grass.");
		if (m instanceof net.minecraft.world.entity.monster.Creeper) trait(t, "Explosive", "Creepers ignite near a target or when lit with flint and steel, then explode.");
		if (m instanceof net.minecraft.world.entity.monster.EnderMan) trait(t, "Teleportation", "Endermen can teleport and become aggressive when provoked or stared at.");
		if (m instanceof net.minecraft.world.entity.npc.Villager) trait(t, "Trading", "A villager's available trades depend on its profession and experience.");
		if (m instanceof net.minecraft.world.entity.animal.WaterAnimal) trait(t, "Aquatic", "This creature lives in water and needs suitable aquatic habitat.");
		// Genes are looked up by the full registry id, and null means no profile. Traits are
		// sorted so they appear in a stable order.
		var gene = VanillaGenes.profile(BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).toString());
		if (gene != null) for (var trait : gene.traits().stream().sorted().toList()) trait(t, "DNA: " + trait.label, "Can be inherited by hybrid offspring. " + trait.help);
		// The name tag is recorded per individual, but the discovery id stays the species id.
		if (m.hasCustomName()) trait(t, "Individual name: " + m.getCustomName().getString(), "This individual's name tag. The shared species entry can be renamed separately.");
		return t;
	}
	public static CompoundTag plantScan(ServerPlayer p, Plant plant) {
		BlockState s = plant.state(); CompoundTag t = new CompoundTag();
		// Habitat is resolved from the plant's own block rather than from the player's position.
		t.putBoolean("VanillaPlant", true); t.putString("RegistryId", BuiltInRegistries.BLOCK.getKey(s.getBlock()).toString()); t.putString("Name", s.getBlock().getName().getString()); t.putString("Habitat", home(p, plant.pos()));
		// Stores the full observed state, including properties, alongside the per-property traits
		// below.
		t.put("BlockState", NbtUtils.writeBlockState(s));
		trait(t, "Source: " + provider(BuiltInRegistries.BLOCK.getKey(s.getBlock()).getNamespace()), "The game or mod this plant comes from."); if (tree(s)) trait(t, "Tree / wood source", "Harvest logs for wood and collect saplings to grow more trees.");
		if (!s.getFluidState().isEmpty() || s.getBlock() instanceof WaterlilyBlock) trait(t, "Water habitat", "The observed plant grows in or on water.");
		// Wheat at age 3 of 7 gives "Growing crop" with the help text "…stage is 3 of 7.". At age
		// 7 it gives "Ready to harvest".
		if (s.getBlock() instanceof CropBlock c) trait(t, c.isMaxAge(s) ? "Ready to harvest" : "Growing crop", "This crop's current growth stage is " + c.getAge(s) + " of " + c.getMaxAge() + ".");
		if (s.is(Blocks.CACTUS) || s.is(Blocks.SWEET_BERRY_BUSH) || s.is(Blocks.WITHER_ROSE)) trait(t, "Contact hazard", "This plant can harm creatures that touch it under its normal Minecraft conditions.");
		if (s.getBlock() instanceof FlowerPotBlock) trait(t, "Potted plant", "This specimen is in a flower pot; it shares its discovery identity with the unpotted species.");
		// Adds one trait per block state property, for example "age: 3", in the order the state
		// lists them.
		for (var property : s.getProperties()) trait(t, property.getName() + ": " + String.valueOf(s.getValue(property)), "Observed at the time of scanning. Growth or harvesting can change it.");
        return t;
    }

    public static void observeMob(ServerPlayer p, Mob m) {
		// The mob is placed by its position and the block argument is null. observePlant does the
		// reverse.
		CompoundTag scan = mobScan(p, m); DiscoveryWorlds.at(p, scan, m.position(), null);
		DiscoveryService.observed(p, mobId(m), "mob", scan.getString("Name"), scan, true);
	}
    public static void observePlant(ServerPlayer p, Plant plant) {
		CompoundTag scan = plantScan(p, plant); DiscoveryWorlds.at(p, scan, null, plant.pos());
		// plantId keys the discovery, so potted, stripped and tree-part variants all record
		// against one species entry.
		DiscoveryService.observed(p, plantId(plant.state()), "plant", scan.getString("Name"), scan, true);
	}
	private VanillaScans() {}
}
