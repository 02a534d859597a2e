package com.obrolio.stellarascent.universe;

/** Continuous, single-valued whole-object inspection camera distances. */
public final class StellarInspection {
   /** Smooth full-star inspection distance; close observation is stable and shorter. */
   public static double distanceBlocks(UniverseCatalog.BodySpec e, double universeSeconds, boolean close) {
      StellarEvolution.View view = StellarEvolution.view(e, universeSeconds);
      double radius = view.radiusBlocks();
      // Remnants use fixed radius multiples since their radii are tiny or huge compared with the
      // framing formula.
      if (view.stage() == StellarEvolution.Stage.BLACK_HOLE) return radius * (close ? 25 : 70);
      if (view.stage() == StellarEvolution.Stage.SUPERNOVA) return radius * (close ? 3.5 : 6);
      // The square-root term keeps small stars from being framed too tightly; large stars use 2.5
      // radii.
      double framed = Math.max(radius * 2.5, 5.0 * Math.sqrt(20966.00219745723 * radius));
      // Close view is at most 5 radii and never farther than 80% of the normal framing.
      return close ? Math.min(radius * 5.0, framed * 0.8) : framed;
   }

   private StellarInspection() {}
}
