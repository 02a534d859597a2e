/*
 * Holds an alien's temperament as six bounded integers and turns it into animation cues. A seed
 * gives a repeatable base temperament, and a trait set then overrides some values, so one genome
 * always yields the same personality. label picks a single dominant temperament, and help maps
 * that label to display text. idle, blink and breath take the game time or entity age plus a
 * per-individual number, so aliens sharing one personality still move out of step.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.universe.ProceduralUniverse;

import java.util.Set;
import java.util.SplittableRandom;

public record AlienPersonality(int curiosity, int energy, int sociability, int caution, int gesture, int cadence) {
    /**
     * Four scores and cadence are clamped to 0..100; gesture wraps into 0..3, so -1 becomes 3.
     */
    public AlienPersonality {
        curiosity = AlienPersonality.bound(curiosity);
        energy = AlienPersonality.bound(energy);
        sociability = AlienPersonality.bound(sociability);
        caution = AlienPersonality.bound(caution);
        gesture = Math.floorMod(gesture, 4);
        cadence = AlienPersonality.bound(cadence);
    }

    private static int bound(int value) {
        return Math.clamp(value, 0, 100);
    }

    public static AlienPersonality of(long seed, Set<AlienTraits.Trait> traits) {
        // XOR with a fixed constant separates this random stream from others seeded with the same
        // value, and nextInt with an upper bound of 91 yields at most 90.
        SplittableRandom random = new SplittableRandom(seed ^ 0x504552534f4e4131L);
        int curious = random.nextInt(20, 91);
        int energy = random.nextInt(20, 91);
        int social = random.nextInt(15, 91);
        int careful = random.nextInt(15, 91);
        return AlienPersonality.express(new AlienPersonality(curious, energy, social, careful, random.nextInt(4), random.nextInt(20, 91)), traits);
    }

    /**
     * Overrides run in order, so later ones win: SHY with CURIOUS gives curiosity 90, HERDING with
     * CANNIBAL gives sociability 10, and CHARGER with REGEN_SLEEP gives energy 25.
     */
    public static AlienPersonality express(AlienPersonality inherited, Set<AlienTraits.Trait> traits) {
        int curious = inherited.curiosity;
        int energy = inherited.energy;
        int social = inherited.sociability;
        int careful = inherited.caution;
        if (traits.contains(AlienTraits.Trait.SHY)) {
            careful = 90;
            curious = 25;
        }
        if (traits.contains(AlienTraits.Trait.CURIOUS) || traits.contains(AlienTraits.Trait.FOOD_MOTIVATED)) {
            curious = 90;
        }
        if (traits.contains(AlienTraits.Trait.HERDING) || traits.contains(AlienTraits.Trait.CALLER)) {
            social = 90;
        }
        if (traits.contains(AlienTraits.Trait.CANNIBAL)) {
            social = 10;
        }
        if (traits.contains(AlienTraits.Trait.CHARGER) || traits.contains(AlienTraits.Trait.LEAPER)) {
            energy = 85;
        }
        if (traits.contains(AlienTraits.Trait.REGEN_SLEEP)) {
            energy = 25;
        }
        return new AlienPersonality(curious, energy, social, careful, inherited.gesture, inherited.cadence);
    }

    public String label() {
        // Checks run in priority order, so caution 80 with curiosity 90 still reads "cautious";
        // "watchful" applies only when no threshold matches and gesture isn't 2.
        return this.caution > 78 ? "cautious" : (this.curiosity > 78 ? "inquisitive" : (this.sociability > 78 ? "sociable" : (this.energy > 75 ? "lively" : (this.energy < 35 ? "unhurried" : (this.gesture == 2 ? "fastidious" : "watchful")))));
    }

    public String help() {
        return switch (this.label()) {
            case "cautious" -> "Frequently pauses to survey its surroundings. Approaches carefully rather than displaying near strangers.";
            case "inquisitive" -> "Studies nearby visitors, tilts its head and investigates with a short sniffing display when safe.";
            case "sociable" -> "Often gives tail and head displays. Members of one species share a temperament, with individual timing.";
            case "lively" -> "Shorter rests and more frequent active displays. Ears, feelers and tails remain expressive while moving.";
            case "unhurried" -> "Takes longer, relaxed pauses and breathes slowly when safe. Danger and riding interrupt resting.";
            case "fastidious" -> "Regularly pauses to preen or tidy its appendages when safe.";
            default -> "Alternates exploration with attentive pauses and slow head turns.";
        };
    }

    /**
     * Returns 0 when unsafe or outside the active window. The window repeats every 240 + 3 ×
     * cadence ticks (cadence 50 gives 390) and lasts 75 ticks for low-energy aliens, 35 for the
     * rest. Inside the window, it returns a code chosen by visitor presence, then temperament,
     * then gesture.
     */
    public int idle(long time, long individual, boolean visitor, boolean safe) {
        if (!safe) {
            return 0;
        }
        long period = 240 + this.cadence * 3;
        // The unsigned shift keeps the per-individual offset non-negative.
        long offset = ProceduralUniverse.mix(individual) >>> 1;
        int phase = (int)Math.floorMod(time + offset, period);
        int duration = this.energy < 35 ? 75 : 35;
        if (phase >= duration) {
            return 0;
        }
        if (visitor) {
            if (this.caution > 78) {
                return 12;
            }
            if (this.curiosity > 65) {
                return 9;
            }
            return 12;
        }
        if (this.energy < 35) {
            return 10;
        }
        if (this.sociability > 78) {
            return 2;
        }
        return this.gesture == 0 ? 9 : (this.gesture == 1 ? 12 : (this.gesture == 2 ? 11 : 10));
    }

    public double blink(double age, long individual, boolean resting) {
        if (resting) {
            return 0.94;
        }
        long salt = ProceduralUniverse.mix(individual);
        // The period runs from 75 to 169 ticks per individual, and the shifted salt sets where in
        // that period the first blink falls.
        int period = 75 + Math.floorMod(salt, 95);
        double phase = ((age + (double)Math.floorMod(salt >>> 16, period)) % (double)period + (double)period) % (double)period;
        // A blink is half a sine over 6 ticks, rising to 1 at phase 3 and back to 0 at phase 6.
        return phase < 6.0 ? Math.sin(phase / 6.0 * Math.PI) : 0.0;
    }

    public double breath(double age, long individual) {
        // Frequency rises with energy from 0.055 to 0.09 at energy 100, and the low 10 bits of the
        // individual number shift the phase.
        return Math.sin(age * (0.055 + (double)this.energy * 3.5E-4) + (double)(individual & 0x3FFL) * 0.017);
    }
}
