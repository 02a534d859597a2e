package com.obrolio.stellarascent.world.huge;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Picks the End terrain base from the layout marker in the save. New saves are marked
 * as layout 2; saves without a marker keep the legacy base.
 */
public final class EndLayerLayout {
    /**
     * Returns the End base Y: -560 for layout 2 and -448 for unmarked saves. With create set, a
     * missing marker is written first.
     */
    static int select(Path save, boolean create) throws IOException {
        Path marker=save.resolve("stellar-end-layout.txt");
        // CREATE_NEW fails rather than overwrite if another writer creates the marker at the same
        // moment.
        if (create && !Files.exists(marker)) Files.writeString(marker,"2\n",StandardOpenOption.CREATE_NEW);
        if(!Files.exists(marker)) return -448;
        // Any marker content other than 2 is rejected instead of guessed at.
        if(!Files.readString(marker).trim().equals("2")) throw new IOException("Unsupported End layout");
        return -560;
    }

    private EndLayerLayout() {}
}
