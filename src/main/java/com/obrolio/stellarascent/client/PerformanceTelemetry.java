/*
 * Reads once at class load whether minimal telemetry is on; it needs the validation, performance
 * and minimal telemetry properties all set.
 */
package com.obrolio.stellarascent.client;

final class PerformanceTelemetry {
    static final boolean MINIMAL =
            Boolean.getBoolean("stellarascent.hugeClientValidation")
                    && Boolean.getBoolean("stellarascent.hugeClientPerformance")
                    && Boolean.getBoolean("stellarascent.hugeClientPerformanceMinimalTelemetry");

    private PerformanceTelemetry() { }
}
