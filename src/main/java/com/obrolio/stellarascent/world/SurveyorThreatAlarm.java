package com.obrolio.stellarascent.world;

/** Policy for one-shot Surveyor threat interruptions. */
public final class SurveyorThreatAlarm {
    /** The threshold is strict, so an exact 1% reading stays silent. */
    public static boolean qualifies(boolean asteroid, boolean fresh, double impactChance) {
        // Rejects NaN and infinite chances as well as stale or non-asteroid readings.
        return asteroid && fresh && Double.isFinite(impactChance) && impactChance > 1.0;
    }

    private SurveyorThreatAlarm() {}
}
