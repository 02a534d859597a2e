/*
 * Converts a typed number in a chosen unit into game ticks at 20 per second. It accepts only
 * results from 20 ticks up to half Long.MAX_VALUE and reports any bad input as an
 * IllegalArgumentException.
 */
package com.obrolio.stellarascent.world.automation;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class TimerDuration {
    public enum Unit {
        SECONDS(20),
        MINUTES(1_200),
        HOURS(72_000),
        DAYS(1_728_000),
        YEARS(630_720_000);

        public final long ticks;

        Unit(long ticks) {
            this.ticks = ticks;
        }
    }

    public static long parse(String text, int unitIndex) {
        // Text longer than 32 characters is rejected with the unit message before any parsing.
        if (unitIndex < 0 || unitIndex >= Unit.values().length || text.length() > 32) {
            throw new IllegalArgumentException("Choose a valid time unit.");
        }
        try {
            var scaled = new BigDecimal(text.strip())
                    .multiply(BigDecimal.valueOf(Unit.values()[unitIndex].ticks));
            // The check runs before rounding, so 0.96 seconds, which is 19.2 ticks, passes it and
            // then rounds up to 20.
            if (scaled.compareTo(BigDecimal.valueOf(19)) <= 0
                    || scaled.compareTo(BigDecimal.valueOf(Long.MAX_VALUE >> 1)) > 0) {
                throw new ArithmeticException();
            }
            long ticks = scaled.setScale(0, RoundingMode.CEILING).longValueExact();
            // This second check applies to the rounded whole tick count.
            if (ticks < 20 || ticks > Long.MAX_VALUE >> 1) {
                throw new ArithmeticException();
            }
            return ticks;
        } catch (NumberFormatException | ArithmeticException invalid) {
            throw new IllegalArgumentException(
                    "Enter a duration of at least 1 second within the supported range.");
        }
    }

    private TimerDuration() {}
}
