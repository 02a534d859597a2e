/*
 * Derives a boss's body plan and anatomy traits from a 64-bit seed, with the same seed always
 * giving the same result because each draw uses a fresh SplittableRandom seeded from it. Seeds
 * whose upper 32 bits carry one of five family tags, built by the *Seed helpers, map to fixed plan
 * ranges from 38 to 85. Other seeds draw a plan from 0 to 21. of rolls every trait at random and,
 * for tagged seeds, overwrites selected fields with values chosen by that plan.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.SplittableRandom;

/** Layered alien anatomy traits for procedural bosses. */
public record AlienMorphology(
		int skull, int eyes, int pupils, int jaw, int dentition, int tongue, int hands, int digits,
		int limbShape, int torso, int wings, int tail, int skin, int fins, int gait, int habit, int neck, int muzzle, int ear, int ornament) {

	/**
	 * Number of plans the untagged path of plan can return: 0–13 directly and 14–21 through the
	 * 45% branch.
	 */
	public static final int PLANS = 22;
	/**
	 * Size of PLAN_NAMES; the highest plan, 85, comes from a wilds seed whose low nibble is 0xF.
	 */
	public static final int TOTAL_PLANS = 86;
	/**
	 * Indexed by plan number, so the entry order must stay in step with the ranges plan returns
	 * and with the plan checks in of and AlienMountGeometry.
	 */
	public static final String[] PLAN_NAMES = {
			"humanoid", "quadruped", "radial crawler", "serpent", "winged biped", "tentacled swimmer",
			"three-headed stalker", "fish", "bird", "dragon", "insect", "crustacean", "manta",
			"gastropod", "tortoise", "arachnid", "scorpion", "centipede", "amphibian", "mantis", "armadillo",
			"root walker", "mammoth", "mosasaur", "sauropod", "pterosaur", "sabre-tooth", "tyrannosaur",
			"stegosaur", "ankylosaur", "ceratopsian", "ichthyosaur", "plesiosaur", "dunkleosteus",
			"meganeura", "trilobite", "ground sloth", "terror bird", "shield beetle", "velvet worm",
			"lunar moth", "seedwing",
			"reef seahorse", "chambered nautilus", "dune hopper", "stilt grazer",
			"hammerhead swimmer", "reef lobster", "bell jellyfish", "ribbon ray",
			"scale pangolin", "sailback grazer", "ground strider", "star-nosed burrower", "reef cuttlefish",
			"tidal sea star", "horseshoe crab", "ribbon eel", "glasswing lacewing", "canopy sloth",
			"sailfin newt", "thornback chameleon", "tufted jumping spider", "lantern cicada", "glass frog",
			"frilled gecko", "sailfin pipefish", "fanfin angler", "tufted jerboa", "ribbon nudibranch",
			"mossback tapir", "prism stag", "lantern skink", "quill boar", "disc glider", "petal mantid",
			"shovel beetle", "dusk bat", "armoured mudskipper", "leaf sea dragon", "feather star",
			"comb jelly", "coiled fanworm", "glass shrimp", "spiral ram", "ribbon stoat"};

	/**
	 * Each family test compares the whole upper 32 bits against a different value, so at most one
	 * matches. A tagged seed's plan is its family base plus its low form bits; for example,
	 * tidalSeed(w, 3) gives 54 + 3 = 57.
	 */
	public static int plan(long seed) {
		if (wilds(seed)) return 70 + (int) (seed & 0xFL);
		if (grove(seed)) return 62 + (int) (seed & 0x7L);
		if (tidal(seed)) return 54 + (int) (seed & 0x7L);
		if (frontier(seed)) return 46 + (int) (seed & 0x7L);
		if (expanded(seed)) return 38 + (int) (seed & 0x7L);
		// Untagged seeds start from a uniform roll of 0–13.
		int r = new SplittableRandom(seed).nextInt(14);
		// Plan 9 survives only when an independent roll hits 0 out of 20, so about 95% of its
		// rolls become plan 8.
		if (r == 9 && new SplittableRandom(seed ^ 0x445241474F4EL).nextInt(20) != 0) r = 8;
		// For plans 0, 1, 2, 3, 6, 11 and 13, a third stream replaces the roll with 14–21 in 45 of
		// 100 cases; all other plans, including a demoted 8, are kept.
		if (r == 0 || r == 1 || r == 2 || r == 3 || r == 6 || r == 11 || r == 13) {
			SplittableRandom t = new SplittableRandom(seed ^ 0x534B454C45544F4EL);
			if (t.nextInt(100) < 45) return 14 + t.nextInt(8);
		}
		return r;
	}

	public static boolean wilds(long seed) { return (seed & 0xFFFF_FFFF_0000_0000L) == 0x554E_5637_0000_0000L; }
	/**
	 * Keeps world bits 4–31 and puts the form in the low nibble, so plan(wildsSeed(w, f)) is 70 +
	 * (f & 0xF); & binds tighter than |, so only the form is masked.
	 */
	public static long wildsSeed(long world, int form) { return 0x554E_5637_0000_0000L | (world & 0xFFFF_FFF0L) | form & 0xF; }
	public static boolean wildsAquatic(int plan) { return plan >= 78 && plan <= 83; }
	public static boolean wildsFlying(int plan) { return plan == 74 || plan == 75 || plan == 77; }
	public static boolean grove(long seed) { return (seed & 0xFFFF_FFFF_0000_0000L) == 0x554E_5636_0000_0000L; }
	/**
	 * Same layout as wildsSeed but with a three-bit form, giving grove plans 62–69; form 9 wraps
	 * to 1.
	 */
	public static long groveSeed(long world, int form) { return 0x554E_5636_0000_0000L | (world & 0xFFFF_FFF8L) | form & 7; }
	public static boolean tidal(long seed) { return (seed & 0xFFFF_FFFF_0000_0000L) == 0x554E_5635_0000_0000L; }
	public static long tidalSeed(long world, int form) { return 0x554E_5635_0000_0000L | (world & 0xFFFF_FFF8L) | form & 7; }
	public static boolean frontier(long seed) { return (seed & 0xFFFF_FFFF_0000_0000L) == 0x554E_5634_0000_0000L; }
	public static long frontierSeed(long world, int form) { return 0x554E_5634_0000_0000L | (world & 0xFFFF_FFF8L) | form & 7; }
	public static boolean expanded(long seed) { return (seed & 0xFFFF_FFFF_0000_0000L) == 0x554E_5633_0000_0000L; }
	public static long expandedSeed(long world, int form) { return 0x554E_5633_0000_0000L | (world & 0xFFFF_FFF8L) | form & 7; }

	/**
	 * Rolls all twenty traits in record order from one stream, so reordering the draws would
	 * change every boss for existing seeds. Each value runs from 0 to bound−1 (skin 0–11, for
	 * example), except digits, which is offset to 2–5.
	 */
	public static AlienMorphology of(long seed) {
		SplittableRandom r = new SplittableRandom(seed ^ 0x4F5247414E563553L);
		AlienMorphology m = new AlienMorphology(
				r.nextInt(8), r.nextInt(7), r.nextInt(5), r.nextInt(8), r.nextInt(7), r.nextInt(4),
				r.nextInt(6), 2 + r.nextInt(4), r.nextInt(5), r.nextInt(6), r.nextInt(5), r.nextInt(7),
				r.nextInt(12), r.nextInt(5), r.nextInt(4), r.nextInt(7), r.nextInt(4), r.nextInt(5), r.nextInt(6), r.nextInt(8));
		// The plan fixes the head features, hands, wings and tail. Limb shape, torso, skin, fins,
		// habit and ornament keep their rolls, and gait is forced to 1 for plans 72 and 85. For
		// example, plan 75 gets skull 2, eyes 4, hands 5 and wings 2.
		if (wilds(seed)) { int p = plan(seed);
			return new AlienMorphology(p == 75 || p == 76 || p == 83 ? 2 : 1, p == 75 || p == 76 ? 4 : p >= 78 && p <= 83 ? 5 : 0,
					0, p == 77 ? 2 : 0, 1, 0, p == 75 || p == 76 || p == 83 ? 5 : 0, 4, m.limbShape, m.torso,
					p == 77 ? 1 : 2, p == 85 ? 4 : 0, m.skin, m.fins, p == 72 || p == 85 ? 1 : m.gait,
					m.habit, 0, p == 70 ? 3 : 0, p == 77 ? 1 : 3, m.ornament); }
		// Plan 68 alone gets skull 3, three digits and gait 2; wings and tail are fixed here
		// rather than rolled.
		if (grove(seed)) { int p = plan(seed);
			return new AlienMorphology(p == 62 || p == 63 ? 2 : p == 68 ? 3 : 1, p == 62 ? 4 : p == 66 || p == 67 ? 5 : 0,
					0, p == 63 || p == 66 ? 2 : 0, 0, 0, p == 64 ? 4 : p == 62 || p == 63 ? 5 : 0, p == 68 ? 3 : 4,
					m.limbShape, m.torso, p == 63 ? 2 : 0, 0, m.skin, m.fins, p == 68 ? 2 : m.gait, m.habit, 0, 0, 3, m.ornament); }
		// Keeps the rolled tail and, except for plan 58, the rolled wings; plan 59 gets one hand,
		// three digits and gait 3.
		if (tidal(seed)) { int p = plan(seed);
			return new AlienMorphology(p == 58 ? 2 : p == 61 ? 7 : 1, p == 54 || p == 57 || p == 60 ? 5 : p == 58 ? 4 : 0,
					0, p == 58 ? 2 : 0, 0, 0, p == 59 ? 1 : p == 58 || p == 61 ? 5 : 4, p == 59 ? 3 : p == 61 ? 5 : 4,
					m.limbShape, m.torso, p == 58 ? 2 : m.wings, m.tail, m.skin, m.fins, p == 59 ? 3 : m.gait,
					m.habit, 0, 0, 3, m.ornament); }
		// Keeps the rolled hands, the rolled wings and, except for plan 49, the rolled tail; plans
		// 46–49 get eyes 5.
		if (frontier(seed)) { int p = plan(seed);
			return new AlienMorphology(p == 47 ? 2 : p == 52 ? 4 : 1, p <= 49 ? 5 : 0, 0, p == 47 ? 1 : p == 52 ? 3 : 0,
					1, 0, m.hands, p == 53 ? 5 : 3, m.limbShape, m.torso, m.wings, p == 49 ? 4 : m.tail,
					m.skin, m.fins, p == 52 ? 2 : m.gait, m.habit, 0, p == 53 ? 3 : 0, 3, m.ornament); }
		// A seed outside the five families returns its purely random traits.
		if (!expanded(seed)) return m;
		int p = plan(seed);
		// Expanded plans 38–45 keep their rolled hands, digits, tail and gait, and their rolled
		// wings except for plan 40; neck is 2 only for plan 45.
		return new AlienMorphology(
				p == 38 || p == 39 || p == 40 || p == 41 ? 2 : p == 42 ? 1 : p == 44 ? 3 : 1,
				p == 38 || p == 40 || p == 41 ? 4 : p == 42 ? 5 : 0, 0, p == 38 ? 1 : p == 39 || p == 40 || p == 41 || p == 42 ? 2 : 0,
				p == 38 ? 0 : 1, p == 39 || p == 40 ? 1 : 0, m.hands, m.digits, m.limbShape, m.torso,
				p == 40 ? 2 : m.wings, m.tail, m.skin, m.fins, m.gait, m.habit, p == 45 ? 2 : 0, p == 42 ? 2 : 0,
				p == 44 ? 1 : 3, m.ornament);
	}

	/**
	 * Habit 6, which of can roll, and any other value outside 0–5 fall to the default.
	 */
	public String behaviour() {
		return switch (habit) { case 0 -> "runner: frequent fast roaming"; case 1 -> "tail display: broad rhythmic swishes"; case 2 -> "courtship dance: pauses and steps"; case 3 -> "spinner: turns during display"; case 4 -> "hopper: repeated ground jumps"; case 5 -> "sprinter: short speed bursts"; default -> "watchful: pauses to survey"; };
	}
}
