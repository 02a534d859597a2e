/*
 * Checks a biome scan's block preview against the real terrain and a save/load round trip, then
 * screenshots the discovery screen. After 100 ticks the server thread finds ground under the
 * player, scans it and compares each recorded preview cell with the live block at that position.
 * After `ready` is set, the test waits for a DiscoveryScreen, takes a screenshot at tick 40 and
 * returns true after tick 70. Passing 1600 ticks within a stage aborts the test.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.discovery.BiomeSurvey;
import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.obrolio.stellarascent.world.discovery.DiscoveryService;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

final class BiomePreviewValidation {
    private static int ticks;
    private static int stage;
    private static volatile Throwable failure;
    private static volatile boolean ready;

    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Biome preview fixture", failure);
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        mc.options.pauseOnLostFocus = false;
        ticks++;
        if (ticks > 1_600) throw new IllegalStateException("Biome preview timeout");
        if (stage == 0 && ticks > 100) {
            stage = 1;
            UUID uuid = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                try {
                    ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(uuid);
                    HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(player);
                    BlockPos at = h.plot(h.source(player.position()));
                    // Walks down at most 64 blocks through air to reach terrain.
                    for (int i = 0; i < 64 && player.level().getBlockState(at).isAir(); i++) at = at.below();
                    if (player.level().getBlockState(at).isAir()) throw new IllegalStateException("No terrain below fixture spawn");
                    CompoundTag scan = BiomeSurvey.scan(player, h, at);
                    CompoundTag preview = scan.getCompound("BiomePreview");
                    int[] cells = preview.getIntArray("Cells");
                    ListTag palette = preview.getList("Palette", net.minecraft.nbt.Tag.TAG_COMPOUND);
                    // The preview holds 13 × 13 × 24 = 4056 cells.
                    if (cells.length != 13 * 13 * 24 || palette.isEmpty()) throw new IllegalStateException("Missing observed geometry");
                    int count = 0;
                    // A cell of 0 records no block; otherwise it is a 1-based palette index. Cell
                    // i=200 decodes to x=5, z=2, y=1, which is offset (−1, −3, −4) from `at`.
                    for (int i = 0; i < cells.length; i++) if (cells[i] > 0) {
                        BlockState observed = NbtUtils.readBlockState(player.level().holderLookup(Registries.BLOCK), palette.getCompound(cells[i] - 1));
                        int x = i % 13, z = i / 13 % 13, y = i / 169;
                        BlockState actual = player.level().getBlockState(at.offset(x - 6, y - 4, z - 6));
                        if (!observed.equals(actual)) throw new IllegalStateException("Preview differs from recorded terrain");
                        count++;
                    }
                    DiscoveryService.observed(player, scan.getString("Id"), "biome", scan.getString("Name"), scan, true);
                    DiscoveryData store = DiscoveryData.get(player);
                    // Saves the whole store to a new tag and loads it back, so the preview must
                    // match exactly after a round trip.
                    DiscoveryData restored = DiscoveryData.load(store.save(new CompoundTag(), player.registryAccess()), player.registryAccess());
                    if (!restored.record(scan.getString("Id")).getCompound("Scan").getCompound("BiomePreview").equals(preview)) {
                        throw new IllegalStateException("Preview did not survive save/load");
                    }
                    StellarAscent.LOGGER.info("BIOME PREVIEW verified {} observed blocks, {} palette entries, biome {}",
                            count, palette.size(), scan.getString("RegistryId"));
                    ready = true;
                } catch (Throwable t) {
                    failure = t;
                }
            });
        }
        // Stage 2 starts, and `ticks` resets, only once the scan is done and the current screen is
        // a DiscoveryScreen.
        if (stage == 1 && ready && mc.screen instanceof DiscoveryScreen) { stage = 2; ticks = 0; }
        if (stage == 2 && ticks == 40) {
            // The screenshot goes under the game directory, and its result message is ignored.
            Screenshot.grab(mc.gameDirectory, "dev151-biome-preview.png", mc.getMainRenderTarget(), message -> {});
        }
        return stage == 2 && ticks > 70;
    }
    private BiomePreviewValidation() {}
}
