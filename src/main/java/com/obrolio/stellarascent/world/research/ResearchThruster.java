/*
 * Exposes a thruster's fuel and failure multipliers, readable separately, set together.
 */
package com.obrolio.stellarascent.world.research;

public interface ResearchThruster { double stellar$fuelFactor(); double stellar$failureFactor(); void stellar$researchFactors(double fuel, double failure); }
