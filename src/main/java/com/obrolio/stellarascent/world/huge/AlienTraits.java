/*
 * Derives a fixed trait set for each generated species from its 64-bit seed, and checks whether a
 * trait set permits natural spawning under given day and light conditions. The Trait enum pairs
 * each trait with a base percentage, a display label and help text, and its declaration order
 * drives the first random stream. of() draws from several SplittableRandom streams, each seeded
 * from the species seed XORed with its own constant, so draws in one stage never shift the outcome
 * of another. It builds a candidate set, randomly keeps a subset, and then adds rare mutations and
 * morphology-linked traits that skip that thinning. spawnAllowed keeps no state and reads only the
 * traits it is given.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.universe.ProceduralUniverse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.SplittableRandom;

/** Deterministic, seed-derived traits for generated species. */
public final class AlienTraits {
    /**
     * The base loop in of() walks values() in declaration order and consumes one draw for each
     * constant with a positive chance. Inserting, reordering or switching a constant between zero
     * and non-zero chance therefore shifts every later draw and changes the traits of existing
     * seeds; a new zero-chance constant shifts nothing.
     */
    public enum Trait {
        EGG_LAYER(22, "Egg laying", "Lays a fertile species egg every 5–10 minutes. Place the egg to hatch the same species."),
        TELEPORTER(12, "Blink travel", "When threatened, attempts a safe short teleport. Never loads distant chunks."),
        WEAPON_USER(24, "Tool grasping", "Carries a generated weapon; its melee bonus contributes to actual attacks."),
        EXPLOSIVE(7, "Volatile defence", "A threatened wild adult flashes for two seconds before exploding. Retreat interrupts the fuse; tamed individuals suppress it."),
        RIDEABLE(27, "Rideable", "Right-click with an empty hand to mount. Move with WASD; Shift dismounts. Flying/swimming mounts: Space rises, Ctrl descends. Ground mounts: Space jumps."),
        TRADER(17, "Bartering", "Offer an emerald for the species' preferred material. Limited stock replenishes over time."),
        TAMEABLE(31, "Tameable", "Feed amethyst shards to gain trust. A bonded animal follows its owner; sneak with a shard to toggle staying."),
        HERDING(35, "Herd instinct", "Spawns in small groups and follows nearby members of its species."),
        CANNIBAL(8, "Cannibalism", "Hunts other individuals of its own species when wild; heals after a successful bite."),
        SHAPESHIFTER(9, "Mimic skin", "Periodically takes the visible form of a vanilla creature. Its identity, health and traits remain unchanged."),
        WEBBER(9, "Silk snare", "Melee bites slow prey for four seconds."),
        WITHERING(6, "Necrotic bite", "Melee attacks inflict four seconds of Wither."),
        BLINDING(9, "Ink defence", "A successful bite briefly blinds its target."),
        LEVITATING(6, "Buoyant venom", "Melee attacks lift prey for two seconds."),
        INCENDIARY(9, "Ember glands", "Melee strikes set prey alight for four seconds."),
        HUNGER(8, "Parasitic bite", "Melee strikes inflict ten seconds of hunger."),
        THORNS(13, "Defensive spines", "Returns two damage to a living attacker, at most once per second."),
        SUN_SENSITIVE(12, "Sun sensitivity", "Exposed daylight ignites the body. Shelter and water protect it."),
        WATER_SENSITIVE(8, "Water aversion", "Takes damage while soaked. Aquatic species cannot inherit this trait."),
        GRAZER(26, "Grazing", "Eats grass while injured, restores health and leaves dirt. Respects mobGriefing."),
        SCAVENGER(14, "Scavenging", "Picks up nearby dropped equipment and can equip better weapons or armour."),
        CLIMBER(16, "Climbing limbs", "Climbs a wall while pushing against it."),
        LEAPER(18, "Powerful leap", "Native jump strength is increased by 40–100 percent."),
        SLOW_FALL(16, "Gliding membrane", "Reduces falling speed and fall damage."),
        HEAVY(17, "Anchored stance", "Resists knockback and explosions through native attributes."),
        CHARGER(13, "Charge attack", "Accelerates toward visible prey when eight to twenty blocks away."),
        SPITTER(14, "Projectile spit", "Fires a native snowball at visible prey; a direct hit deals two damage."),
        PACK_GUARD(16, "Pack defence", "Calls nearby members of its species to retaliate against an attacker."),
        SHY(23, "Shy temperament", "Flees nearby players when wild and not fighting."),
        CURIOUS(28, "Curiosity", "Approaches nearby players to investigate when not fighting."),
        /**
         * The three spawn-time traits have zero chance so the base loop skips them; the six-way
         * switch in of() assigns at most one of them.
         */
        NOCTURNAL_SPAWN(0, "Night emergence", "Natural spawning requires night. Commands and hatched eggs bypass this restriction."),
        DIURNAL_SPAWN(0, "Day emergence", "Natural spawning requires daylight. Commands and hatched eggs bypass this restriction."),
        DARK_SPAWN(0, "Cave emergence", "Natural spawning requires light level at most seven, even during daytime."),
        ECHOLOCATION(14, "Echolocation", "Has a longer native detection range."),
        REACH(15, "Long stride", "Steps over taller terrain using the native step-height attribute."),
        FROST_BITE(8, "Chilling bite", "Adds freezing ticks and weakness on melee hits."),
        LIFE_STEAL(7, "Sanguine feeding", "Successful melee attacks restore one health point."),
        REGEN_SLEEP(18, "Restful sleep", "Periodically rests while safe, healing slowly; wakes when hurt."),
        SPLITTER(5, "Fission", "A wild adult killed in combat leaves two smaller offspring, once per lineage."),
        CALLER(18, "Social calling", "Answers another nearby member of its species with a contact call."),
        BROODER(17, "Brooding instinct", "Egg layers lay more slowly but their offspring hatch with extra health."),
        LUMINOUS_DEFENCE(9, "Warning display", "Glows briefly when injured, making the animal visible through nearby cover."),
        POISON_IMMUNE(16, "Antitoxin blood", "Rejects Poison effects, including tipped arrows and venomous bites."),
        AMPHIBIOUS(18, "Air sacs", "Breathes underwater as well as in air, without drowning."),
        MEDIC(8, "Healing pollen", "Every five seconds restores one health point to up to three injured members of its species within eight blocks."),
        CLEANSING(11, "Purging metabolism", "Removes one harmful status effect every five seconds."),
        MAGNETIC(7, "Magnetic gathering", "Pulls up to six nearby dropped items toward itself once per second, within six blocks."),
        ELECTRIC(9, "Static discharge", "When struck, shocks the attacker and up to two nearby hostile creatures. One discharge per two seconds."),
        SHOVING_BITE(15, "Ramming bite", "Successful melee attacks knock prey backwards."),
        NIGHT_SIGHT(19, "Night sight", "Grants native Night Vision to its rider while mounted."),
        MOLT(12, "Moulting plates", "Sheds a scute every five minutes while healthy; costs one health point."),
        INTIMIDATING(10, "Threat roar", "Roars at visible prey within twelve blocks every five seconds, briefly weakening it."),
        ADRENALINE(17, "Adrenal response", "Injury below half health gives a short burst of native Speed."),
        HARDENING(14, "Reactive shell", "Injury below half health grants brief Resistance."),
        FOOD_MOTIVATED(23, "Food curiosity", "Approaches players holding wheat or seeds within twelve blocks, unless fighting or being ridden."),
        COUNTER_BLINK(7, "Escape blink", "Attempts a safe short teleport when struck, at most once every four seconds. Suppressed while ridden."),
        /**
         * WATCHED_MOVER and UNWATCHED_MOVER come only from the single ecology draw in of(), so a
         * species never gets both.
         */
        WATCHED_MOVER(0, "Attention powered", "Moves voluntarily only while a nearby player is looking directly at it with a clear view. Gravity still applies."),
        UNWATCHED_MOVER(0, "Unseen stalker", "Stops voluntary movement when watched by any nearby player with a clear view. Moves again when all look away."),
        /**
         * Zero here only keeps these out of the base loop; their real percentages are the matching
         * entries of the parallel chance array in of().
         */
        MILKABLE(0, "Milk glands", "Use an empty bucket to collect milk. Each individual needs one minute to replenish."),
        FISH_HUNTER(0, "Fish hunter", "Wild adults hunt vanilla fish and aquatic aliens of other species within twenty blocks."),
        OMNIPREDATOR(0, "Indiscriminate hunter", "Wild adults hunt nearby living creatures, including other aliens. Docile species spare players. Bonded animals suppress hunting; creative players and pets are protected."),
        ALIEN_HUNTER(0, "Alien predator", "Wild adults hunt other alien species within twenty blocks."),
        FLORA_BROWSER(0, "Alien herbivore", "Seeks mature alien plants, eats their growth and heals. Hazardous plants can retaliate. Respects mobGriefing."),
        POLLINATOR(0, "Alien pollinator", "Visits alien plants and accelerates their regrowth. The plant rewards its visitor with healing."),
        PLANT_WARDEN(0, "Plant symbiosis", "Restores health near mature alien plants and helps nearby injured wildlife recover."),
        CLEANER(0, "Cleaning symbiosis", "Approaches nearby injured vanilla animals and other alien species, healing them once every five seconds."),
        PREDATOR_SHY(0, "Predator awareness", "Flees nearby creatures currently hunting it, including other aliens."),
        /**
         * These six traits come from the novelty stream, and BLIND_ECHOLOCATION is dropped again
         * when the set holds any of the sixteen conflicting traits.
         */
        BLIND_ECHOLOCATION(0, "Blind echolocation", "Cannot see creatures. Investigates footsteps, splashes, impacts and block sounds for four seconds. Sneaking footsteps are silent; wool blocks vibrations. Only fresh nearby sounds allow attacks."),
        SPECIES_RESOURCE(0, "Inherited resource", "Every adult of this species drops one fixed, seed-selected survival item when killed. The scanner identifies it."),
        SPORE_DEFENCE(0, "Drowsy spores", "When hurt, releases visible spores that slow nearby enemies for three seconds. Ten-second cooldown; bonded creatures suppress it."),
        RAIN_DRINKER(0, "Rain drinking", "Exposed ordinary rain heals one health point per second. Shelter stops this benefit; acid rain does not heal."),
        STARTLE_CAMOUFLAGE(0, "Startle camouflage", "Becomes invisible for three seconds when injured. Ten-second cooldown; its movement and sounds can still reveal it."),
        SPRING_HIDE(0, "Spring hide", "Leaps away from an attacker when injured on the ground. Five-second cooldown; disabled while ridden."),
        /**
         * Positive chances after the zero-chance block still join the base loop, so these three
         * consume draws after every earlier positive-chance trait.
         */
        PHOTOSYNTHESIS(20, "Daylight healing", "Recovers one health point every two seconds in exposed daylight."),
        REGENERATION(12, "Rapid regeneration", "Recovers half a health point every 1.5 seconds when injured."),
        VENOM(15, "Venomous bite", "Melee attacks inflict five seconds of Poison."),
        ARMOUR_PLATING(18, "Armour plating", "Native armour reduces incoming damage."),
        THERMAL_IMMUNITY(8, "Thermal immunity", "Immune to fire and lava damage."),
        BIOLUMINESCENCE(18, "Bioluminescence", "Luminous markings illuminate nearby terrain."),
        TUNNELLING(8, "Terrain tunnelling", "Can dig beneath itself while roaming. Restricted to land species."),
        /**
         * These traits are added after thinning, from their own rolls or the morphology plan, so
         * the 55% selection loop never removes them.
         */
        RAPID_REPLICATION(0, "Runaway replication", "Rare asexual reproduction: healthy adults bud every 10-20 seconds without food or a mate. Buds mature in 30 seconds and inherit the complete DNA. Crowding slows growth; only loaded habitats reproduce."),
        BERSERKER(0, "Universal aggression", "Attacks every nearby living creature, including its own species, pets and its keeper. Overrides docility and bonding; creative and spectator players remain exempt."),
        SELF_DEFENCE(0, "Self defence", "An otherwise peaceful creature retaliates against any living attacker, including projectile shooters. It does not hunt unprovoked."),
        LOYAL_COMPANION(0, "Loyal companion", "Once tamed, defends its keeper, attacks their targets, and can sit or follow. Teleports safely to a distant keeper. Requires Tameable."),
        OUTSIDER_AGGRESSION(0, "Outsider aggression", "Attacks other living creatures, but never its own species. Clones and members of the same hybrid lineage are recognised as kin. Creative and spectator players remain exempt."),
        WOOLLY(0, "Wool coat", "Adults can be sheared for wool. The coat regrows after five minutes."),
        ARROW_SHOT(0, "Arrow volley", "Fires arrows at visible prey within twenty blocks."),
        FIREBALL(0, "Fireball glands", "Fires small fireballs at visible prey; shots can ignite their target."),
        WIND_BLAST(0, "Wind pulse", "Sends a gust at visible prey within sixteen blocks, dealing damage and pushing it away."),
        SONIC_BOOM(0, "Sonic pulse", "Strikes visible prey within sixteen blocks with a damaging sound wave."),
        GUARDIAN_BEAM(0, "Focused beam", "Channels a visible beam at prey for two seconds before dealing damage. Losing sight interrupts it."),
        UNDEAD(0, "Undead physiology", "Breathes without air; healing and harming magic have reversed effects."),
        SNOW_TRAIL(0, "Snow trail", "Leaves snow on suitable ground in freezing climates. Respects mobGriefing."),
        INK_CLOUD(0, "Ink cloud", "Releases ink and blinds an attacker when injured. Five-second cooldown."),
        /**
         * SPEAKER is decided only by AlienSpeech.speaks and consumes no draw from the base stream.
         */
        SPEAKER(0, "Spoken language", "A rare species that speaks aloud: greetings, replies, warnings and occasional remarks. Its voice is inherited. Nearby listeners can enable subtitles; right-click to talk. Speech has an eight-second cooldown."),
        BASKING(0, "Solar basking", "Heals one health every five seconds while standing still in daylight."),
        FILTER_FEEDER(0, "Filter feeding", "Heals one health every five seconds while resting underwater."),
        KIN_RALLY(0, "Rally call", "While injured, calls to up to three nearby kin, giving them a brief speed boost every five seconds."),
        /**
         * Traits from here down are added only through the morphology plan switches at the end of
         * of().
         */
        DISPLAY_FRILL(0, "Display frill", "A patterned neck fan spreads during alert displays and relaxes while resting."),
        FEATHERED(0, "Layered plumage", "Overlapping mantle feathers and a tail fan form an inherited silhouette."),
        FRINGED_GILLS(0, "External gill fans", "Branching gill filaments move gently with the head."),
        DORSAL_SAIL(0, "Dorsal sail", "A ribbed, patterned sail grows directly from the back."),
        CHEEK_POUCHES(0, "Cheek pouches", "Paired expandable cheek pouches swell during sniffing and feeding displays."),
        SAND_STRIDER(0, "Sand strider", "Gains Speed while standing on sand or red sand. The benefit lasts up to three seconds after leaving."),
        DEFENSIVE_CURL(0, "Defensive curl", "A stationary, grounded creature tucks down and gains Resistance while it has no attack target."),
        FIN_FRINGE(0, "Rayed fin fringe", "A patterned fan of flexible rays grows from the flanks and moves while swimming."),
        EYE_STALKS(0, "Raised eye stalks", "Paired sensory stalks carry additional blinking eyes above the head."),
        HOOKED_CLAWS(0, "Hooked climbing claws", "Curved claws can grip walls and climb while touching a vertical surface."),
        DUSK_RUNNER(0, "Dusk runner", "Gains Speed in light level seven or below. The benefit fades within three seconds of leaving the dark."),
        PALMATE_FEET(0, "Palmate feet", "Wide membranes join the toes of the inherited feet."),
        LURE_FILAMENT(0, "Sensory lure", "A flexible, bulb-tipped sensory filament arches from the forehead."),
        FAN_TAIL(0, "Display tail fan", "A broad ribbed fan grows from the rump and sways with the body."),
        CURRENT_RIDER(0, "Current rider", "Gains Dolphins Grace while in water, lingering for up to three seconds after leaving water."),
        VIBRISSAE(0, "Sensory whiskers", "Paired, articulated whisker fans grow from the muzzle and twitch while investigating."),
        ANTLER_CROWN(0, "Branching antlers", "A forked crown grows from the skull and follows head movement."),
        QUILL_MANTLE(0, "Quill mantle", "Overlapping rows of ridged quills extend from the back."),
        VENT_SACS(0, "Throat air sacs", "Paired throat sacs gently pulse with breathing and calling."),
        PADDLE_TAIL(0, "Paddle tail", "A broad, ribbed tail blade sways from the rump."),
        PETAL_CREST(0, "Petal crest", "Layered petal-shaped head fins flex during displays."),
        MUDSKIPPER(0, "Mud runner", "Gains Speed while grounded on mud, packed mud or clay; the boost lasts three seconds."),
        FROST_WALKER(0, "Cold-adapted feet", "Gains Speed on snow or ice and sheds freezing buildup once per second."),
        SHOALING(0, "Shoal instinct", "While safe underwater, steers towards up to six nearby kin without crowding them."),
        BROOD_TENDER(0, "Brood tending", "Every five seconds heals up to three injured juvenile kin within eight blocks."),
        ALARM_MARK(0, "Alarm dust", "Marks a living attacker with Glowing for five seconds; four-second cooldown."),
        STEADY_CARRIER(0, "Sheltering saddle", "Grants a living rider brief Resistance while standing on solid ground.");

        /**
         * chance is a percentage tested as nextInt(100) < chance, so 22 means draws 0 to 21 pass,
         * 22 in 100 seeds; 0 keeps the trait out of the base loop.
         */
        public final int chance; public final String label; public final String help;

        Trait(int chance, String label, String help) {
            this.chance = chance; this.label = label; this.help = help;
        }
    }

    /** Derives a species' traits from its seed; the same seed always yields the same set. */
    public static EnumSet<Trait> of(long seed, int limbs, boolean aquatic) {
        // The base stream covers the per-trait loop and then the spawn-time switch, so the switch
        // draw depends on how many positive-chance traits come before it.
        SplittableRandom r = new SplittableRandom(seed ^ 0x5452414954535631L);
        EnumSet<Trait> set = EnumSet.noneOf(Trait.class);
        // Every positive-chance trait consumes a draw whatever the outcome, so each trait's
        // inclusion is independent of the others.
        for (Trait t : Trait.values()) if (t.chance > 0 && r.nextInt(100) < t.chance) set.add(t);
        // Values 0 to 2 each add one spawn restriction, and 3 to 5 add none, so half of all seeds
        // start with exactly one restriction and the rest with none.
        switch (r.nextInt(6)) {
            case 0 -> set.add(Trait.NOCTURNAL_SPAWN);
            case 1 -> set.add(Trait.DIURNAL_SPAWN);
            case 2 -> set.add(Trait.DARK_SPAWN);
            default -> {}
        }
        // Aquatic species lose WATER_SENSITIVE after the draws, so this removal leaves the stream
        // position unchanged.
        if (aquatic) set.remove(Trait.WATER_SENSITIVE);
        // A species with fewer than two limbs cannot keep WEAPON_USER.
        if (limbs < 2) set.remove(Trait.WEAPON_USER);
        // SHY and CURIOUS are opposite behaviours, and SHY wins when both were rolled.
        if (set.contains(Trait.SHY)) set.remove(Trait.CURIOUS);
        // BROODER only modifies egg laying, so it is dropped from candidates that lack EGG_LAYER.
        if (!set.contains(Trait.EGG_LAYER)) set.remove(Trait.BROODER);

        if (AlienSpeech.speaks(seed)) set.add(Trait.SPEAKER);

        // Rare attention-driven movement (1% each), then independent ecological roles from the same stream.
        SplittableRandom ecology = new SplittableRandom(ProceduralUniverse.mix(seed ^ 0x45434f4c4f475936L));
        // watching lies in 0 to 99: 0 adds WATCHED_MOVER, 1 adds UNWATCHED_MOVER, and the other 98
        // values add neither.
        int watching = ecology.nextInt(100);
        if (watching == 0) set.add(Trait.WATCHED_MOVER);
        else if (watching == 1) set.add(Trait.UNWATCHED_MOVER);
        // extra and the chance array below are parallel: index i in one pairs with index i in the
        // other, so both must change together. Appending at the end keeps earlier draws for
        // existing seeds.
        Trait[] extra = {Trait.MILKABLE, Trait.FISH_HUNTER, Trait.OMNIPREDATOR, Trait.ALIEN_HUNTER, Trait.FLORA_BROWSER,
                Trait.POLLINATOR, Trait.PLANT_WARDEN, Trait.CLEANER, Trait.PREDATOR_SHY};
        int[] chance = {4, 12, 3, 8, 18, 14, 7, 8, 17};
        // Each entry consumes one ecology draw in array order; for example FLORA_BROWSER at index
        // 4 passes when its draw is below 18.
        for (int i = 0; i < extra.length; i++) if (ecology.nextInt(100) < chance[i]) set.add(extra[i]);
        // Hunters never also browse, pollinate or clean.
        if (set.contains(Trait.OMNIPREDATOR) || set.contains(Trait.ALIEN_HUNTER) || set.contains(Trait.FISH_HUNTER)) {
            // This runs on the candidate set before thinning, so a selected hunter can never carry
            // these three roles.
            set.remove(Trait.FLORA_BROWSER); set.remove(Trait.POLLINATOR); set.remove(Trait.CLEANER);
        }

        // The novelty stream makes six rolls in fixed order, always consuming each draw, so
        // removing one trait later never alters the others.
        SplittableRandom novelty = new SplittableRandom(ProceduralUniverse.mix(seed ^ 0x4e4f56454c545931L));
        if (novelty.nextInt(100) < 12) set.add(Trait.BLIND_ECHOLOCATION);
        if (novelty.nextInt(100) < 34) set.add(Trait.SPECIES_RESOURCE);
        if (novelty.nextInt(100) < 11) set.add(Trait.SPORE_DEFENCE);
        if (novelty.nextInt(100) < 14) set.add(Trait.RAIN_DRINKER);
        if (novelty.nextInt(100) < 10) set.add(Trait.STARTLE_CAMOUFLAGE);
        if (novelty.nextInt(100) < 13) set.add(Trait.SPRING_HIDE);
        // The BLIND_ECHOLOCATION roll still consumed its draw; this only discards the result when
        // any of the sixteen listed traits is already a candidate.
        if (!Collections.disjoint(set, EnumSet.of(Trait.SHY, Trait.CURIOUS, Trait.ECHOLOCATION, Trait.WATCHED_MOVER, Trait.UNWATCHED_MOVER, Trait.CANNIBAL, Trait.HERDING, Trait.FOOD_MOTIVATED, Trait.FISH_HUNTER, Trait.OMNIPREDATOR, Trait.ALIEN_HUNTER, Trait.FLORA_BROWSER, Trait.POLLINATOR, Trait.PLANT_WARDEN, Trait.CLEANER, Trait.PREDATOR_SHY))) set.remove(Trait.BLIND_ECHOLOCATION);

        // Keep one random candidate, then keep drawing more with a 55% chance each.
        ArrayList<Trait> pool = new ArrayList<>(set); EnumSet<Trait> selected = EnumSet.noneOf(Trait.class);
        // The count stream is seeded straight from the XORed seed without ProceduralUniverse.mix,
        // unlike the ecology and novelty streams.
        SplittableRandom count = new SplittableRandom(seed ^ 0x434f554e54313737L);
        // SplittableRandom.nextInt rejects a bound of zero, so an empty pool gets SPECIES_RESOURCE
        // to guarantee at least one selected trait.
        if (pool.isEmpty()) pool.add(Trait.SPECIES_RESOURCE);
        // The pool follows EnumSet declaration order, which keeps index draws reproducible. The
        // first pick always happens, and each later pick needs a 0.55 roll; with five candidates,
        // exactly one is kept 45% of the time and all five about 9% of the time (0.55^4).
        do selected.add(pool.remove(count.nextInt(pool.size())));
        while (!pool.isEmpty() && count.nextDouble() < 0.55);
        // Thinning can keep BROODER but drop EGG_LAYER; EGG_LAYER then replaces BROODER, so the
        // count stays the same and BROODER never stands alone.
        if (selected.contains(Trait.BROODER) && !selected.contains(Trait.EGG_LAYER)) { selected.remove(Trait.BROODER); selected.add(Trait.EGG_LAYER); }
        // THERMAL_IMMUNITY overrides SUN_SENSITIVE, and this check is made only on the thinned
        // selection.
        if (selected.contains(Trait.THERMAL_IMMUNITY)) selected.remove(Trait.SUN_SENSITIVE);
        // Rare seed-owned mutations, each with its own roll.
        SplittableRandom outbreak = new SplittableRandom(seed ^ 0x5245504c49434154L);
        // Odds are 1 in 500, 1 in 200, 1 in 8 and 1 in 150; all four draws are taken in order
        // regardless of results, so each roll stays independent.
        if (outbreak.nextInt(500) == 0) selected.add(Trait.RAPID_REPLICATION);
        if (outbreak.nextInt(200) == 0) selected.add(Trait.BERSERKER);
        if (outbreak.nextInt(8) == 0) selected.add(Trait.SELF_DEFENCE);
        if (outbreak.nextInt(150) == 0) selected.add(Trait.OUTSIDER_AGGRESSION);
        // LOYAL_COMPANION needs TAMEABLE to survive thinning and then a one-in-three roll from a
        // separate stream, so only a third of tameable species get it.
        if (selected.contains(Trait.TAMEABLE) && new SplittableRandom(seed ^ 0x434f4d50414e494fL).nextInt(3) == 0) selected.add(Trait.LOYAL_COMPANION);
        // Each morphology block is gated by its own AlienMorphology check, and the five blocks
        // cover separate plan ranges (38–45, 46–53, 54–61, 62–69, 70–85), so a plan value matches
        // at most one case. Additions here skip the earlier exclusion rules, and adding a trait
        // already present leaves the set unchanged.
        if (AlienMorphology.expanded(seed)) switch (AlienMorphology.plan(seed)) {
            case 38 -> selected.add(Trait.DISPLAY_FRILL);
            case 39 -> selected.add(Trait.RAIN_DRINKER);
            case 40, 41 -> selected.add(Trait.FEATHERED);
            case 42 -> selected.add(Trait.FRINGED_GILLS);
            case 43 -> selected.add(Trait.FILTER_FEEDER);
            case 44 -> selected.add(Trait.KIN_RALLY);
            case 45 -> selected.add(Trait.BASKING);
            default -> {}
        }
        if (AlienMorphology.frontier(seed)) switch (AlienMorphology.plan(seed)) {
            case 46 -> selected.add(Trait.SELF_DEFENCE);
            case 47 -> selected.add(Trait.ARMOUR_PLATING);
            case 48 -> selected.add(Trait.FILTER_FEEDER);
            case 49 -> selected.add(Trait.FRINGED_GILLS);
            case 50 -> selected.add(Trait.DEFENSIVE_CURL);
            case 51 -> selected.add(Trait.DORSAL_SAIL);
            case 52 -> selected.add(Trait.SAND_STRIDER);
            case 53 -> selected.add(Trait.CHEEK_POUCHES);
            default -> {}
        }
        if (AlienMorphology.tidal(seed)) switch (AlienMorphology.plan(seed)) {
            // Two plan values map to FIN_FRINGE here, so this block adds seven distinct traits
            // across eight cases.
            case 54, 57 -> selected.add(Trait.FIN_FRINGE); case 55 -> selected.add(Trait.REGENERATION);
            case 56 -> selected.add(Trait.EYE_STALKS); case 58 -> selected.add(Trait.DUSK_RUNNER);
            case 59 -> selected.add(Trait.HOOKED_CLAWS); case 60 -> selected.add(Trait.AMPHIBIOUS);
            case 61 -> selected.add(Trait.STARTLE_CAMOUFLAGE); default -> {}
        }
        if (AlienMorphology.grove(seed)) switch (AlienMorphology.plan(seed)) {
            case 62 -> selected.add(Trait.HOOKED_CLAWS); case 63 -> selected.add(Trait.FAN_TAIL);
            // Some grove plans add two traits together, such as webbed feet with underwater
            // breathing.
            case 64 -> { selected.add(Trait.PALMATE_FEET); selected.add(Trait.AMPHIBIOUS); }
            case 65 -> { selected.add(Trait.DISPLAY_FRILL); selected.add(Trait.HOOKED_CLAWS); }
            case 66 -> selected.add(Trait.CURRENT_RIDER); case 67 -> selected.add(Trait.LURE_FILAMENT);
            case 68 -> { selected.add(Trait.SAND_STRIDER); selected.add(Trait.LEAPER); }
            case 69 -> selected.add(Trait.FRINGED_GILLS); default -> {}
        }
        if (AlienMorphology.wilds(seed)) switch (AlienMorphology.plan(seed)) {
            case 70 -> { selected.add(Trait.VIBRISSAE); selected.add(Trait.BROOD_TENDER); }
            case 71 -> selected.add(Trait.ANTLER_CROWN); case 72 -> selected.add(Trait.VENT_SACS);
            case 73 -> { selected.add(Trait.QUILL_MANTLE); selected.add(Trait.ALARM_MARK); }
            case 74 -> selected.add(Trait.PADDLE_TAIL); case 75 -> selected.add(Trait.PETAL_CREST);
            // Plan 76 pairs STEADY_CARRIER with RIDEABLE, so the rider-resistance trait always
            // comes with a way to mount.
            case 76 -> { selected.add(Trait.STEADY_CARRIER); selected.add(Trait.RIDEABLE); }
            case 77 -> selected.add(Trait.VIBRISSAE); case 78 -> { selected.add(Trait.MUDSKIPPER); selected.add(Trait.AMPHIBIOUS); }
            case 79 -> { selected.add(Trait.PETAL_CREST); selected.add(Trait.SHOALING); }
            case 80 -> selected.add(Trait.BROOD_TENDER); case 81 -> selected.add(Trait.VENT_SACS);
            case 82 -> selected.add(Trait.PETAL_CREST); case 83 -> selected.add(Trait.SHOALING);
            case 84 -> selected.add(Trait.FROST_WALKER); case 85 -> { selected.add(Trait.PADDLE_TAIL); selected.add(Trait.VIBRISSAE); }
            default -> {}
        }
        // The returned EnumSet was built in this call, so a caller may change it without affecting
        // other species; the same seed, limbs and aquatic flag always give equal sets.
        return selected;
    }

    /**
     * Each line blocks spawning only when its trait is present, so an empty set always allows
     * spawning. For example SUN_SENSITIVE with day true and light 12 fails, while light 5 passes.
     * A set holding both NOCTURNAL_SPAWN and DIURNAL_SPAWN could never pass, though of() never
     * produces that pair.
     */
    public static boolean spawnAllowed(Set<Trait> traits, boolean day, int light) {
        return (!traits.contains(Trait.SUN_SENSITIVE) || !day || light <= 7)
                && (!traits.contains(Trait.NOCTURNAL_SPAWN) || !day)
                && (!traits.contains(Trait.DIURNAL_SPAWN) || day)
                && (!traits.contains(Trait.DARK_SPAWN) || light <= 7);
    }

    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private AlienTraits() {}
}
