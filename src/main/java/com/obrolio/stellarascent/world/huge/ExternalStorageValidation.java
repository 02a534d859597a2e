/*
 * Checks the storage file class's external-data handling against a directory inside the world
 * folder. It writes a 3 MiB random payload to two sibling region files that share one external
 * directory, plus a small record to an index file. It then verifies the read-back and that
 * deleting one sibling keeps the other's data. After that it checks reopening, and that a legacy
 * file named by sector alone stays readable and survives a small save. Any failed check throws
 * IllegalStateException, and success is logged.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;

import dev.ryanhcode.sable.sublevel.storage.region.SubLevelStorageFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Random;

final class ExternalStorageValidation {
	private ExternalStorageValidation() {}

	static void run(net.minecraft.server.level.ServerLevel level) throws Exception {
		Path root = level.getServer().getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
				.resolve("external-storage-fixture");
		Files.createDirectories(root);
		Path external = root.resolve("shared");
		Files.createDirectories(external);
		// 3 << 20 is 3,145,728 bytes from a fixed seed, so the payload is the same on each run.
		byte[] bytes = new byte[3 << 20];
		new Random(781L).nextBytes(bytes);
		net.minecraft.nbt.CompoundTag large = new net.minecraft.nbt.CompoundTag();
		large.putByteArray("payload", bytes);
		net.minecraft.nbt.CompoundTag small = new net.minecraft.nbt.CompoundTag();
		small.putInt("index", 7);
		try (SubLevelStorageFile a = new SubLevelStorageFile(root.resolve("body-a.slvl"), external);
				SubLevelStorageFile b = new SubLevelStorageFile(root.resolve("body-b.slvl"), external);
				SubLevelStorageFile index = new SubLevelStorageFile(root.resolve("index.slvl"), external)) {
			a.write(0, large);
			// b receives the same payload plus an extra key, so its record differs from a's.
			large.putInt("other", 11);
			b.write(0, large);
			index.write(0, small);
			if (!Arrays.equals(bytes, a.read(0).getByteArray("payload"))
							|| b.read(0).getInt("other") != 11) {
				throw new IllegalStateException("External data overwritten by sibling/index save");
			}
			try (var files = Files.list(external)) {
				// Fewer than two external files means the payload was stored inline and nothing
				// was tested.
				if (files.count() < 2L) throw new IllegalStateException("External fixture did not cross Sable's external threshold");
			}
		}
		SubLevelStorageFile a = new SubLevelStorageFile(root.resolve("body-a.slvl"), external);
		try (SubLevelStorageFile b = new SubLevelStorageFile(root.resolve("body-b.slvl"), external)) {
			// Deleting a must leave b's external payload readable.
			a.delete();
			if (!Arrays.equals(bytes, b.read(0).getByteArray("payload"))) {
				throw new IllegalStateException("Deleting a sibling removed external data");
			}
		}
		try (SubLevelStorageFile b = new SubLevelStorageFile(root.resolve("body-b.slvl"), external)) {
			if (!Arrays.equals(bytes, b.read(0).getByteArray("payload")))
				throw new IllegalStateException("External data failed reopen");
		}
		// Legacy external files are named by sector alone. Check that they stay
		// readable and that a small save does not delete them.
		Files.move(external.resolve("body-b.slvl-0.slvl"), external.resolve("0.slvl"),
				StandardCopyOption.REPLACE_EXISTING);
		try (SubLevelStorageFile b = new SubLevelStorageFile(root.resolve("body-b.slvl"), external)) {
			if (!Arrays.equals(bytes, b.read(0).getByteArray("payload")))
				throw new IllegalStateException("Legacy external data failed read");
			// Overwriting the sector with a small record must not remove the shared legacy file.
			b.write(0, small);
			if (!Files.isRegularFile(external.resolve("0.slvl")))
				throw new IllegalStateException("Small save deleted shared legacy data");
		}
		StellarAscent.LOGGER.info("EXTERNAL STORAGE PASSED: large sibling records, small region index, deletion and reopen");
	}
}
