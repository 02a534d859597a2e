package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.AlienSpeechPacket;
import com.obrolio.stellarascent.world.huge.AlienSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/**
 * Plays rare alien speech through the client's own packet path: a speaking genome's utterance
 * starts at its position, a repeat from the same speaker is ignored while it talks, no more than
 * three speakers talk at once, and the coloured clip is actually streamed to the sound engine.
 */
final class SpeechClientValidation {
    private static int stage, ticks, streamed;
    private static final List<UUID> speakers = new ArrayList<>();

    static boolean tick(Minecraft mc) {
        if (stage == 2) return true;
        if (mc.player == null || mc.level == null) return false;
        ticks++;
        if (stage == 0 && ticks > 40) {
            // The fixture uses the first genome counting up from zero for which speaks() holds.
            long genome = 0L;
            while (!AlienSpeech.speaks(genome)) genome++;
            // The stream count is taken before any speech plays, so stage 1 sees only new streams.
            streamed = AlienSpeechSounds.streamed();
            Vec3 at = mc.player.getEyePosition().add(mc.player.getLookAngle().scale(3));
            int phrase = AlienSpeech.PHRASES.getFirst().id();
            // Four speakers are used, one more than the three-speaker cap.
            for (int i = 0; i < 4; i++) speakers.add(UUID.randomUUID());
            AlienSpeechSounds.play(new AlienSpeechPacket(genome, phrase, -1, speakers.get(0), at));
            Vec3 first = AlienSpeechSounds.activePosition(speakers.get(0));
            if (first == null || first.distanceTo(at) > 1.0e-6) throw new IllegalStateException("Speech did not start at its speaker");
            // The same speaker again, elsewhere, while still talking: ignored.
            AlienSpeechSounds.play(new AlienSpeechPacket(genome, phrase, -1, speakers.get(0), at.add(5, 0, 0)));
            // An unchanged position means the repeat from the same speaker was ignored.
            if (!first.equals(AlienSpeechSounds.activePosition(speakers.get(0)))) throw new IllegalStateException("Speaker talked twice at once");
            // Speaker 0 is still talking, so speakers 1 and 2 fill the cap and speaker 3 must be
            // refused.
            for (int i = 1; i < 4; i++) AlienSpeechSounds.play(new AlienSpeechPacket(genome, phrase, -1, speakers.get(i), at.add(0, i, 0)));
            if (AlienSpeechSounds.activePosition(speakers.get(1)) == null || AlienSpeechSounds.activePosition(speakers.get(2)) == null
                    || AlienSpeechSounds.activePosition(speakers.get(3)) != null) {
                throw new IllegalStateException("Speech did not cap simultaneous speakers at three");
            }
            stage = 1;
            ticks = 0;
        }
        if (stage == 1) {
            // Streaming may happen on a later tick, so this waits up to 200 ticks.
            if (AlienSpeechSounds.streamed() > streamed) {
                StellarAscent.LOGGER.info("SPEECH CLIENT PASSED: rare speech started at its speaker, repeats ignored, three-speaker cap, {} clip stream(s)",
                        AlienSpeechSounds.streamed() - streamed);
                stage = 2;
                return true;
            }
            if (ticks > 200) throw new IllegalStateException("Alien speech was never streamed to the sound engine");
        }
        return false;
    }

    private SpeechClientValidation() {}
}
