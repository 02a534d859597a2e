/*
 * Compares two captured collider uploads, one from the reference path and one from the fast path,
 * and throws IllegalStateException at the first difference. It checks, in order, that both uploads
 * are present, that the path flags are right, that the metadata matches, and that both voxel
 * arrays have 4096 entries and are equal.
 */
package com.obrolio.stellarascent.physics;

import java.util.Arrays;

public final class ColliderUploadParity {
    public record Image(long scene, int x, int y, int z, boolean world, int body,
            int[] voxels, boolean fast) {
        /**
         * The compact constructor and the accessor both clone, so a caller cannot change the
         * voxels after capture. requireEqual reads the field directly and does not copy.
         */
        public Image {
            voxels = voxels.clone();
        }

        public int[] voxels() {
            return voxels.clone();
        }
    }

    public static void requireEqual(Image reference, Image optimized) {
        if (reference == null || optimized == null) {
            throw new IllegalStateException("Missing native collider upload");
        }
        // The reference must have fast false and the optimized image must have fast true.
        if (reference.fast || !optimized.fast) {
            throw new IllegalStateException(
                    "Collider parity did not exercise both original and fast paths");
        }
        if (reference.scene != optimized.scene || reference.x != optimized.x
                || reference.y != optimized.y || reference.z != optimized.z
                || reference.world != optimized.world || reference.body != optimized.body) {
            throw new IllegalStateException("Collider upload metadata changed");
        }
        // If the arrays are equal but both have the wrong length, Arrays.mismatch returns -1. If
        // one array is a prefix of the other, it reports the shorter length.
        if (reference.voxels.length != 16 * 16 * 16
                || optimized.voxels.length != 16 * 16 * 16
                || !Arrays.equals(reference.voxels, optimized.voxels)) {
            throw new IllegalStateException("Collider upload differs at voxel "
                    + Arrays.mismatch(reference.voxels, optimized.voxels));
        }
    }

    private ColliderUploadParity() {}
}
