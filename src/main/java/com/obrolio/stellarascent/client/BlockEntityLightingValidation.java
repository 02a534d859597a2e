/*
 * Runs a staged client-side lighting test for block entities, driven by repeated calls to tick.
 * Each stage waits for its tick count and for the previous server task. It then checks how a bed,
 * chest and banner render and saves a screenshot. Finally it uses run to queue the next change to
 * the room on the integrated server. The stages go: build a sealed concrete room and teleport into
 * it, add a torch, open the room and turn the planet to night, then turn it to day. The stage,
 * tick count, fixture positions and the ready/failure flags are static state shared between the
 * client tick and the server tasks. tick returns true only after the daylight stage passes.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;

import org.joml.Vector3d;

/**
 * Beds, chests and banners in a sealed concrete room, then with a torch, then outdoors at night
 * and by day. Renderer output is inspected for the expected sky and block light at each stage.
 */
final class BlockEntityLightingValidation {
    /**
     * stage 0 is the warm-up before setup, and stages 1 to 4 each verify the fixture change queued
     * by the stage before; ticks is reset to 0 on every stage change, so each wait and the
     * 900-tick stall limit count from that change.
     */
    private static int stage;
    private static int ticks;
    /**
     * Written on the server thread inside run and read on the client thread in tick, hence
     * volatile; ready is false from the moment a task is queued until it finishes without
     * throwing.
     */
    private static volatile boolean ready;
    private static volatile Throwable failure;
    /**
     * Assigned inside the stage-1 server task and read later by verify on the client, so they hold
     * meaningful values only once ready has first become true; room comes from h.source and each
     * placed block position goes through h.plot.
     */
    private static BlockPos room;
    private static BlockPos head;
    private static BlockPos foot;
    private static BlockPos chest;
    private static BlockPos banner;

    static boolean tick(Minecraft mc) {
        // A server-side exception is rethrown here so the fixture aborts instead of waiting
        // forever on ready.
        if (failure != null) throw new IllegalStateException("Block entity lighting fixture", failure);
        // Ticks are not counted while there is no player, the huge world is not local or the
        // universe is being entered, so every wait pauses during those states.
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        ticks++;
        // Keeps the game from pausing when the window loses focus, so the fixture keeps advancing.
        mc.options.pauseOnLostFocus = false;
        if (stage == 0 && ticks > 120) {
            stage = 1;
            ticks = 0;
            run(mc, player -> {
                player.setGameMode(GameType.CREATIVE);
                player.getAbilities().flying = true;
                player.onUpdateAbilities();
                SpaceData flight = SpaceData.load(player);
                flight.spaceFlyEnabled = false;
                flight.save(player);
                HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(player);
                // The room centre is four blocks above the player's source position; y offset 1
                // sits on the concrete floor, the bed foot is one block west with its head north
                // of it to match FACING NORTH, the chest is 2 east and the banner 3 west.
                room = h.source(player.position()).above(4);
                foot = h.plot(room.offset(-1, 1, 0));
                head = foot.north();
                chest = h.plot(room.offset(2, 1, 0));
                banner = h.plot(room.offset(-3, 1, 0));
                h.scene().prepareArrival(() -> {
                    // Builds an 11×11×7 shell: x and z run over -5..5 and y over 0..6; any cell on
                    // the outer x/z ring, the floor (y=0) or the ceiling (y=6) becomes concrete
                    // and the rest air, e.g. (5,3,0) is wall and (0,3,0) is air; flag 3 updates
                    // neighbours and sends the change to clients.
                    for (int x = -5; x <= 5; x++) for (int z = -5; z <= 5; z++) for (int y = 0; y <= 6; y++) {
                        player.serverLevel().setBlock(h.plot(room.offset(x, y, z)),
                                (Math.abs(x) == 5 || Math.abs(z) == 5 || y == 0 || y == 6 ? Blocks.WHITE_CONCRETE : Blocks.AIR).defaultBlockState(), 3);
                    }
                    // The foot keeps the default PART (foot) and the head is set to HEAD, both
                    // facing north, so the two halves form one bed.
                    player.serverLevel().setBlock(foot, Blocks.WHITE_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.NORTH), 3);
                    player.serverLevel().setBlock(head, Blocks.WHITE_BED.defaultBlockState()
                            .setValue(BedBlock.FACING, Direction.NORTH).setValue(BedBlock.PART, BedPart.HEAD), 3);
                    player.serverLevel().setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
                    player.serverLevel().setBlock(banner, Blocks.WHITE_BANNER.defaultBlockState(), 3);
                });
                h.scene().flushPackets(128);
                // Stands the player on the floor at z+4, just inside the south wall at z=5, with
                // yaw 165 and pitch 20 so the view points roughly north and slightly down at the
                // fixtures.
                var at = h.frame().bodyToScene(h.bodyPoint(room.offset(0, 1, 4)));
                TravelTeleport.move(player, at.x, at.y, at.z, 165F, 20F);
                player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            });
        }
        // Each later stage needs both ready and a minimum tick count, so the server change has
        // happened and the client has had time to receive it.
        if (stage == 1 && ready && ticks > 160) {
            // Sealed room: the sky coordinate must be 0 and there must be no block light.
            verify(mc, "sealed room", 0, false);
            capture(mc, "dev125-blocks-dark.png");
            stage = 2;
            ticks = 0;
            run(mc, player -> {
                HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(player);
                // The torch at (0,1,2) is inside the room, between the camera and the fixtures.
                player.serverLevel().setBlock(h.plot(room.offset(0, 1, 2)), Blocks.TORCH.defaultBlockState(), 3);
            });
        }
        if (stage == 2 && ready && ticks > 100) {
            verify(mc, "torch-lit room", 0, true);
            capture(mc, "dev125-blocks-torch.png");
            stage = 3;
            ticks = 0;
            run(mc, player -> {
                HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(player);
                h.scene().prepareArrival(() -> {
                    // The torch goes first so stage 3 sees no block light; the loop then clears
                    // walls and ceiling for y 1..6 but leaves the floor at y=0.
                    player.serverLevel().setBlock(h.plot(room.offset(0, 1, 2)), Blocks.AIR.defaultBlockState(), 3);
                    for (int x = -5; x <= 5; x++) for (int z = -5; z <= 5; z++) for (int y = 1; y <= 6; y++) {
                        if (Math.abs(x) == 5 || Math.abs(z) == 5 || y == 6) {
                            player.serverLevel().setBlock(h.plot(room.offset(x, y, z)), Blocks.AIR.defaultBlockState(), 3);
                        }
                    }
                });
                // false aims the patch normal away from the sun, producing night.
                faceSun(player, false);
            });
        }
        if (stage == 3 && ready && ticks > 160) {
            // 240 is full sky light packed as 15×16; the model keeps full sky in both night and
            // day, and only skyIntensity differs between them.
            verify(mc, "outdoor night", 240, false);
            require(NativeTerrainLighting.skyIntensity() < .05, "night lightmap darkens without rebuilding mesh");
            capture(mc, "dev125-blocks-night.png");
            stage = 4;
            ticks = 0;
            run(mc, player -> faceSun(player, true));
        }
        if (stage == 4 && ready && ticks > 160) {
            verify(mc, "outdoor daylight", 240, false);
            require(NativeTerrainLighting.skyIntensity() > .95, "day lightmap brightens without rebuilding mesh");
            capture(mc, "dev125-blocks-day.png");
            // Glowstone emits light level 15, so the low 16 bits of the packed colour (block
            // light) must be 15×16 = 240; % 65536 isolates that half.
            require(LevelRenderer.getLightColor(mc.level,
                            net.minecraft.world.level.block.Blocks.GLOWSTONE.defaultBlockState(), head) % 65536 == 240,
                    "genuine emitted block light is preserved");
            return true;
        }
        // Because ticks resets on every stage change, any single stage may take at most 900 ticks
        // before the fixture fails with its stage number.
        require(ticks < 900, "block lighting fixture stalled at " + stage);
        return false;
    }

    /**
     * Builds the direction from the planet body to body 0 of its system, normalised and flipped
     * when day is false. It takes the patch's up vector through the patch orientation and then the
     * planet's orientation at the current game time. A quaternion rotating that normal onto the
     * sun direction is applied with throughPortal and sent to the player. JOML's transform changes
     * normal in place, which is why the result on the next line is not kept.
     */
    private static void faceSun(ServerPlayer player, boolean day) {
        HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(player);
        ServerLevel level = player.serverLevel();
        var entry = com.obrolio.stellarascent.universe.UniverseRegistry.entry(h.planet());
        var data = com.obrolio.stellarascent.universe.UniverseSavedData.get(level);
        net.minecraft.world.phys.Vec3 sun = com.obrolio.stellarascent.universe.CollisionPhysics.position(
                data.body(entry.system(), 0))
                .subtract(com.obrolio.stellarascent.universe.CollisionPhysics.position(
                        data.body(entry.system(), entry.body())))
                .normalize().scale(day ? 1 : -1);
        Vector3d normal = h.frame().patch().orientation().transform(new Vector3d(0, 1, 0));
        com.obrolio.stellarascent.world.huge.HugePlanetDynamics.orientation(level, h.planet(), level.getGameTime()).transform(normal);
        var rotation = new org.joml.Quaterniond().rotationTo(normal, new Vector3d(sun.x, sun.y, sun.z));
        com.obrolio.stellarascent.world.huge.HugePlanetDynamics.get(level).throughPortal(level, h.planet(), rotation);
        com.obrolio.stellarascent.world.huge.HugePlanetDynamics.get(level).send(player);
    }

    /** Roof snapshots match a full column scan, and each fixture's renderer emits the expected light. */
    private static void verify(Minecraft mc, String name, int sky, boolean lit) {
        // Builds a render region around the section holding the bed head, which is what the chunk
        // renderer would read.
        var region = new net.minecraft.client.renderer.chunk.RenderRegionCache()
                .createRegion(mc.level, net.minecraft.core.SectionPos.of(head), false);
        // For each of the 5×5 columns around the head, scans down from the top build height for
        // the first block that blocks at least 15 light; expected stays Integer.MIN_VALUE when a
        // column has none.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                int x = head.getX() + dx;
                int z = head.getZ() + dz;
                int expected = Integer.MIN_VALUE;
                BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, 0, z);
                for (int y = region.getMaxBuildHeight() - 1; y >= region.getMinBuildHeight(); y--) {
                    cursor.setY(y);
                    if (region.getBlockState(cursor).getLightBlock(region, cursor) >= 15) {
                        expected = y;
                        break;
                    }
                }
                // The region chunk is found by chunk coordinates x >> 4 and z >> 4, e.g. x = -17
                // gives chunk -2.
                var snapshot = (RenderRoofSnapshot)
                        ((com.obrolio.stellarascent.mixin.RenderChunkRegionAccessor) region)
                                .stellarAscent$chunk(x >> 4, z >> 4);
                require(snapshot.stellarAscent$roof(region, x, z) == expected,
                        "snapshot roof matches full scan: " + name);
                require(snapshot.stellarAscent$roof(region, x, z) == expected,
                        "cached roof matches full scan: " + name);
            }
        }
        // Each fixture is rendered through the counting proxy: at least one vertex, an exact sky
        // coordinate, and block light present only when lit.
        for (var pos : new BlockPos[] {head, foot, chest, banner}) {
            var be = mc.level.getBlockEntity(pos);
            require(be != null, "fixture model exists at " + pos);
            int[] levels = renderedLight(mc, be);
            require(levels[0] > 0, "renderer emitted vertices: " + be.getType());
            require(levels[1] == sky, name + " model sky=" + levels[1] + " expected=" + sky
                    + " at " + pos);
            require(lit ? levels[2] > 0 : levels[2] == 0,
                    name + " model block light=" + levels[2] + " at " + pos);
        }
        StellarAscent.LOGGER.info("BLOCK ENTITY LIGHTING PASSED: {}, bed head/foot, chest and banner", name);
    }

    private static <E extends net.minecraft.world.level.block.entity.BlockEntity> int[] renderedLight(
            Minecraft mc, E be) {
        // result[0] counts setUv2 calls, result[1] keeps the highest second argument (sky) and
        // result[2] the highest first argument (block light).
        int[] result = new int[3];
        // The proxy stands in for a VertexConsumer: setUv2 is recorded, default methods run their
        // interface body, and other builder methods returning VertexConsumer return the proxy for
        // chaining; any other call throws, so an unexpected vertex call fails the test.
        var vertices = (com.mojang.blaze3d.vertex.VertexConsumer)
                java.lang.reflect.Proxy.newProxyInstance(
                        com.mojang.blaze3d.vertex.VertexConsumer.class.getClassLoader(),
                        new Class[] {com.mojang.blaze3d.vertex.VertexConsumer.class}, (proxy, method, args) -> {
                            if (method.getName().equals("setUv2")) {
                                result[0]++;
                                result[1] = Math.max(result[1], (int) args[1]);
                                result[2] = Math.max(result[2], (int) args[0]);
                                return proxy;
                            }
                            if (method.isDefault()) return java.lang.reflect.InvocationHandler.invokeDefault(proxy, method, args);
                            if (method.getReturnType() == com.mojang.blaze3d.vertex.VertexConsumer.class) return proxy;
                            throw new IllegalStateException("Unexpected vertex call: " + method);
                        });
        var renderer = mc.getBlockEntityRenderDispatcher().getRenderer(be);
        require(renderer != null, "block has a renderer");
        // Beds are rendered at full brightness; other block entities use the level light at their position.
        int light = be instanceof net.minecraft.world.level.block.entity.BedBlockEntity ? 0xF000F0
                : LevelRenderer.getLightColor(mc.level, be.getBlockPos());
        // Renders with partial tick 1 and a fresh pose stack, and every render type resolves to
        // the same proxy.
        renderer.render(be, 1, new PoseStack(), t -> vertices, light,
                net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
        return result;
    }

    private static void capture(Minecraft mc, String name) {
        // Saves into the game directory and ignores the result message.
        Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(), message -> {});
    }

    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    private static void run(Minecraft mc, java.util.function.Consumer<ServerPlayer> action) {
        // ready is cleared before queueing so the next stage cannot pass on a stale true value
        // from the previous task. The server thread looks the player up again by UUID. If the
        // action throws, ready stays false and the stored failure is rethrown on the next tick.
        ready = false;
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
                ready = true;
            } catch (Throwable t) {
                failure = t;
            }
        });
    }
}
