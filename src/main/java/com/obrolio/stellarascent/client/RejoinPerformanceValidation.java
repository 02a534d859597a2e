/*
 * Runs a scripted singleplayer benchmark after a portal arrival, driven from the client tick and
 * from the server tick events. tick requests the arrival on the server thread, then, once the
 * server side reports gas flow, steps through several machine screens and screenshots them. It
 * finally decides pass or fail from flags that the server events set. before and after time each
 * server tick while the stellarascent.hugeClientRejoinPerformance system property is true. after
 * also runs the world validations in order: fixture chunks, terrain, oxygen and genetics, gas flow
 * and ropes, then the prehistoric locator command, storing any error in failure for the client
 * tick to rethrow.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.PlanetLandingValidation;
import com.obrolio.stellarascent.world.oxygen.OxygenValidation;
import com.obrolio.stellarascent.world.oxygen.RopeHarnessValidation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class RejoinPerformanceValidation {
    /**
     * started is the nanoTime of the first client tick after arrival; begin is the nanoTime at the
     * start of the current server tick.
     */
    private static long started, begin;
    private static int ticks;
    /**
     * Server tick durations in milliseconds: running sum and maximum.
     */
    private static double total, worst;
    private static boolean arriving;
    /**
     * The volatile flags are written on the server thread and read by the client tick.
     */
    private static volatile boolean arrived;
    private static volatile Throwable failure;
    private static boolean oxygenTested, locatorStarted;
    private static volatile boolean terrainPassed;
    private static volatile boolean gasFlowPassed, ropesPassed;
    private static int guiTicks, labTicks, galleryTicks, fixtureWarmup, microscopeTicks;

    static boolean tick(Minecraft client) {
        // Keeps the game from pausing when the window loses focus during the run.
        client.options.pauseOnLostFocus = false;
        if (client.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        if (failure != null) throw new IllegalStateException("Surface benchmark", failure);
        // The arrival is requested only once; arriving stays true afterwards.
        if (!arriving) {
            arriving = true;
            IntegratedServer server = client.getSingleplayerServer();
            java.util.UUID id = client.player.getUUID();
            // portalSite and portalArrival run on the server thread; the completion callback hops
            // back onto it with server.execute before touching the player.
            server.execute(() -> {
                net.minecraft.server.level.ServerPlayer player = server.getPlayerList().getPlayer(id);
                HugeWorldRuntime.portalSite(player, 0, com.obrolio.stellarascent.world.huge.CubeSurface.Face.TOP, 0L, 0L, false)
                        .thenAccept(point -> server.execute(() -> {
                            try {
                                player.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
                                com.obrolio.stellarascent.SpaceData data = com.obrolio.stellarascent.SpaceData.load(player);
                                data.spaceFlyEnabled = false;
                                data.save(player);
                                HugeWorldRuntime.portalArrival(player, 0, point, at -> arrived = true);
                            } catch (Throwable t) { failure = t; }
                        })).exceptionally(t -> { failure = t; return null; });
            });
            return false;
        }
        // arrived is set only when the arrival callback fires; until then every client tick
        // returns here.
        if (!arrived) return false;
        // The gas tank screen stays open for ten client ticks: guiTicks++ opens it on the first
        // pass, the screenshot is taken when the counter reads 8 and the screen closes at 10.
        if (gasFlowPassed && guiTicks < 10) {
            if (guiTicks++ == 0) {
                com.obrolio.stellarascent.world.oxygen.GasMenu menu = new com.obrolio.stellarascent.world.oxygen.GasMenu(77, client.player.getInventory());
                // -1536 and 64000 share their low 16 bits (64000 - 65536 = -1536), so with slot 1
                // at 0 the expected value is reached only if slot 0 is read as an unsigned half.
                menu.setData(0, -1536);
                menu.setData(1, 0);
                if (menu.amount() != 64_000) throw new IllegalStateException("Air gauge lost its high bit");
                client.setScreen(new GasScreen(menu, client.player.getInventory(), net.minecraft.network.chat.Component.literal("Gas Tank")));
            }
            if (guiTicks == 8) net.minecraft.client.Screenshot.grab(client.gameDirectory, "dev187-gas-tank.png", client.getMainRenderTarget(), message -> {});
            if (guiTicks == 10) client.setScreen(null);
        }
        // Starts on the same tick the gas screen closes. Three screens of eight ticks each: mode =
        // labTicks / 8, so counts 0-7 show mode 0, 8-15 mode 1 and 16-23 mode 2, each opened at
        // offset 0 and captured at offset 6.
        if (gasFlowPassed && guiTicks == 10 && labTicks < 24) {
            int mode = labTicks / 8;
            if (labTicks % 8 == 0) {
                com.obrolio.stellarascent.world.genetics.LabMenu menu = new com.obrolio.stellarascent.world.genetics.LabMenu(78, client.player.getInventory());
                menu.setData(0, mode);
                menu.setData(1, 1);
                menu.getSlot(0).set(com.obrolio.stellarascent.world.genetics.DnaItem.sample(com.obrolio.stellarascent.world.genetics.Genomes.flora(
                        com.obrolio.stellarascent.world.flora.FloraGenome.of(19L))));
                // Mode 2 gets wheat seeds in the second slot; modes 0 and 1 get the extractor.
                menu.getSlot(1).set(new ItemStack(mode == 2 ? net.minecraft.world.item.Items.WHEAT_SEEDS : com.obrolio.stellarascent.world.genetics.GeneticsContent.EXTRACTOR.get()));
                client.setScreen(new LabScreen(menu, client.player.getInventory(),
                        net.minecraft.network.chat.Component.literal(mode == 0 ? "PCR Machine" : mode == 1 ? "Hybridiser" : "Lab Worktop")));
            }
            if (labTicks % 8 == 6) net.minecraft.client.Screenshot.grab(client.gameDirectory, "dev190-laboratory-" + mode + ".png", client.getMainRenderTarget(), message -> {});
            labTicks++;
            if (labTicks == 24) client.setScreen(null);
        }
        // Three equipment pages of twelve ticks each, page = galleryTicks / 12, opened at offset 0
        // and captured at offset 9.
        if (gasFlowPassed && labTicks == 24 && galleryTicks < 36) {
            if (galleryTicks % 12 == 0) client.setScreen(new EquipmentGallery(galleryTicks / 12));
            if (galleryTicks % 12 == 9) {
                net.minecraft.client.Screenshot.grab(client.gameDirectory, "dev194-equipment-" + (galleryTicks / 12) + ".png", client.getMainRenderTarget(), message -> {});
            }
            galleryTicks++;
            if (galleryTicks == 36) client.setScreen(null);
        }
        // Same pattern as the gas screen: opened on the first pass, captured at 9, closed at 12.
        if (gasFlowPassed && galleryTicks == 36 && microscopeTicks < 12) {
            if (microscopeTicks++ == 0) {
                com.obrolio.stellarascent.world.genetics.MicroscopeMenu menu =
                        new com.obrolio.stellarascent.world.genetics.MicroscopeMenu(79, client.player.getInventory());
                menu.getSlot(0).set(com.obrolio.stellarascent.world.genetics.DnaItem.sample(com.obrolio.stellarascent.world.genetics.Genomes.flora(
                        com.obrolio.stellarascent.world.flora.FloraGenome.of(19L))));
                client.setScreen(new MicroscopeScreen(menu, client.player.getInventory(),
                        net.minecraft.network.chat.Component.literal("Microscope")));
            }
            if (microscopeTicks == 9) net.minecraft.client.Screenshot.grab(client.gameDirectory, "dev192-microscope.png", client.getMainRenderTarget(), message -> {});
            if (microscopeTicks == 12) client.setScreen(null);
        }
        // The 60-second minimum is measured from the first client tick after arrival, not from
        // joining.
        if (started == 0L) started = System.nanoTime();
        if (System.nanoTime() - started < 60_000_000_000L) return false;
        // After 60 seconds the gas flow, rope and gas-screen steps must all be done or the run
        // fails.
        if (!gasFlowPassed || !ropesPassed || guiTicks < 10) {
            throw new IllegalStateException("Oxygen transport and GUI checks did not finish");
        }
        if (!com.obrolio.stellarascent.world.genetics.PrehistoricCommands.validationArrival) {
            // The prehistoric locator gets up to 120 seconds from the same start before the run
            // fails.
            if (System.nanoTime() - started < 120_000_000_000L) return false;
            throw new IllegalStateException("Prehistoric locator did not finish");
        }
        if (!terrainPassed) throw new IllegalStateException("Distant terrain comparison did not finish");
        // Average over all measured server ticks; Math.max keeps the divisor at least 1.
        StellarAscent.LOGGER.info("REJOIN RESULT: ticks={} averageMs={} worstMs={}", ticks, total / Math.max(1, ticks), worst);
        return true;
    }

    @SubscribeEvent
    public static void before(ServerTickEvent.Pre event) {
        // begin is stamped only while the property is set, matching the guard in after.
        if (Boolean.getBoolean("stellarascent.hugeClientRejoinPerformance")) begin = System.nanoTime();
    }

    @SubscribeEvent
    public static void after(ServerTickEvent.Post event) {
        if (!Boolean.getBoolean("stellarascent.hugeClientRejoinPerformance")) return;
        // fixtureWarmup advances only after arrival; on its first post-arrival tick two overworld
        // chunks are force-loaded.
        if (arrived && ++fixtureWarmup == 1) {
            event.getServer().overworld().setChunkForced(64, 64, true);
            event.getServer().overworld().setChunkForced(64, 65, true);
        }
        // After 40 warmup ticks the terrain check retries every server tick until it passes,
        // provided the source dimension exists and nothing has failed.
        if (arrived && !terrainPassed && failure == null && fixtureWarmup > 40) {
            try {
                net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> key = net.minecraft.resources.ResourceKey.create(
                        net.minecraft.core.registries.Registries.DIMENSION,
                        net.minecraft.resources.ResourceLocation.parse("stellarascent:huge_source/v1/0/top"));
                net.minecraft.server.level.ServerLevel source = event.getServer().getLevel(key);
                if (source != null) terrainPassed = SurfaceTerrainHorizon.validateSource(source);
            } catch (Throwable error) { failure = error; }
        }
        // Runs once, on the first server tick past warmup whose overworld game time is a multiple
        // of 20.
        if (arrived && fixtureWarmup > 40 && !oxygenTested && event.getServer().overworld().getGameTime() % 20L == 0L) {
            oxygenTested = true;
            try {
                net.minecraft.server.level.ServerLevel overworld = event.getServer().overworld();
                net.minecraft.server.level.ServerPlayer player = event.getServer().getPlayerList().getPlayers().getFirst();
                PlanetLandingValidation.run(player);
                OxygenValidation.run(overworld);
                com.obrolio.stellarascent.world.genetics.GeneticsValidation.run(overworld);
                com.obrolio.stellarascent.world.genetics.PrehistoricValidation.run(overworld);
            } catch (Throwable error) { failure = error; }
        }
        // gasFlowPassed and ropesPassed are polled every tick until each returns true.
        if (oxygenTested && !gasFlowPassed && failure == null) {
            try { gasFlowPassed = OxygenValidation.flow(event.getServer().overworld()); }
            catch (Throwable error) { failure = error; }
        }
        if (oxygenTested && !ropesPassed && failure == null) {
            try { ropesPassed = RopeHarnessValidation.tick(event.getServer().overworld()); }
            catch (Throwable error) { failure = error; }
        }
        // The locator command runs once, only after ropes, gas flow and terrain have all passed,
        // with permission level 2 for the first player in the list.
        if (ropesPassed && gasFlowPassed && terrainPassed && !locatorStarted) {
            locatorStarted = true;
            try {
                net.minecraft.server.level.ServerPlayer player = event.getServer().getPlayerList().getPlayers().getFirst();
                event.getServer().getCommands().performPrefixedCommand(player.createCommandSourceStack().withPermission(2),
                        "stellarprehistoric");
            } catch (Throwable error) { failure = error; }
        }
        // Time since before stamped begin; e.g. begin at 1,000,000 ns and now at 6,500,000 ns
        // gives 5.5 ms.
        double ms = (System.nanoTime() - begin) / 1_000_000.0;
        ticks++;
        total += ms;
        worst = Math.max(worst, ms);
        // Every 100 ticks logs the current sample, running average, sub-level count and loaded
        // chunk count.
        if (ticks % 100 == 0) {
            net.minecraft.server.level.ServerLevel overworld = event.getServer().overworld();
            dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer container =
                    dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(overworld);
            StellarAscent.LOGGER.info("REJOIN SAMPLE: tick={} ms={} averageMs={} bodies={} chunks={}",
                    ticks, ms, total / ticks, container.getAllSubLevels().size(),
                    overworld.getChunkSource().getLoadedChunksCount());
        }
    }
}
