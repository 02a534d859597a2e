/*
 * One naming rule, "<storage file name>-<index>.slvl" inside externalFileDir, is shared by three
 * hooks. The path hook returns that name. The stream opener falls back to the bare "<index>.slvl"
 * only when the owned file is absent. Deletion lists the directory and removes only names carrying
 * this file's prefix.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.StellarAscent;

import dev.ryanhcode.sable.sublevel.storage.region.SubLevelStorageFile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Scopes external sub-level files to this storage file's name instead of a bare numeric index.
 * Reads fall back to the old index-only name when no owned file exists; all writes use this
 * instance's path prefix and deletes stay confined to it.
 */
@Mixin(value = SubLevelStorageFile.class, remap = false)
public abstract class SableExternalStorageMixin {
    @Shadow @Final private Path path;
    @Shadow @Final private Path externalFileDir;

    @Inject(method = "getExternalFilePath", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$ownedPath(int idx, CallbackInfoReturnable<Path> cir) {
        // Example: a storage file named "x" with index 3 resolves to "x-3.slvl" under
        // externalFileDir.
        cir.setReturnValue(externalFileDir.resolve(path.getFileName() + "-" + idx + ".slvl"));
    }

    @Inject(method = "createExternalSubLevelInputStream", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$legacyRead(int idx, CallbackInfoReturnable<InputStream> cir)
            throws IOException {
        Path owned = externalFileDir.resolve(path.getFileName() + "-" + idx + ".slvl");
        Path legacy = externalFileDir.resolve(idx + ".slvl");
        // When the owned file exists, or no legacy regular file exists, no value is set and
        // Sable's own method runs.
        if (!Files.exists(owned) && Files.isRegularFile(legacy)) {
            cir.setReturnValue(Files.newInputStream(legacy));
        }
    }

    @Inject(method = "deleteExternalFiles", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$onlyOwnedFiles(CallbackInfo ci) {
        // Cancelled up front, so Sable's own deletion never runs, even when the directory is
        // missing or listing fails.
        ci.cancel();
        if (!Files.isDirectory(externalFileDir)) return;
        // Legacy index-only files such as "3.slvl" never start with this prefix, so they are not
        // deleted here.
        String prefix = path.getFileName() + "-";
        try (Stream<Path> files = Files.list(externalFileDir)) {
            // Collected with toList before deleting, so the directory stream is fully read before
            // any entry is removed.
            for (Path file : files
                    .filter(p -> p.getFileName().toString().startsWith(prefix)
                            && p.getFileName().toString().endsWith(".slvl"))
                    .toList()) {
                Files.deleteIfExists(file);
            }
        } catch (IOException ex) {
            // A listing or delete failure stops the loop and is only logged; files already removed
            // stay removed.
            StellarAscent.LOGGER.warn("Could not clean owned sub-level external files for {}", path, ex);
        }
    }
}
