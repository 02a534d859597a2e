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
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

/**
 * A file of sub-level records by slot, each stored as compressed NBT. A record larger than
 * EXTERNAL_THRESHOLD bytes goes to its own file in the external folder, named after this file and the slot.
 */
public class SubLevelStorageFile implements AutoCloseable {
    public static final int EXTERNAL_THRESHOLD = 1 << 20;
    private final Path path;
    private final Path externalFolder;
    private final Map<Integer, byte[]> inline = new TreeMap<>();
    private final Map<Integer, Path> external = new TreeMap<>();

    public SubLevelStorageFile(Path path, Path externalFolder) throws IOException {
        this.path = path; this.externalFolder = externalFolder;
        if (!Files.exists(path)) return;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(path)))) {
            for (int n = in.readInt(); n > 0; n--) {
                int slot = in.readInt();
                if (in.readBoolean()) external.put(slot, externalFolder.resolve(in.readUTF()));
                else { byte[] b = new byte[in.readInt()]; in.readFully(b); inline.put(slot, b); }
            }
        }
    }

    public CompoundTag read(int slot) throws IOException {
        byte[] bytes = external.containsKey(slot) ? Files.readAllBytes(external.get(slot)) : inline.get(slot);
        return bytes == null ? null : NbtIo.readCompressed(new ByteArrayInputStream(bytes), NbtAccounter.unlimitedHeap());
    }

    public void write(int slot, CompoundTag tag) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        NbtIo.writeCompressed(tag, buffer);
        byte[] bytes = buffer.toByteArray();
        inline.remove(slot);
        Path old = external.remove(slot);
        if (old != null) Files.deleteIfExists(old);
        if (bytes.length > EXTERNAL_THRESHOLD) {
            Files.createDirectories(externalFolder);
            Path file = externalFolder.resolve(path.getFileName() + "." + slot + ".external");
            Files.write(file, bytes);
            external.put(slot, file);
        } else inline.put(slot, bytes);
        save();
    }

    /** Deletes this file and its own external records. */
    public void delete() throws IOException {
        for (Path p : external.values()) Files.deleteIfExists(p);
        external.clear(); inline.clear();
        Files.deleteIfExists(path);
    }

    private void save() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(buffer)) {
            out.writeInt(inline.size() + external.size());
            for (var e : inline.entrySet()) { out.writeInt(e.getKey()); out.writeBoolean(false); out.writeInt(e.getValue().length); out.write(e.getValue()); }
            for (var e : external.entrySet()) { out.writeInt(e.getKey()); out.writeBoolean(true); out.writeUTF(e.getValue().getFileName().toString()); }
        }
        if (path.getParent() != null) Files.createDirectories(path.getParent());
        Files.write(path, buffer.toByteArray());
    }

    @Override public void close() {}
}
