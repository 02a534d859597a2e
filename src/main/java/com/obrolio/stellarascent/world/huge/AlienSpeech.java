/*
 * Static helpers map an alien's genome seed to whether it speaks, one of 32 voices, one of two
 * recordings and a playback pitch. The same helpers pick a phrase for an occasion from a fixed
 * table and name its clip path. colour turns a dry PCM clip into that voice's coloured version.
 * Every result depends only on its arguments, so the server and each client reach the same choice
 * independently.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.universe.ProceduralUniverse;

import java.util.List;
import java.util.Locale;

/** Deterministic alien phrase identity and PCM post-processing. */
public final class AlienSpeech {
    /**
     * Sample rate in Hz: the time base for the delay and modulation in colour, and the source of
     * the ten-second limit of 220,500 samples.
     */
    public static final int RATE = 22_050;
    public enum Occasion { GREETING, CHATTER, INTERACT, HURT, ATTACK, BONDED, TRADE, FAREWELL }
    public record Phrase(int id, Occasion occasion, String text) {}

    /**
     * Each id equals its list index, and each occasion's entries are contiguous: 12 greetings, 12
     * chatter, 12 interact, 8 hurt, 8 attack, 6 bonded, 6 trade and 8 farewell, 72 in all.
     */
    public static final List<Phrase> PHRASES = List.of(
        new Phrase(0, Occasion.GREETING, "Greetings, traveller."),
        new Phrase(1, Occasion.GREETING, "Hello, strange friend."),
        new Phrase(2, Occasion.GREETING, "You are far from your nest."),
        new Phrase(3, Occasion.GREETING, "Welcome beneath our sky."),
        new Phrase(4, Occasion.GREETING, "I have not seen your kind before."),
        new Phrase(5, Occasion.GREETING, "Peace to you, little wanderer."),
        new Phrase(6, Occasion.GREETING, "A visitor! How unexpected."),
        new Phrase(7, Occasion.GREETING, "Come closer. I do not bite. Usually."),
        new Phrase(8, Occasion.GREETING, "Your footsteps sound different."),
        new Phrase(9, Occasion.GREETING, "The stars brought you here."),
        new Phrase(10, Occasion.GREETING, "Hello there. Are you lost?"),
        new Phrase(11, Occasion.GREETING, "We meet under curious stars."),
        new Phrase(12, Occasion.CHATTER, "The stones remember the rain."),
        new Phrase(13, Occasion.CHATTER, "I wonder what lies beyond that moon."),
        new Phrase(14, Occasion.CHATTER, "This is a good place to rest."),
        new Phrase(15, Occasion.CHATTER, "The sky is full of old stories."),
        new Phrase(16, Occasion.CHATTER, "Something interesting is growing nearby."),
        new Phrase(17, Occasion.CHATTER, "Do your dreams have colours?"),
        new Phrase(18, Occasion.CHATTER, "I counted the stars. Then I forgot."),
        new Phrase(19, Occasion.CHATTER, "My other head would agree with you."),
        new Phrase(20, Occasion.CHATTER, "The wind carries distant voices."),
        new Phrase(21, Occasion.CHATTER, "I could use a small snack."),
        new Phrase(22, Occasion.CHATTER, "You smell faintly of another world."),
        new Phrase(23, Occasion.CHATTER, "Perhaps tomorrow we shall explore."),
        new Phrase(24, Occasion.INTERACT, "What have you discovered?"),
        new Phrase(25, Occasion.INTERACT, "Tell me about your home."),
        new Phrase(26, Occasion.INTERACT, "That is a curious object."),
        new Phrase(27, Occasion.INTERACT, "I am listening, traveller."),
        new Phrase(28, Occasion.INTERACT, "Do you come in peace?"),
        new Phrase(29, Occasion.INTERACT, "Yes? You have my attention."),
        new Phrase(30, Occasion.INTERACT, "Please mind the delicate feelers."),
        new Phrase(31, Occasion.INTERACT, "I like the way you look at the stars."),
        new Phrase(32, Occasion.INTERACT, "Are all your friends shaped like you?"),
        new Phrase(33, Occasion.INTERACT, "A little patience, if you please."),
        new Phrase(34, Occasion.INTERACT, "I have many questions about your feet."),
        new Phrase(35, Occasion.INTERACT, "It is good to have company."),
        new Phrase(36, Occasion.HURT, "Ow! That was unkind."),
        new Phrase(37, Occasion.HURT, "Please stop hurting me."),
        new Phrase(38, Occasion.HURT, "My shell is not as strong as it looks."),
        new Phrase(39, Occasion.HURT, "Careful! I am quite attached to that limb."),
        new Phrase(40, Occasion.HURT, "Why would you do that?"),
        new Phrase(41, Occasion.HURT, "I would rather stay in one piece."),
        new Phrase(42, Occasion.HURT, "That really hurt."),
        new Phrase(43, Occasion.HURT, "Enough! Give me some space."),
        new Phrase(44, Occasion.ATTACK, "Stay away from my home!"),
        new Phrase(45, Occasion.ATTACK, "You have been warned."),
        new Phrase(46, Occasion.ATTACK, "I will defend myself."),
        new Phrase(47, Occasion.ATTACK, "This is your last warning."),
        new Phrase(48, Occasion.ATTACK, "Do not threaten my kin."),
        new Phrase(49, Occasion.ATTACK, "Leave us in peace!"),
        new Phrase(50, Occasion.ATTACK, "You should have kept your distance."),
        new Phrase(51, Occasion.ATTACK, "Back away, stranger."),
        new Phrase(52, Occasion.BONDED, "I think I can trust you."),
        new Phrase(53, Occasion.BONDED, "Very well. I shall follow you."),
        new Phrase(54, Occasion.BONDED, "We will see the stars together."),
        new Phrase(55, Occasion.BONDED, "You are my friend now."),
        new Phrase(56, Occasion.BONDED, "I will remember your kindness."),
        new Phrase(57, Occasion.BONDED, "Our paths are joined, traveller."),
        new Phrase(58, Occasion.TRADE, "A fair exchange. Thank you."),
        new Phrase(59, Occasion.TRADE, "May this serve you well."),
        new Phrase(60, Occasion.TRADE, "Something useful for your journey."),
        new Phrase(61, Occasion.TRADE, "Your shiny stones are most welcome."),
        new Phrase(62, Occasion.TRADE, "Pleasure trading with you."),
        new Phrase(63, Occasion.TRADE, "Take good care of it."),
        new Phrase(64, Occasion.FAREWELL, "Safe travels, wanderer."),
        new Phrase(65, Occasion.FAREWELL, "Until our paths cross again."),
        new Phrase(66, Occasion.FAREWELL, "May your stars be kind."),
        new Phrase(67, Occasion.FAREWELL, "Come back with stories."),
        new Phrase(68, Occasion.FAREWELL, "Do not forget this little world."),
        new Phrase(69, Occasion.FAREWELL, "Watch your step out there."),
        new Phrase(70, Occasion.FAREWELL, "Farewell, strange friend."),
        new Phrase(71, Occasion.FAREWELL, "I shall be here, beneath the sky."));

    /**
     * floorMod keeps the residue in 0..99 even when the mixed value is negative; only residue 0
     * speaks.
     */
    public static boolean speaks(long seed) { return Math.floorMod(ProceduralUniverse.mix(seed ^ 0x5350_4545_4348_3633L), 100) == 0; }
    /**
     * Keeps the low five bits of the mixed seed, so the voice is 0..31, the range colour accepts.
     */
    public static int voice(long seed) { return (int) (ProceduralUniverse.mix(seed ^ 0x564f_4943_4536_33L) & 31L); }
    /**
     * The parity of the voice selects recording 0 or 1.
     */
    public static int recording(long seed) { return voice(seed) & 1; }
    public static float pitch(long seed) {
        // Rises linearly from 0.83 at voice 0 to 1.12 at voice 31; for example, voice 16 gives
        // 0.83 + 16/31 × 0.29 ≈ 0.98.
        return 0.83f + voice(seed) / 31f * 0.29f;
    }
    public static String clip(int phrase, int recording) {
        // The phrase id is zero-padded to two digits, so clip(7, 1) gives "speech/v1/07".
        return String.format(Locale.ROOT, "speech/v%d/%02d", recording, phrase);
    }

    public static Phrase choose(Occasion occasion, long seed, int sequence, int previous) {
        var choices = PHRASES.stream().filter(p -> p.occasion() == occasion).toList();
        // Multiplication binds tighter than ^, so the seed is xored with ordinal × 31001 and with
        // sequence × the long constant. A rising sequence therefore gives a fresh pick for the
        // same seed and occasion.
        int i = Math.floorMod(ProceduralUniverse.mix(seed ^ occasion.ordinal() * 31001L ^ sequence * 0x9e3779b97f4a7c15L), choices.size());
        // Avoids repeating the last line by moving to the next choice, wrapping around; for
        // example, greeting index 11 with previous 11 becomes index 0. A previous of -1 never
        // matches.
        if (choices.get(i).id() == previous) i = (i + 1) % choices.size();
        return choices.get(i);
    }

    /** Voice colour is deterministic and changes only presentation, not phrase identity. */
    public static short[] colour(short[] dry, int voice) {
        // Same 0..31 range that voice() produces.
        if (voice < 0 || voice >= 32) throw new IllegalArgumentException("voice");
        if (dry.length > RATE * 10) throw new IllegalArgumentException("speech exceeds ten seconds");
        // The 3,150 extra samples (about 0.14 s) hold the echoes. The longest delay is 36 ms, or
        // 793 samples, so the 3× tail needs 2,379.
        short[] out = new short[dry.length + 3_150];
        // Amplitude-modulation rate from 27 Hz (voice % 8 = 0) to 86.5 Hz (voice % 8 = 7).
        double mod = 27 + (voice % 8) * 8.5;
        // Delay of 18 to 36 ms in samples, using integer division; for example, voice 0 gives
        // 22050 × 18 / 1000 = 396.
        int delay = RATE * (18 + voice % 7 * 3) / 1000;
        // Starting peak at 1 means scale never exceeds 0.86: quiet or silent input is not boosted,
        // and there is no division by zero.
        double low = 0, peak = 1;
        double[] samples = new double[out.length];
        for (int i = 0; i < out.length; i++) {
            double x = i < dry.length ? dry[i] / 32768.0 : 0;
            // One-pole low-pass of the input that adds body to the mix.
            low = low * 0.78 + x * 0.22;
            // A copy delayed by one delay thickens the voice; past the end of the input it is
            // silent.
            double doubleVoice = i >= delay && i - delay < dry.length ? dry[i - delay] / 32768.0 : 0;
            // A fainter copy at three times the delay, still inside the padded tail.
            double tail = i >= delay * 3 && i - delay * 3 < dry.length ? dry[i - delay * 3] / 32768.0 : 0;
            double t = i / (double) RATE;
            // The sum is modulated by ±11% at mod Hz and by a slower ±2% wobble of about 5 to 9
            // Hz, set by voice % 5.
            double value = (x * 0.82 + low * 0.11 + doubleVoice * 0.15 + tail * 0.06)
                * (1 + 0.11 * Math.sin(Math.TAU * mod * t)) * (0.98 + 0.02 * Math.sin(t * (5 + voice % 5) * 6.28));
            samples[i] = value;
            peak = Math.max(peak, Math.abs(value));
        }
        double scale = 0.86 / peak;
        // After scaling, |sample| ≤ 0.86, so values stay within ±28,180 and the short cast cannot
        // overflow.
        for (int i = 0; i < out.length; i++) out[i] = (short) Math.round(samples[i] * scale * 32767);
        return out;
    }
    private AlienSpeech() {}
}
