/*
 * Identifies a galaxy cell by three unbounded integer coordinates and derives deterministic
 * per-star content seeds from it.
 */
package com.obrolio.stellarascent.universe.coordinates;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

public record GalaxyAddress(BigInteger x, BigInteger y, BigInteger z) {
    public GalaxyAddress {
        Objects.requireNonNull(x); Objects.requireNonNull(y); Objects.requireNonNull(z);
    }
    public GalaxyAddress neighbour(int x, int y, int z) {
        return new GalaxyAddress(this.x.add(BigInteger.valueOf(x)), this.y.add(BigInteger.valueOf(y)), this.z.add(BigInteger.valueOf(z)));
    }
    public long contentSeed(long worldSeed, int star) {
        if (star < 0) throw new IllegalArgumentException("Negative local star index");
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Hashes the world seed and star index as 12 big-endian bytes, then each coordinate as
            // a 4-byte length followed by its two's-complement bytes.
            digest.update(ByteBuffer.allocate(Long.BYTES + Integer.BYTES).putLong(worldSeed).putInt(star).array());
            for (BigInteger coordinate : new BigInteger[]{x, y, z}) {
                byte[] bytes = coordinate.toByteArray();
                // The length prefix keeps coordinate boundaries unambiguous, so addresses whose
                // byte arrays join into the same sequence still hash differently.
                digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
                digest.update(bytes);
            }
            // The seed is the first 8 digest bytes read as a big-endian long.
            return ByteBuffer.wrap(digest.digest()).getLong();
        } catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException("Required SHA-256 unavailable", impossible); }
    }
}
