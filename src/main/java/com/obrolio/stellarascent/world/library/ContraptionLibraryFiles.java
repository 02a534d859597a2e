package com.obrolio.stellarascent.world.library;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;

/**
 * The player's contraption library on disk: one "<id>.nbt" blueprint file per entry in a folder
 * shared by all worlds. Writes go through a temporary file, so a crash never leaves half a file.
 */
public final class ContraptionLibraryFiles {
    /** A listed blueprint: its file id and summary. */
    public record Entry(UUID id, ContraptionBlueprint.Summary summary) {}

    private final Path root;

    public ContraptionLibraryFiles(Path root) {
        this.root = root;
    }

    private Path file(UUID id) {
        return root.resolve(id + ".nbt");
    }

    public void save(UUID id, CompoundTag blueprint) throws IOException {
        Files.createDirectories(root);
        // The temporary file sits in the same folder, so the move stays on one file system, as
        // ATOMIC_MOVE needs. Its ".tmp" suffix keeps list() from picking it up.
        Path temporary = root.resolve(id + ".tmp");
        Files.write(temporary, ContraptionBlueprint.encode(blueprint));
        // Only this move touches "<id>.nbt". A crash before it leaves the earlier entry as it was.
        Files.move(temporary, file(id), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    public CompoundTag read(UUID id) throws IOException {
        return ContraptionBlueprint.decode(Files.readAllBytes(file(id)));
    }

    /** Renames an entry inside its file; the id stays. */
    public void rename(UUID id, String name) throws IOException {
        // A missing or unreadable entry throws here, before anything is written.
        CompoundTag blueprint = read(id);
        blueprint.putString("Name", ContraptionBlueprint.name(name));
        save(id, blueprint);
    }

    public void delete(UUID id) throws IOException {
        Files.deleteIfExists(file(id));
    }

    /** Every readable blueprint, sorted by name; damaged or foreign files are skipped. */
    public List<Entry> list() throws IOException {
        List<Entry> entries = new ArrayList<>();
        // A library that was never saved to has no folder yet; that counts as empty, not as an
        // error.
        if (!Files.isDirectory(root)) return entries;
        try (Stream<Path> files = Files.list(root)) {
            for (Path path : files.filter(p -> p.getFileName().toString().endsWith(".nbt")).toList()) {
                String name = path.getFileName().toString();
                try {
                    // Drops the four characters of ".nbt". A name that is not a UUID throws
                    // IllegalArgumentException and is skipped below.
                    UUID id = UUID.fromString(name.substring(0, name.length() - 4));
                    entries.add(new Entry(id, ContraptionBlueprint.inspect(ContraptionBlueprint.decode(Files.readAllBytes(path)))));
                } catch (IllegalArgumentException | IOException skipped) {
                    // Not a library entry, or damaged: it stays on disk but is not listed.
                }
            }
        }
        // Names compare case-insensitively under Locale.ROOT, so the order does not follow the
        // machine's locale. Equal names fall back to id order, so they keep a fixed order.
        entries.sort(Comparator.comparing((Entry e) -> e.summary().name().toLowerCase(java.util.Locale.ROOT)).thenComparing(Entry::id));
        return entries;
    }
}
