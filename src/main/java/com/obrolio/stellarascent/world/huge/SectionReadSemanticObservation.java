/*
 * Samples a few native section packet reads on the client and counts how often a read that reports
 * a change leaves the section's block states, biomes and non-empty count unchanged. It logs
 * running totals and does not alter the read itself. A PacketScope opened for each packet marks
 * the current packet in a thread-local. For a candidate section, prepare hands out a Read whose
 * run captures the before image, and after compares that image with a fresh capture and updates
 * the static counters. At most one section per packet and MAX_SAMPLES sections in total are
 * sampled.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;

import net.minecraft.world.level.chunk.LevelChunkSection;

/** Sampling probe that compares a section's contents before and after a native packet read. */
public final class SectionReadSemanticObservation {
    /**
     * Both system properties must be true; when this is false, beginPacket and prepare return
     * null, so nothing is ever sampled.
     */
    public static final boolean ENABLED = Boolean.getBoolean("stellarascent.hugeClientValidation")
        && Boolean.getBoolean("stellarascent.nativeSectionSemanticObservation");
    /**
     * Innermost open packet on this thread; nested scopes are chained through
     * PacketScope.previous.
     */
    private static final ThreadLocal<PacketScope> CURRENT = new ThreadLocal<>();
    /**
     * Only every seventh eligible run is sampled.
     */
    private static final long INTERVAL = 7L;
    private static final long MAX_SAMPLES = 128L;
    /**
     * Running totals shared by all packets and reported by summary; eligible counts only runs that
     * passed the packet and cap checks in Read.run.
     */
    private static long eligible;
    private static long samples;
    private static long completed;
    private static long receiptChanged;
    private static long receiptUnchanged;
    private static long stateChanges;
    private static long biomeChanges;
    private static long countChanges;
    private static long semanticSame;
    private static long semanticSameNoBE;
    private static long beGuarded;
    private static long failures;

    /**
     * Returns null when disabled; try-with-resources accepts a null resource and then skips close.
     */
    public static PacketScope beginPacket() {
        return ENABLED ? new PacketScope() : null;
    }

    public static final class PacketScope implements AutoCloseable {
        /**
         * Field initializers run before the constructor body replaces the thread-local, so this
         * holds the enclosing scope that close restores.
         */
        private final PacketScope previous = CURRENT.get();
        private boolean sampled;
        private boolean closed;

        private PacketScope() {
            CURRENT.set(this);
        }

        @Override
        public void close() {
            // A repeated close does nothing, so the enclosing scope is restored only once.
            if (closed) {
                return;
            }
            closed = true;
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }

    /** Only previously read sections in an open, not yet sampled packet are candidates. */
    public static Read prepare(boolean previouslyRead, LevelChunkSection section, short nonEmptyCount) {
        if (!ENABLED || !previouslyRead) {
            return null;
        }
        PacketScope packet = CURRENT.get();
        if (packet == null || packet.sampled || samples >= MAX_SAMPLES) {
            return null;
        }
        return new Read(packet, section, nonEmptyCount);
    }

    /**
     * Takes the before image when run, which must happen before the section is overwritten; the
     * same instance is then handed to after.
     */
    public static final class Read implements Runnable {
        private final PacketScope packet;
        private final LevelChunkSection section;
        private final short nonEmptyCount;
        private SectionSemanticImage before;
        private boolean beforeBE;

        private Read(PacketScope packet, LevelChunkSection section, short nonEmptyCount) {
            this.packet = packet;
            this.section = section;
            this.nonEmptyCount = nonEmptyCount;
        }

        @Override
        public void run() {
            // The short-circuit order matters: eligible only advances for runs on an open,
            // unsampled packet below the cap, and the 7th, 14th, 21st and so on of those runs are
            // sampled.
            if (packet.closed || packet.sampled || samples >= MAX_SAMPLES || (++eligible) % INTERVAL != 0L) {
                return;
            }
            // Set before capturing, so a failed capture still uses up the packet's one sample and
            // a slot under the global cap.
            packet.sampled = true;
            samples++;
            try {
                before = capture(section, nonEmptyCount);
                beforeBE = section.getStates().maybeHas(state -> state.hasBlockEntity());
            } catch (RuntimeException unsupported) {
                // A null image makes after skip this sample entirely.
                before = null;
                failures++;
            }
        }
    }

    public static void after(Read sample, boolean changed, LevelChunkSection section, short nonEmptyCount) {
        if (sample == null || sample.before == null) {
            return;
        }
        try {
            var difference = sample.before.compare(capture(section, nonEmptyCount));
            completed++;
            if (changed) receiptChanged++; else receiptUnchanged++;
            if (difference.changedStates() != 0) stateChanges++;
            if (difference.changedBiomes() != 0) biomeChanges++;
            if (difference.changedCount()) countChanges++;
            // The sample counts as block-entity guarded if the section's states report a possible
            // block-entity state either before or after the read.
            boolean be = sample.beforeBE || section.getStates().maybeHas(state -> state.hasBlockEntity());
            if (be) beGuarded++;
            // The receipt reported a change, yet every block state, every biome and the count
            // match by identity.
            if (changed && difference.identical()) {
                semanticSame++;
                if (!be) semanticSameNoBE++;
            }
            // Logs the first eight completions, then at the powers of two 16, 32 and 64, and
            // finally at the cap of 128.
            if (completed <= 8L || (completed & (completed - 1L)) == 0L || completed == MAX_SAMPLES) {
                StellarAscent.LOGGER.info("NATIVE SECTION SEMANTIC OBSERVATION: {}; latest receiptChanged={}, changedStates={}, changedBiomes={}, changedCount={}, countBefore={}, countAfter={}, firstState={}, firstBiome={}, BEGuard={}; observation only, original decode and receipt decisions unchanged",
                    summary(), changed, difference.changedStates(), difference.changedBiomes(), difference.changedCount(),
                    sample.before.nonEmptyCount(), nonEmptyCount, difference.firstState(), difference.firstBiome(), be);
            }
        } catch (RuntimeException unsupported) {
            failures++;
        }
    }

    public static String summary() {
        return "eligible=" + eligible + ",sampled=" + samples + ",completed=" + completed
            + ",receiptChanged=" + receiptChanged + ",receiptUnchanged=" + receiptUnchanged
            + ",stateChanged=" + stateChanges + ",biomeChanged=" + biomeChanges
            + ",countChanged=" + countChanges + ",changedButSemanticSame=" + semanticSame
            + ",changedButSemanticSameWithoutBE=" + semanticSameNoBE
            + ",BEGuarded=" + beGuarded + ",failures=" + failures;
    }

    private static SectionSemanticImage capture(LevelChunkSection section, short nonEmptyCount) {
        Object[] states = new Object[SectionSemanticImage.BLOCKS];
        Object[] biomes = new Object[SectionSemanticImage.BIOMES];
        for (int i = 0; i < states.length; i++) {
            // The index packs x in the low four bits, z in the next four and y above them, so i =
            // 273 reads the cell at (1, 1, 1).
            states[i] = section.getBlockState(i & 15, i >>> 8, (i >>> 4) & 15);
        }
        for (int i = 0; i < biomes.length; i++) {
            // Biome cells use two bits per axis: x in the lowest bits, z in the next two, and y
            // above them.
            biomes[i] = section.getNoiseBiome(i & 3, i >>> 4, (i >>> 2) & 3);
        }
        return new SectionSemanticImage(states, biomes, nonEmptyCount);
    }

    private SectionReadSemanticObservation() {
    }
}
