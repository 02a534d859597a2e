package com.obrolio.stellarascent.client;

/** Pure byte windows for a vertex region followed by an index region, each with a live prefix. */
final class StagedUploadLayout {
    /** One bounded physical copy window. Padding-only ranges have {@code copied == 0}. */
    record Slice(boolean indices, int offset, int bytes, int copied) {}

    private final int vertexBytes;
    private final int vertexCapacityBytes;
    private final int indexBytes;
    private final int indexCapacityBytes;
    private final int totalBytes;

    StagedUploadLayout(int vertexSourceBytes,
                              int vertexLiveBytes,
                              int vertexCapacityBytes,
                              int indexSourceBytes,
                              int indexLiveBytes,
                              int indexCapacityBytes) {
        validate(vertexSourceBytes, vertexLiveBytes, vertexCapacityBytes);
        validate(indexSourceBytes, indexLiveBytes, indexCapacityBytes);
        // The sum is computed in long, so two large int capacities cannot wrap before the check.
        long total = (long) vertexCapacityBytes + indexCapacityBytes;
        if (total > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Staged stream capacity overflow");
        }
        this.vertexBytes = vertexLiveBytes;
        this.vertexCapacityBytes = vertexCapacityBytes;
        this.indexBytes = indexLiveBytes;
        this.indexCapacityBytes = indexCapacityBytes;
        this.totalBytes = (int) total;
    }

    private static void validate(int sourceBytes, int liveBytes, int capacityBytes) {
        // The required order is 0 <= live <= source, and live <= capacity.
        if (sourceBytes < 0 || liveBytes < 0 || liveBytes > sourceBytes || capacityBytes < liveBytes) {
            throw new IllegalArgumentException("Invalid explicit live stream range");
        }
    }

    int total() {
        return totalBytes;
    }

    int live() {
        return vertexBytes + indexBytes;
    }

    int vertexCapacity() {
        return vertexCapacityBytes;
    }

    int indexCapacity() {
        return indexCapacityBytes;
    }

    /**
     * Produces the window starting at cursor {@code transferred}, never crossing the vertex/index boundary.
     * {@code copied} counts the live bytes inside it; the rest of the window is padding.
     */
    Slice slice(int transferred, int desired) {
        // A cursor equal to the total is allowed and yields an empty slice.
        if (transferred < 0 || transferred > totalBytes || desired < 0) {
            throw new IllegalArgumentException("Invalid staged slice cursor");
        }
        // The vertex region fills offsets [0, vertexCapacity) and the index region follows it. For
        // example, with a vertex capacity of 100 and a cursor of 130, the slice is at index offset
        // 30.
        boolean indexRegion = transferred >= vertexCapacityBytes;
        int offset = indexRegion ? transferred - vertexCapacityBytes : transferred;
        int capacity = indexRegion ? indexCapacityBytes : vertexCapacityBytes;
        int source = indexRegion ? indexBytes : vertexBytes;
        int bytes = Math.min(desired, capacity - offset);
        // Bytes past the live prefix are padding. For example, with 80 live bytes, offset 60 and
        // 50 bytes requested, 20 bytes are copied.
        int copied = Math.min(bytes, Math.max(0, source - offset));
        return new Slice(indexRegion, offset, bytes, copied);
    }
}
