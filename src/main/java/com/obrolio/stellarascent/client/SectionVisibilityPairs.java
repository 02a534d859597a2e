package com.obrolio.stellarascent.client;

/**
 * Section visibility as 36 bits, one for each ordered pair of faces (bit from * 6 + to, faces in
 * Direction order): the section lets sight entering through face "from" leave through face "to".
 */
final class SectionVisibilityPairs {
    /** All 36 pairs open. */
    static final long OPEN = (1L << 36) - 1L;

    /** How a section type answers: unknown sections are fully open. */
    interface View<T> {
        boolean unknown(T section);

        boolean visible(T section, int from, int to);
    }

    static <T> long bits(T section, View<T> view) {
        // Unknown sections never block sight.
        if (view.unknown(section)) return OPEN;
        long bits = 0L;
        // View.visible is called once for each of the 36 ordered pairs.
        for (int from = 0; from < 6; from++)
            for (int to = 0; to < 6; to++)
                if (view.visible(section, from, to)) bits |= 1L << (from * 6 + to);
        return bits;
    }

    /**
     * The six-bit mask of faces that sight entering through the given face may leave by; a
     * negative face (the start section) may leave by every face.
     */
    static int exits(long bits, int entered) {
        // The shift selects the row of "to" bits for the entry face. Entered by west (4), bit 29
        // lands at bit 5 and gives 0x20.
        return entered < 0 ? 0x3F : (int) (bits >>> (entered * 6)) & 0x3F;
    }

    private SectionVisibilityPairs() {}
}
