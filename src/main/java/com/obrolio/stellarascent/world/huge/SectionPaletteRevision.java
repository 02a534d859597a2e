package com.obrolio.stellarascent.world.huge;

/** Palette revision counter, change listener and vacuum-plant flag added to a chunk section. */
public interface SectionPaletteRevision {
    /**
     * Counter for palette changes in this section.
     */
    int stellarAscent$paletteRevision();

    void stellarAscent$watchPalette(Runnable listener);

    void stellarAscent$unwatchPalette(Runnable listener);

    /**
     * Whether the section holds vacuum plants.
     */
    boolean stellarAscent$hasVacuumPlants();
}
