// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.storage.region.SubLevelStorageFile: only what this project calls.
package dev.ryanhcode.sable.sublevel.storage.region;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

/**
 * A file of sub-level records by slot, each stored as compressed NBT. A record larger than
 * EXTERNAL_THRESHOLD bytes goes to its own file in the external folder, named by its slot.
 */
public class SubLevelStorageFile implements AutoCloseable {
    public static final int EXTERNAL_THRESHOLD = 1 << 20;
    private final Path path;
    private final Path externalFileDir;
    private final Map<Integer, byte[]> inline = new TreeMap<>();
    private final java.util.Set<Integer> external = new java.util.TreeSet<>();

    public SubLevelStorageFile(Path path, Path externalFolder) throws IOException {
        this.path = path; this.externalFileDir = externalFolder;
        if (!Files.exists(path)) return;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(path)))) {
            for (int n = in.readInt(); n > 0; n--) {
                int slot = in.readInt();
                if (in.readBoolean()) external.add(slot);
                else { byte[] b = new byte[in.readInt()]; in.readFully(b); inline.put(slot, b); }
            }
        }
    }

    public CompoundTag read(int slot) throws IOException {
        byte[] bytes;
        if (external.contains(slot)) try (InputStream in = createExternalSubLevelInputStream(slot)) { bytes = in.readAllBytes(); }
        else bytes = inline.get(slot);
        return bytes == null ? null : NbtIo.readCompressed(new ByteArrayInputStream(bytes), NbtAccounter.unlimitedHeap());
    }

    public void write(int slot, CompoundTag tag) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        NbtIo.writeCompressed(tag, buffer);
        byte[] bytes = buffer.toByteArray();
        inline.remove(slot);
        if (external.remove(slot)) Files.deleteIfExists(getExternalFilePath(slot));
        if (bytes.length > EXTERNAL_THRESHOLD) {
            Files.createDirectories(externalFileDir);
            Files.write(getExternalFilePath(slot), bytes);
            external.add(slot);
        } else inline.put(slot, bytes);
        save();
    }

    /** The external file of a slot: the slot's number in the external folder. */
    public Path getExternalFilePath(int idx) { return externalFileDir.resolve(idx + ".slvl"); }
    public InputStream createExternalSubLevelInputStream(int idx) throws IOException { return Files.newInputStream(getExternalFilePath(idx)); }
    /** Deletes the external files of this file's records. */
    public void deleteExternalFiles() throws IOException {
        for (int slot : external) Files.deleteIfExists(getExternalFilePath(slot));
    }

    /** Deletes this file and its own external records. */
    public void delete() throws IOException {
        deleteExternalFiles();
        external.clear(); inline.clear();
        Files.deleteIfExists(path);
    }

    private void save() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(buffer)) {
            out.writeInt(inline.size() + external.size());
            for (var e : inline.entrySet()) { out.writeInt(e.getKey()); out.writeBoolean(false); out.writeInt(e.getValue().length); out.write(e.getValue()); }
            for (int slot : external) { out.writeInt(slot); out.writeBoolean(true); }
        }
        if (path.getParent() != null) Files.createDirectories(path.getParent());
        Files.write(path, buffer.toByteArray());
    }

    @Override public void close() {}
}
