/*
 * Unit tests that call the flight speed classes and PilotChordPulse directly in the test JVM, with
 * no launcher process.
 */
package com.obrolio.stellarascent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrolio.stellarascent.physics.PilotChordPulse;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The speed rules that /spacefly and the scroll wheel rest on. */
class FlightRulesTest {
    @Test
    void settingsRefuseAnEffectiveSpeedAboveTheRequestedOne() {
        assertTrue(new FlightSettings(500.0, 200.0).enabled());
        assertFalse(FlightSettings.OFF.enabled());
        // Requested 10 with effective 20: the effective speed is the higher one, so the
        // constructor throws.
        assertThrows(IllegalArgumentException.class, () -> new FlightSettings(10.0, 20.0));
        assertThrows(IllegalArgumentException.class, () -> new FlightSettings(Double.NaN, 0.0));
        // 2e22 is refused, twice the 1e22 ceiling that scrolling clamps to.
        assertThrows(IllegalArgumentException.class, () -> new FlightSettings(2e22, 1.0));
    }

    @Test
    void formatSwitchesPatternBySize() {
        assertEquals("0.25 blocks/s", FlightSettings.format(0.25));
        assertEquals("12,345 blocks/s", FlightSettings.format(12_345.0));
        assertEquals("2.50e+09 blocks/s", FlightSettings.format(2.5e9));
    }

    @Test
    void scrollMultipliesByNotchAndClampsToTheSpeedRange() {
        assertEquals(110.0, FlightSpeedScroll.adjust(100.0, 1.0), 1e-9);
        // One notch multiplies by 1.1 and a negative notch divides, so 100 becomes 110 or about
        // 90.91.
        assertEquals(100.0 / 1.1, FlightSpeedScroll.adjust(100.0, -1.0), 1e-9);
        // Fifty notches down from 0.06 would fall far below the range, so the result clamps to the
        // 0.05 floor.
        assertEquals(0.05, FlightSpeedScroll.adjust(0.06, -50.0));
        assertEquals(1e22, FlightSpeedScroll.adjust(1e21, 1e6));
        // A zero speed stays zero instead of rising to the floor.
        assertEquals(0.0, FlightSpeedScroll.adjust(0.0, 3.0));
    }

    @Test
    void easeStaysBetweenItsEnds() {
        assertEquals(10.0, FlightSpeedScroll.ease(10.0, 1000.0, 0.0));
        assertEquals(1000.0, FlightSpeedScroll.ease(10.0, 1000.0, 1.0));
        // Halfway gives 100, the geometric middle of 10 and 1000, not the linear 505.
        assertEquals(100.0, FlightSpeedScroll.ease(10.0, 1000.0, 0.5), 1e-9);
    }

    @Test
    void aNewChordFiresAtItsOwnDutyAfterTheOldChordsStop() {
        PilotChordPulse pulse = new PilotChordPulse();
        Set<Integer> a = Set.of(1), b = Set.of(2), c = Set.of(3);
        for (int i = 0; i < 31; i++) pulse.step(new LinkedHashMap<>(Map.of(a, 0.9, c, 0.9)), 10);
        int fired = 0;
        // The old chords stay in the mix at zero duty, as the autopilot passes every chord of a group.
        for (int i = 0; i < 100; i++) if (pulse.step(new LinkedHashMap<>(Map.of(a, 0.0, c, 0.0, b, 0.05)), 1).equals(b)) fired++;
        // A duty of 0.05 over 100 steps fires chord b five times.
        assertEquals(5, fired);
    }
}
