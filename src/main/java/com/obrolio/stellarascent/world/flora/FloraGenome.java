/*
 * Builds plant genomes deterministically from a seed and a version number, then answers questions
 * about them. The static of(seed, version) factory uses a single SplittableRandom seeded through
 * mix() to pick, in a fixed order, a form, a set of traits, colours, sizes and a name, and passes
 * them to the canonical record constructor. The version limits which forms and traits may be drawn
 * and which form-specific traits are added. The instance methods has, dangerous, open and
 * regrowTicks read only the immutable trait set, so a genome can be shared freely once it is
 * built.
 */
package com.obrolio.stellarascent.world.flora;

import com.obrolio.stellarascent.world.genetics.AnimalInheritance;
import com.obrolio.stellarascent.world.genetics.BotanicalInheritance;

import java.awt.Color;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.SplittableRandom;

/**
 * Immutable genome record in which the colour components (stem, foliage, bloom, accent) are 24-bit
 * RGB values with no alpha. The two trailing components always hold non-null inheritance data,
 * because the compact constructor rejects null.
 */
public record FloraGenome(long seed, Form form, Habitat habitat,
        Set<Trait> traits, int stem, int foliage, int bloom, int accent,
        int branches, int petals, int leafShape, int pattern, double height,
        double spread, double curl, String name, int generation,
        AnimalInheritance animal,
        BotanicalInheritance botanical) {
    /**
     * Shortcut used by the factory: it chains through the next constructor with
     * AnimalInheritance.EMPTY, which then supplies BotanicalInheritance.EMPTY.
     */
    public FloraGenome(long seed, Form form, Habitat habitat,
            Set<Trait> traits, int stem, int foliage, int bloom, int accent,
            int branches, int petals, int leafShape, int pattern,
            double height, double spread, double curl, String name,
            int generation) {
        this(seed, form, habitat, traits, stem, foliage, bloom, accent,
                branches, petals, leafShape, pattern, height, spread, curl,
                name, generation, AnimalInheritance.EMPTY);
    }

    /**
     * Keeps the given animal inheritance and defaults the botanical inheritance to
     * BotanicalInheritance.EMPTY.
     */
    public FloraGenome(long seed, Form form, Habitat habitat,
            Set<Trait> traits, int stem, int foliage, int bloom, int accent,
            int branches, int petals, int leafShape, int pattern,
            double height, double spread, double curl, String name,
            int generation, AnimalInheritance animal) {
        this(seed, form, habitat, traits, stem, foliage, bloom, accent,
                branches, petals, leafShape, pattern, height, spread, curl,
                name, generation, animal, BotanicalInheritance.EMPTY);
    }

    /**
     * Every constructor ends here, so each genome carries its own unmodifiable trait set, whatever
     * set the caller passed.
     */
    public FloraGenome {
        // Set.copyOf throws NullPointerException for a null set or a null element, so traits can
        // never be null or contain null.
        traits = Set.copyOf(traits);
        animal = Objects.requireNonNull(animal);
        botanical = Objects.requireNonNull(botanical);
    }

    /**
     * Habitat is decided by form alone in of(); no random draw affects it.
     */
    public enum Habitat {MEADOW, ARID, SHADE, AQUATIC}
    /**
     * Declaration order is significant: of() draws from a prefix of values(), so older versions
     * see only the first 12, 36, 44, 52, 60 or 68 forms. Adding or reordering constants changes
     * the genome produced by existing seeds.
     */
    public enum Form {
        FLOWER, FERN, FUNGUS, SHRUB,
        CANOPY, CACTUS, SPIRAL, PITCHER,
        FLYTRAP, CORAL, KELP, LANTERN,
        ROSETTE, PALM, BAMBOO, REED,
        THISTLE, ORCHID, LILY, SUNBURST,
        HANGING_BELLS, FAN, RIBBON, TUBE_SPONGE,
        SEA_FAN, ANEMONE, CUSHION, BRAIN_FUNGUS,
        SHELF_FUNGUS, STINKHORN, PUFFBALL, BOTTLE_TREE,
        BAOBAB, MANGROVE, TENDRIL, CRYSTAL_BLOOM,
        LOTUS, FOXGLOVE, SEED_CLOCK, AGAVE,
        TREE_FERN, UMBRELLA_TREE, BLADDER_KELP, EARTH_STAR,
        BROMELIAD, SUNDEW, HELICONIA, PROTEA,
        DRAGON_TREE, CANDLE_CACTUS, HORSETAIL, LACE_FUNGUS,
        CALLA, SNAPDRAGON, BLEEDING_HEART, PASSIONFLOWER,
        CYCAD, PANDANUS, GIANT_RHUBARB, CORDYCEPS,
        LUPIN, COLUMBINE, HIBISCUS, BIRD_OF_PARADISE,
        WELWITSCHIA, MOREL, STAGHORN_FERN, BUTTRESS_TREE,
        MONSTERA, COTTON_GRASS, BOTTLEBRUSH, WATER_HYACINTH,
        STONE_ROSE, SPIRAL_GINGER, BANKSIA, GHOST_PIPE,
        OYSTER_FUNGUS, CHANDELIER_ALOE, BALLOON_VINE, RABBIT_FOOT_FERN,
        UMBRELLA_SEDGE, WEEPING_WILLOW, KEEL_KELP, SPIDER_LILY
    }

    /**
     * Declaration order is significant here too. of() rolls each trait by index over a
     * version-dependent prefix (17, 42, 48, 52, 56, 60, 72 or all 74), and the edible-fruit check
     * relies on SWIFT_FRUIT through MINER_FRUIT staying contiguous.
     */
    public enum Trait {
        THORNS("Thorns", "Sharp stems deal contact damage. Sneaking does not protect you."),
        TOXIC_SAP("Toxic sap", "Touching or harvesting this plant applies Poison for six seconds."),
        STICKY("Adhesive resin", "Contact slows movement for two seconds."),
        CARNIVORE("Snap trap", "A mature trap bites creatures touching it, then closes while it recovers."),
        SPORES("Irritant spores", "Contact releases spores that cause temporary blindness."),
        STING("Stinging hairs", "Contact inflicts Weakness for eight seconds."),
        EDIBLE("Edible fruit", "Harvest ripe produce and eat it to restore four hunger points."),
        HEALING("Medicinal nectar", "Eating its harvested produce also restores four health points."),
        ANTIDOTE("Antitoxin", "Eating its produce removes Poison and Weakness."),
        LUMINOUS("Bioluminescence", "The open, mature plant emits real level-11 block light."),
        NIGHT_BLOOM("Night bloom", "Flowers open and become harvestable at night; they close during daylight."),
        DAY_BLOOM("Day bloom", "Flowers open and become harvestable during the day; they close at night."),
        RAPID_GROWTH("Rapid growth", "Regrows a harvested crop in half the usual time."),
        TOUCH_SENSOR("Touch sensitive", "Contact produces a short redstone signal of strength 15."),
        SPRINGY("Spring leaves", "Contact lifts creatures along the plant's outward direction."),
        WATER_BREATHING("Gill nectar", "Eating its produce grants thirty seconds of Water Breathing."),
        WARMING("Ember nectar", "Eating its produce grants thirty seconds of Fire Resistance."),
        WITHERING("Withering sap", "Touch applies Wither for four seconds."),
        ELECTRIC("Electrostatic discharge", "Touch deals two damage and briefly slows the victim."),
        CHILLING("Cryogenic sap", "Touch adds six seconds of freezing buildup."),
        NAUSEATING("Disorienting pollen", "Touch causes eight seconds of Nausea."),
        SAP_HUNGER("Digestive parasite", "Touch causes eight seconds of Hunger."),
        MARKING("Luminous pollen", "Touch marks creatures with Glowing for ten seconds."),
        LEVITATING("Buoyant spores", "Touch grants two seconds of Levitation."),
        FATIGUING("Numbing resin", "Touch causes six seconds of Mining Fatigue."),
        REPELLENT("Repelling tendrils", "Touch pushes creatures away from the plant."),
        LEECHING("Blood-fed growth", "Contact drains two health; a successful bite advances the next growth stage."),
        AIR_POCKET("Oxygen vesicles", "Contact restores forty air ticks to submerged creatures."),
        FIRE_DAMPING("Quenching gel", "Contact extinguishes creatures that are on fire."),
        CLEANSING("Cleansing leaves", "Contact removes Poison, Weakness and Nausea."),
        SWIFT_FRUIT("Fleetfruit", "Eating produce grants thirty seconds of Speed."),
        STRONG_FRUIT("Warrior nectar", "Eating produce grants thirty seconds of Strength."),
        NIGHT_FRUIT("Nightglass nectar", "Eating produce grants one minute of Night Vision."),
        JUMP_FRUIT("Springfruit", "Eating produce grants thirty seconds of Jump Boost."),
        REGEN_FRUIT("Restorative pulp", "Eating produce grants ten seconds of Regeneration."),
        ARMOR_FRUIT("Barkskin nectar", "Eating produce grants thirty seconds of Resistance."),
        INVISIBLE_FRUIT("Ghostfruit", "Eating produce grants fifteen seconds of Invisibility."),
        FEATHER_FRUIT("Featherfruit", "Eating produce grants thirty seconds of Slow Falling."),
        GOLDEN_FRUIT("Heartfruit", "Eating produce grants two absorption hearts for thirty seconds."),
        MINER_FRUIT("Miner's nectar", "Eating produce grants thirty seconds of Haste."),
        FIBROUS("Spinnable fibre", "Each ripe harvest also yields two pieces of String."),
        RESINOUS("Elastic resin", "Each ripe harvest also yields one Slimeball."),
        TOUCH_FOLD("Folding leaflets", "Contact folds the leaflets for three seconds before they gently reopen."),
        SEED_PODS("Rattling seed pods", "Mature harvests yield one to three wheat seeds in addition to the cutting."),
        FEATHER_LEAVES("Feather leaves", "Contact grants three seconds of Slow Falling."),
        SERRATED_LEAVES("Sawtooth leaves", "Deeply notched leaf margins form a recognisable inherited silhouette."),
        DOUBLE_BLOOM("Double corolla", "Flowers grow a second, smaller tier of petals."),
        NECTAR_GUIDES("Nectar guides", "Strong contrasting veins guide visitors towards the centre of each flower."),
        VARIEGATED("Variegated leaves", "Cream margins and pale bands follow the inherited leaf shape."),
        STORAGE_ROOTS("Storage roots", "Exposed rounded storage roots grow from the base of the stem."),
        FRUIT_CLUSTERS("Berry clusters", "Connected clusters of ripe berries yield two sweet berries at each mature harvest."),
        SOOTHING_POLLEN("Soothing pollen", "Contact grants four seconds of Regeneration, with the usual plant contact cooldown."),
        HOODED_BLOOM("Hooded bloom", "A cupped protective hood encloses the flower centre."),
        BANDED_STEMS("Banded stems", "Contrasting rings and node markings follow the inherited stems."),
        ROOT_TUBERS("Edible tubers", "Visible swollen roots yield two potatoes with each mature harvest."),
        SHADE_LOVER("Shade-adapted growth", "Regrows twice as quickly in light level seven or below. Combines with Rapid growth."),
        BUTTRESS_ROOTS("Buttress roots", "Broad supporting root fins join the base of the main stem."),
        PAPERY_BRACTS("Papery bracts", "Overlapping protective coloured bracts surround the lower stem."),
        SPECKLED_PETALS("Freckled petals", "Distinct clusters of contrasting freckles mark the petals."),
        LANTERN_FRUIT("Lantern fruit", "Hanging fruit pods yield two glow berries with each mature harvest."),
        WAXY_LEAVES("Waxy margins", "Thick contrasting margins outline the leaves."),
        FENESTRATED_LEAVES("Windowed leaves", "Broad leaf blades have genuine gaps between their connected lobes."),
        CORK_BARK("Cork ribs", "Raised ridges and contrasting plates follow the lower stem."),
        CATKIN_TASSELS("Catkin tassels", "Pendant chains of florets sway from connected stalks."),
        FLOAT_BLADDERS("Float bladders", "Paired gas vesicles grow at stem nodes."),
        CROZIER_TIPS("Coiled shoots", "Young curled fronds rise from the base."),
        POLLEN_FEAST("Fortunate pollen", "Contact grants twenty seconds of Luck and releases a small pollen puff."),
        CUSHION_STEMS("Cushion stems", "Contact clears accumulated fall distance without launching the visitor."),
        STARCH_FRUIT("Starchy pulp", "Eating ripe produce restores two extra hunger points."),
        MINERAL_NODULES("Mineral nodules", "Visible chalky nodules yield two Bone Meal with a ripe harvest."),
        AROMATIC_OIL("Aromatic oil", "Ripe harvests yield one Honeycomb from visible amber resin beads."),
        SPORE_PRINT("Spore fruiting", "Ripe harvests yield two seed-selected red or brown mushrooms."),
        AIR_PRODUCER("Air-producing foliage", "Fully grown plants release one unit of air every ten seconds. Requires at least 8% air pressure to survive and produce. Many plants are needed to sustain a garden; compressors preserve this minimum when recovering garden air."),
        VACUUM_HARDY("Vacuum hardy", "Survives and grows without atmospheric air. This does not allow air-producing foliage to generate air in a vacuum.");

        /**
         * Short display name of the trait.
         */
        public final String title;
        /**
         * Player-facing description of the trait's effect.
         */
        public final String help;
        Trait(String title, String help) {
            this.title = title;
            this.help = help;
        }
    }

    /**
     * Uses version 1, which gives the oldest generation with the smallest form and trait pools.
     */
    public static FloraGenome of(long seed) {
        return of(seed, 1);
    }

    /**
     * Any version at or below 1 acts as 1, and any version above 8 acts as 8. The order of the r
     * calls below fixes the result, so inserting, removing or reordering a draw changes every
     * later value for every seed.
     */
    public static FloraGenome of(long seed, int version) {
        // Version 2 and above switches to the lower trait probability, the larger leaf-shape and
        // pattern ranges, and the modern trait fix-ups.
        boolean modern = version >= 2;
        // Clamps the version into the range 1 to 8; for example version 12 gives generation 8 and
        // version 0 gives 1.
        int generation = version >= 8 ? 8 : version >= 7 ? 7
                : version >= 6 ? 6 : version >= 5 ? 5
                : version >= 4 ? 4 : version >= 3 ? 3 : modern ? 2 : 1;
        // The seed goes through mix() first, so nearby seeds such as 41 and 42 start unrelated
        // random streams.
        SplittableRandom r = new SplittableRandom(mix(seed));
        // Older versions only draw from the forms that existed at that version.
        Form form = Form.values()[r.nextInt(version >= 7 ? Form.values().length
                : version >= 6 ? 68 : version >= 5 ? 60 : version >= 4 ? 52
                : version >= 3 ? 44
                : modern ? 36 : 12)];
        // Forms not listed in the three explicit cases grow in MEADOW.
        Habitat habitat = switch (form) {
            case FUNGUS, BRAIN_FUNGUS, SHELF_FUNGUS, STINKHORN, PUFFBALL,
                    EARTH_STAR, LACE_FUNGUS, CORDYCEPS, MOREL,
                    STAGHORN_FERN, MONSTERA, GHOST_PIPE, OYSTER_FUNGUS,
                    RABBIT_FOOT_FERN -> Habitat.SHADE;
            case CACTUS, CUSHION, BOTTLE_TREE, BAOBAB, AGAVE,
                    DRAGON_TREE, CANDLE_CACTUS, WELWITSCHIA, STONE_ROSE,
                    CHANDELIER_ALOE -> Habitat.ARID;
            case CORAL, KELP, LILY, TUBE_SPONGE, SEA_FAN, ANEMONE,
                    LOTUS, BLADDER_KELP, WATER_HYACINTH, KEEL_KELP ->
                    Habitat.AQUATIC;
            default -> Habitat.MEADOW;
        };

        // Form-specific traits are added by fixed rules, while the remaining traits come from
        // independent random rolls, one for each trait index in the version's prefix.
        EnumSet<Trait> traits = EnumSet.noneOf(Trait.class);
        // These three form traits apply at every version, ahead of the random rolls.
        if (form == Form.PITCHER || form == Form.FLYTRAP) traits.add(Trait.CARNIVORE);
        if (form == Form.CACTUS) traits.add(Trait.THORNS);
        if (form == Form.LANTERN) traits.add(Trait.LUMINOUS);
        // Random traits are drawn only from those available at the given version.
        for (int i = 0; i < (version >= 8 ? Trait.values().length
                : version >= 7 ? 72
                : version >= 6 ? 60 : version >= 5 ? 56
                : version >= 4 ? 52 : version >= 3 ? 48
                : modern ? 42 : 17); i++) {
            // One nextDouble is consumed for each index whether or not the trait is added, so the
            // length of the prefix shifts every later draw. Each trait has a 7.5% chance on modern
            // versions and 14% on version 1.
            if (r.nextDouble() < (modern ? 0.075 : 0.14)) traits.add(Trait.values()[i]);
        }
        if (modern) {
            if (form == Form.BAMBOO || form == Form.REED || form == Form.RIBBON) traits.add(Trait.FIBROUS);
            if (form == Form.PUFFBALL || form == Form.STINKHORN) traits.add(Trait.SPORES);
            if (form == Form.THISTLE || form == Form.CRYSTAL_BLOOM) traits.add(Trait.THORNS);
            if (form == Form.ANEMONE) traits.add(Trait.REPELLENT);
            if (form == Form.TUBE_SPONGE) traits.add(Trait.AIR_POCKET);
            // This runs after the form additions, so AIR_POCKET survives only on aquatic plants,
            // including one that rolled it at random.
            if (habitat != Habitat.AQUATIC) traits.remove(Trait.AIR_POCKET);
            // CLEANSING removes the harmful contact traits that its own effect clears, so a plant
            // never carries both.
            if (traits.contains(Trait.CLEANSING)) {
                traits.remove(Trait.TOXIC_SAP);
                traits.remove(Trait.STING);
                traits.remove(Trait.NAUSEATING);
            }
            if (traits.contains(Trait.FIRE_DAMPING)) traits.remove(Trait.CHILLING);
            // Any fruit trait from SWIFT_FRUIT to MINER_FRUIT, compared by ordinal, makes the
            // plant edible so its produce can be eaten.
            if (traits.stream().anyMatch(t -> t.ordinal() >= Trait.SWIFT_FRUIT.ordinal()
                    && t.ordinal() <= Trait.MINER_FRUIT.ordinal())) {
                traits.add(Trait.EDIBLE);
            }
        }
        // These version-gated additions come after the modern fix-ups, so those removals never
        // strip them.
        if (version >= 7) {
            switch (form) {
                case MONSTERA -> traits.add(Trait.FENESTRATED_LEAVES);
                case COTTON_GRASS -> traits.add(Trait.CUSHION_STEMS);
                case BOTTLEBRUSH -> traits.add(Trait.POLLEN_FEAST);
                case WATER_HYACINTH, KEEL_KELP -> traits.add(Trait.FLOAT_BLADDERS);
                case STONE_ROSE -> traits.add(Trait.MINERAL_NODULES);
                case SPIRAL_GINGER, SPIDER_LILY -> traits.add(Trait.WAXY_LEAVES);
                case BANKSIA, WEEPING_WILLOW -> traits.add(Trait.CORK_BARK);
                case GHOST_PIPE -> traits.add(Trait.SHADE_LOVER);
                case OYSTER_FUNGUS -> traits.add(Trait.SPORE_PRINT);
                case CHANDELIER_ALOE -> traits.add(Trait.AROMATIC_OIL);
                case BALLOON_VINE -> traits.add(Trait.STARCH_FRUIT);
                case RABBIT_FOOT_FERN -> traits.add(Trait.CROZIER_TIPS);
                case UMBRELLA_SEDGE -> traits.add(Trait.CATKIN_TASSELS);
                default -> {
                }
            }
            // Starchy pulp is only useful on edible produce, so it implies EDIBLE.
            if (traits.contains(Trait.STARCH_FRUIT)) traits.add(Trait.EDIBLE);
        }
        if (version >= 6) {
            if (form == Form.BUTTRESS_TREE) traits.add(Trait.BUTTRESS_ROOTS);
            if (form == Form.BIRD_OF_PARADISE) traits.add(Trait.PAPERY_BRACTS);
            if (form == Form.HIBISCUS) traits.add(Trait.SPECKLED_PETALS);
            if (form == Form.STAGHORN_FERN) traits.add(Trait.LANTERN_FRUIT);
        }
        if (version >= 5) {
            if (form == Form.CALLA) traits.add(Trait.HOODED_BLOOM);
            if (form == Form.CYCAD) traits.add(Trait.BANDED_STEMS);
            if (form == Form.GIANT_RHUBARB) traits.add(Trait.ROOT_TUBERS);
            if (form == Form.CORDYCEPS) traits.add(Trait.SHADE_LOVER);
        }
        if (version >= 4) {
            if (form == Form.SUNDEW) traits.add(Trait.STICKY);
            if (form == Form.CANDLE_CACTUS) traits.add(Trait.THORNS);
            if (form == Form.BROMELIAD) traits.add(Trait.VARIEGATED);
            if (form == Form.PROTEA) traits.add(Trait.SOOTHING_POLLEN);
        }
        // When both bloom traits are rolled, night bloom wins, so open() never sees both on a
        // genome built here.
        if (traits.contains(Trait.NIGHT_BLOOM)) traits.remove(Trait.DAY_BLOOM);
        // These effects trigger on eating produce, so each one implies EDIBLE at every version.
        if (traits.contains(Trait.HEALING) || traits.contains(Trait.ANTIDOTE)
                || traits.contains(Trait.WATER_BREATHING)
                || traits.contains(Trait.WARMING)) {
            traits.add(Trait.EDIBLE);
        }
        // Guarantees at least one trait; a version-1 roll that yields nothing still ends up
        // edible.
        if (traits.isEmpty()) traits.add(Trait.EDIBLE);

        // All four colours derive from one base hue. Offsets above 1 wrap inside color(), so hue
        // 0.8 gives an accent at 1.25, which becomes 0.25.
        float hue = (float) r.nextDouble();
        float sat = (float) r.nextDouble(0.30, 0.72);
        float lum = (float) r.nextDouble(0.38, 0.75);
        // Stem colour uses a darker, less saturated variant of the foliage colour.
        int stem = color(hue + 0.07f, sat * 0.70f, lum * 0.55f);
        int leaf = color(hue, sat, lum);
        // Bloom hue sits 0.18 to 0.65 away from the leaf hue, so flowers contrast with their
        // foliage; saturation and brightness are fixed.
        int flower = color(hue + (float) r.nextDouble(0.18, 0.65), 0.55f, 0.93f);
        int accent = color(hue + 0.45f, 0.30f, 0.98f);
        // Height bands: small forms fall in 0.5 to 1.05, tree-like forms in 1.8 to 3.1, giant
        // rhubarb in 0.9 to 1.5, and every other form in 0.8 to 1.7. The upper bound is exclusive.
        double height = switch (form) {
            case FLOWER, FERN, FLYTRAP, CORAL, ROSETTE, LILY, CUSHION, BRAIN_FUNGUS, PUFFBALL
                    -> r.nextDouble(0.5, 1.05);
            case CANOPY, KELP, PALM, BAMBOO, BOTTLE_TREE, BAOBAB, MANGROVE,
                    TREE_FERN, UMBRELLA_TREE, BLADDER_KELP, DRAGON_TREE,
                    CANDLE_CACTUS, HORSETAIL, CYCAD, PANDANUS,
                    BUTTRESS_TREE, WEEPING_WILLOW -> r.nextDouble(1.8, 3.1);
            case GIANT_RHUBARB -> r.nextDouble(0.9, 1.5);
            default -> r.nextDouble(0.8, 1.7);
        };

        String[] first = {"Auri", "Vela", "Iri", "Soli", "Mora", "Nym", "Tala", "Oph", "Zephi", "Ulu", "Astra", "Kora", "Echi", "Lumi", "Sera", "Thal"};
        String[] second = {"moss", "bell", "frond", "bloom", "crown", "cup", "spire", "leaf", "veil", "thorn", "reed", "fern", "cap", "petal", "root", "coral"};
        // Two random syllables plus a four-character base-36 tag from the mixed seed. Padding with
        // "0000" keeps substring(0, 4) valid when the unsigned value has fewer than four digits;
        // for example a mixed value of 35 gives "z" then "z000".
        String name = first[r.nextInt(first.length)] + second[r.nextInt(second.length)] + " " + (Long.toUnsignedString(mix(seed), 36) + "0000").substring(0, 4);
        // Upper bounds are exclusive: branches 3 to 8, petals 4 to 10, leaf shape 0 to 23 (0 to 7
        // on version 1), pattern 0 to 31 (0 to 5), spread 0.48 to 0.95, and curl from -0.5 to 0.5.
        return new FloraGenome(seed, form, habitat, Set.copyOf(traits), stem, leaf, flower, accent,
                r.nextInt(3, 9), r.nextInt(4, 11), r.nextInt(modern ? 24 : 8), r.nextInt(modern ? 32 : 6), height, r.nextDouble(0.48, 0.95),
                r.nextDouble(-0.5, 0.5), name, generation);
    }

    public boolean has(Trait t) { return traits.contains(t); }
    /**
     * True when the plant has at least one of the twelve traits listed below, which are those
     * whose contact or harvest harms a creature.
     */
    public boolean dangerous() {
        return traits.stream().anyMatch(t -> t == Trait.THORNS || t == Trait.TOXIC_SAP || t == Trait.CARNIVORE
                || t == Trait.SPORES || t == Trait.STING || t == Trait.WITHERING
                || t == Trait.ELECTRIC || t == Trait.CHILLING || t == Trait.NAUSEATING
                || t == Trait.SAP_HUNGER || t == Trait.FATIGUING || t == Trait.LEECHING);
    }

    /**
     * Takes a game time in ticks with a 24000-tick day. floorMod keeps negative times inside 0 to
     * 23999. Night is 13000 to 22999, so time 30000 becomes 6000, which is day.
     */
    public boolean open(long time) {
        long day = Math.floorMod(time, 24000);
        boolean night = day >= 13000 && day < 23000;
        // A plant with neither bloom trait is always open. A night bloomer is open only at night,
        // and a day bloomer only outside it.
        return (!has(Trait.NIGHT_BLOOM) || night) && (!has(Trait.DAY_BLOOM) || !night);
    }

    public int regrowTicks(int light) {
        // Shade-adapted plants halve the base time at light 7 or below, on top of rapid growth.
        // For example, a plant with both traits at light 5 gets 1200 / 2 = 600 ticks.
        return has(Trait.SHADE_LOVER) && light <= 7 ? regrowTicks() / 2 : regrowTicks();
    }

    /**
     * Base regrow time in ticks; rapid growth halves it from 2400 to 1200.
     */
    public int regrowTicks() { return has(Trait.RAPID_GROWTH) ? 1_200 : 2_400; }

    // SplitMix64 finalizer: spreads the seed bits evenly.
    public static long mix(long n) {
        // Used both to seed the generator in of() and for the base-36 name tag, so the tag and the
        // random stream come from the same mixed value.
        n = (n ^ (n >>> 30)) * 0xBF58476D1CE4E5B9L;
        n = (n ^ (n >>> 27)) * 0x94D049BB133111EBL;
        return n ^ (n >>> 31);
    }

    private static int color(float h, float s, float v) {
        // Subtracting the floor wraps any hue into the range 0 to 1, and the mask drops the alpha
        // byte that HSBtoRGB sets, leaving a 24-bit RGB value.
        return Color.HSBtoRGB(h - (float) Math.floor(h), s, v) & 0xFFFFFF;
    }
}
