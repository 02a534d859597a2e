/*
 * Runs three client validations in sequence, closing any open screen after each of the first two
 * finishes; returns true only when the third reports done.
 */
package com.obrolio.stellarascent.client;

import net.minecraft.client.Minecraft;

final class ScannerToolsValidation {
    private static int stage;

    static boolean tick(Minecraft minecraft) {
        if (stage == 0) {
            if (VanillaScannerValidation.tick(minecraft)) {
                stage = 1;
                minecraft.setScreen(null);
            }
            return false;
        }
        if (stage == 1) {
            if (LibraryClientValidation.tick(minecraft)) {
                stage = 2;
                minecraft.setScreen(null);
            }
            return false;
        }
        return DiscoveryClientValidation.tick(minecraft);
    }
}
