/*
 * Stores terrain pages as one file per page address under a root directory, each file carrying a
 * header that repeats the address, a payload length and a CRC32C of the payload, so reads reject
 * misplaced, truncated or altered files. open creates or checks a manifest that ties the directory
 * to one seed, recipe version and scale. A write first lands as a synced file in a recovery tree,
 * then is moved atomically into place. If that move fails, the record stays in recovery and is
 * counted as deferred, and the next read of that key serves it and retries the move.
 */
package com.obrolio.stellarascent.world.huge;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;
import java.util.zip.CRC32C;

/** Checksummed terrain page storage keyed by page address, with atomic promotion and corruption rejection. */
public final class TerrainPageStore {
    public static final int FORMAT = 1, MAX_PAYLOAD = 2 * 1024 * 1024;
    private static final int MAGIC = 0x53544850, MANIFEST = 0x53544857;
    private final Path root;

    /**
     * Lock stripes: a key always maps to the same stripe, so all reads and writes of one page are
     * serialized, while unrelated keys that share a stripe also wait on each other.
     */
    private final Object[] locks = new Object[64];
    private final AtomicLong deferred = new AtomicLong();
    private volatile IOException lastDeferred;

    /** Number of page promotions deferred after a move failure. */
    public long deferredWrites() { return deferred.get(); }
    /** Most recent deferred promotion failure, if any. */
    public Optional<IOException> lastDeferredWrite() { return Optional.ofNullable(lastDeferred); }

    private TerrainPageStore(Path root) {
        this.root = root;
        Arrays.setAll(locks, i -> new Object());
    }

    /**
     * Masking the sign bit keeps negative hash codes in range, so the index is always 0 to 63.
     */
    private Object lock(PageKey key) { return locks[(key.hashCode() & 0x7fffffff) % locks.length]; }

    /**
     * Class-level synchronization stops two opens in this JVM from racing to create the manifest.
     * A manifest is only created in an empty directory, and an existing one must match every field
     * and have no trailing bytes.
     */
    public static synchronized TerrainPageStore open(Path directory, long seed, int recipeVersion, WorldScale scale) throws IOException {
        Path root = directory.toAbsolutePath().normalize();
        if (recipeVersion < 1) throw new IllegalArgumentException("Recipe version");
        Files.createDirectories(root);
        Path manifest = root.resolve("huge-world.dat");
        if (!Files.exists(manifest)) {
            try (Stream<Path> children = Files.list(root)) {
                if (children.findAny().isPresent())
                    throw new IOException("Refusing to initialize nonempty terrain directory without huge-world manifest");
            }
            // Manifest layout is magic 4, format 4, seed 8, recipe 4 and two doubles of 8 each, 36
            // bytes in all.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(); try (DataOutputStream out = new DataOutputStream(bytes)) { out.writeInt(MANIFEST); out.writeInt(FORMAT); out.writeLong(seed); out.writeInt(recipeVersion); out.writeDouble(scale.physicalMetresPerBlock()); out.writeDouble(scale.physicalSecondsPerGameSecond()); }
            // With replace false, creation fails if another manifest appeared after the existence
            // check above.
            atomicWrite(manifest, bytes.toByteArray(), false);
        }
        try (DataInputStream in = new DataInputStream(Files.newInputStream(manifest))) {
            if (in.readInt() != MANIFEST || in.readInt() != FORMAT || in.readLong() != seed || in.readInt() != recipeVersion || in.readDouble() != scale.physicalMetresPerBlock() || in.readDouble() != scale.physicalSecondsPerGameSecond() || in.read() != -1)
                throw new IOException("Huge world format, seed, recipe or scale mismatch; migration is not supported");
        }
        return new TerrainPageStore(root);
    }

    public Optional<byte[]> read(PageKey key) throws IOException {
        synchronized (lock(key)) {
            // A corrupt recovery record throws inside readFile before promote runs, so it is never
            // moved over the older page.
            Path journal = recoveryPath(key);
            // A page left in the recovery area is newer than the promoted one; retry its promotion.
            if (Files.exists(journal)) { Optional<byte[]> payload = readFile(journal, key); promote(key, journal); return payload; }
            return readFile(path(key), key);
        }
    }

    private Optional<byte[]> readFile(Path file, PageKey key) throws IOException {
        if (!Files.exists(file)) return Optional.empty();
        long size = Files.size(file);
        // The header is magic 4, format 4, body 8, face 1, u, v and height 8 each, length 4 and
        // checksum 8, which is 53 bytes, so an empty payload gives exactly 53.
        if (size < 53 || size > 64 + MAX_PAYLOAD) throw new IOException("Invalid terrain page length: " + key);
        try (var in = new java.io.DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            // The address stored in the header must equal the key, so a valid page copied to
            // another page's path is rejected.
            if (in.readInt() != MAGIC || in.readInt() != FORMAT || in.readLong() != key.body() || in.readUnsignedByte() != key.face().ordinal() || in.readLong() != key.u() || in.readLong() != key.v() || in.readLong() != key.height()) throw new IOException("Terrain page address mismatch: " + key);
            int count = in.readInt(); long checksum = in.readLong(); if (count < 0 || count > MAX_PAYLOAD) throw new IOException("Invalid terrain page payload length");
            // readNBytes returns a shorter array at end of file, and the extra read rejects
            // trailing bytes.
            byte[] payload = in.readNBytes(count); if (payload.length != count || in.read() != -1 || checksum != checksum(payload)) throw new IOException("Corrupt terrain page: " + key);
            return Optional.of(payload);
        }
    }

    public void write(PageKey key, byte[] payload) throws IOException {
        if (payload.length > MAX_PAYLOAD) throw new IOException("Oversized terrain page");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(payload.length + 64);
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC); out.writeInt(FORMAT); out.writeLong(key.body()); out.writeByte(key.face().ordinal()); out.writeLong(key.u()); out.writeLong(key.v()); out.writeLong(key.height()); out.writeInt(payload.length); out.writeLong(checksum(payload)); out.write(payload);
        }
        // The record is encoded outside the lock; replace is true so a newer write overwrites a
        // deferred record for the same key.
        synchronized (lock(key)) { Path journal = recoveryPath(key); Files.createDirectories(journal.getParent()); byte[] record = bytes.toByteArray(); atomicWrite(journal, record, true); promote(key, journal); }
    }

    private void promote(PageKey key, Path journal) {
        // Failure is not thrown: the record stays at the journal path, and the counter and last
        // exception expose it.
        try { Path file = path(key); Files.createDirectories(file.getParent()); Files.move(journal, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); } catch (IOException e) { lastDeferred = e; deferred.incrementAndGet(); }
    }

    /**
     * Mirrors the page path under root/recovery, so root/1f/… becomes root/recovery/1f/….
     */
    Path recoveryPath(PageKey key) { return root.resolve("recovery").resolve(root.relativize(path(key))); }

    public Path path(PageKey key) {
        // Pages group into 32 by 32 directories using floor division: u = -1, v = 70 gives
        // directories -1 and 2 and the file -1_70_<height>.page, under the body in hex and the
        // face name in lower case.
        Path path = root.resolve(Long.toUnsignedString(key.body(), 16)).resolve(key.face().name().toLowerCase(Locale.ROOT)).resolve(Long.toString(Math.floorDiv(key.u(), 32))).resolve(Long.toString(Math.floorDiv(key.v(), 32))).resolve(key.u() + "_" + key.v() + "_" + key.height() + ".page").normalize();
        if (!path.startsWith(root)) throw new IllegalArgumentException("Page outside store"); return path;
    }

    /**
     * CRC32C fits in the low 32 bits, so the long is never negative.
     */
    private static long checksum(byte[] bytes) { CRC32C crc = new CRC32C(); crc.update(bytes, 0, bytes.length); return crc.getValue(); }

    private static void atomicWrite(Path destination, byte[] bytes, boolean replace) throws IOException {
        // The temporary file sits in the destination's directory, so the atomic move stays on one
        // file system.
        Path temporary = Files.createTempFile(destination.getParent(), ".stellar-", ".pending");
        // Syncing before the move keeps content durable once the file becomes visible. The finally
        // block deletes the temporary file when the move or the exists check fails; after a
        // successful move it finds nothing to delete.
        try { try (var file = new FileOutputStream(temporary.toFile())) { file.write(bytes); file.getFD().sync(); } if (!replace && Files.exists(destination)) throw new IOException("Terrain manifest already exists"); if (replace) Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); else Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE); } finally { Files.deleteIfExists(temporary); }
    }
}
