package com.obrolio.stellarascent.universe;

/** Canonical stage-dependent physical representation of a stellar body. */
public final class StellarSurface {
    public static boolean terrain(StellarEvolution.Stage stage) {
        return stage == StellarEvolution.Stage.WHITE_DWARF || stage == StellarEvolution.Stage.NEUTRON_STAR;
    }

    /** Non-stars, white dwarfs and neutron stars are terrain objects; other stars are not. */
    public static boolean terrain(UniverseCatalog.BodySpec body, double seconds) {
        return body.kind() != UniverseCatalog.Kind.STAR
                || terrain(StellarEvolution.view(body, seconds).stage());
    }

    /**
     * Star radius follows its evolution stage; other bodies use their fixed catalog radius.
     */
    public static double radiusBlocks(UniverseCatalog.BodySpec body, double seconds) {
        return body.kind() == UniverseCatalog.Kind.STAR
                ? StellarEvolution.view(body, seconds).radiusBlocks()
                : body.radiusBlocks();
    }

    private StellarSurface() {}
}
