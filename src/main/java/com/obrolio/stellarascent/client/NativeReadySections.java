/*
 * Exposes a set of ready section keys with defaults: completed sections equal ready sections, both
 * tokens are the implementing object, both revisions come from NativeMeshRevision.readiness(), and
 * change queries return null.
 */
package com.obrolio.stellarascent.client;

import it.unimi.dsi.fastutil.longs.LongSet;

public interface NativeReadySections {
    LongSet stellarAscent$readySections();

    default LongSet stellarAscent$completedSections() {
        return stellarAscent$readySections();
    }

    default Object stellarAscent$coverageToken() {
        return this;
    }

    default long stellarAscent$coverageRevision() {
        return NativeMeshRevision.readiness();
    }

    /**
     * The default offers no incremental change set for any previous revision.
     */
    default LongSet stellarAscent$coverageChanges(long previous) {
        return null;
    }

    default Object stellarAscent$completedToken() {
        return this;
    }

    default long stellarAscent$completedRevision() {
        return NativeMeshRevision.readiness();
    }

    default LongSet stellarAscent$completedChanges(long previous) {
        return null;
    }
}
