/*
 * Client-side space view and creative powered flight, driven entirely by event-bus callbacks.
 * After the sky stage it draws the current planet as a terrain-displaced, sun-lit rounded cube and
 * the sun and moon as spheres, all projected onto a 60-block shell around the camera, and it
 * blacks out or pushes away fog while the player is planetary. Each client tick it closes the
 * level-loading screen once terrain is ready, steers the local player along the flight direction,
 * sends thrust start and stop packets, and refreshes an action-bar readout. The two static fields
 * carry tick-to-tick state: a HUD tick counter and whether thrust was held on the previous tick.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.CubeFace;
import com.obrolio.stellarascent.FlightSettings;
import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.network.SpaceFlightInputPacket;
import com.obrolio.stellarascent.physics.CelestialSystem;
import com.obrolio.stellarascent.physics.PlanetMotion;
import com.obrolio.stellarascent.physics.SpaceFlightGravity;
import com.obrolio.stellarascent.universe.PoweredFlight;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.PhysicalCube;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import gravitychanger.api.GravityUpdateEvent;

import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class SpaceRenderer {
    /**
     * Counts only ticks that reach the HUD section of clientTick, so the readout fires on every
     * tenth such tick rather than on a wall-clock interval.
     */
    private static int hudTicks;
    /**
     * Whether forward thrust was applied on the last tick; lets clientTick send exactly one stop
     * packet and zero motion once when thrust is released.
     */
    private static boolean spaceThrusting;

    /**
     * Swaps in the space-flight gravity only for the local player's own event, only in creative
     * and with flight enabled; gravity events for other entities are left untouched.
     */
    @SubscribeEvent
    public static void poweredGravity(GravityUpdateEvent event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (event.getEntity() == player && player != null && player.isCreative()
                && ClientSpaceState.flight().enabled()) {
            SpaceFlightGravity.override(event);
        }
    }

    /**
     * Runs on the Pre phase so SpaceFlightGravity can prepare the player before movement, while
     * clientTick (Post phase) sets the thrust velocity afterwards.
     */
    @SubscribeEvent
    public static void poweredFlightBeforeMovement(ClientTickEvent.Pre event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && player.isCreative() && ClientSpaceState.flight().enabled()) {
            SpaceFlightGravity.prepare(player);
        }
    }

    @SubscribeEvent
    public static void renderLevel(RenderLevelStageEvent event) {
        // The huge-world view draws its own scene, so this backdrop is skipped there entirely.
        if (ClientHugeWorld.enabled()) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.level == null || !ClientSpaceState.planetary()) return;
        double altitude = ClientSpaceState.radialAltitude();
        // Fades the backdrop in between radial altitudes 80 and 160: at altitude 120 the input is
        // 0.5 and smoothstep gives 0.5; at 160 or more it is fully opaque.
        float fade = smoothstep((float) ((altitude - 80.0D) / 80.0D));
        if (fade <= 0.001F && ClientSpaceState.terrainReady()) return;
        // While terrain is still loading the backdrop is forced fully opaque, even on the ground,
        // so it covers the unloaded world instead of fading out.
        if (!ClientSpaceState.terrainReady()) fade = 1.0F;

        event.getPoseStack();
        Camera camera = event.getCamera();
        Vec3 cameraPos = camera.getPosition();
        // Blending on, culling and depth test off and depth writes off, so the backdrop is layered
        // behind the level without occluding it; every change is undone after drawing.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        drawCubeWorld(event.getModelViewMatrix(), cameraPos, fade, altitude);

        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        // Resets the global shader colour so later renderers do not inherit a tint.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private static void drawCubeWorld(Matrix4f matrix, Vec3 camera, float fade, double altitude) {
        int nearest = PhysicalCube.nearestPlanet(camera.x, camera.y, camera.z).id();
        // The active planet is skipped during universe transit, and the sun and moon are skipped
        // whenever the universe view is active.
        if (!ClientUniverse.transit()) {
            PhysicalCube.Planet current = PhysicalCube.planet(ClientSpaceState.activePlanet());
            drawPlanetWorld(matrix, camera, fade, altitude, current, true);
        }
        if (!ClientUniverse.active()) {
            drawCelestialBody(matrix, camera, CelestialSystem.Body.SUN, fade);
            drawCelestialBody(matrix, camera, CelestialSystem.Body.MOON, fade);
        }
    }

    private static void drawPlanetWorld(Matrix4f matrix, Vec3 camera, float fade, double altitude,
            PhysicalCube.Planet planet, boolean nearest) {
        // Planet id 0 takes its centre from the celestial system's ASTER body, every other id from
        // PlanetMotion.
        Vec3 universeCenter = planet.id() == 0
                ? CelestialSystem.position(CelestialSystem.Body.ASTER)
                : PlanetMotion.center(planet.id());
        Vec3 toWorld = universeCenter.subtract(camera);
        // Clamped to at least 1 so the later division can never divide by zero.
        double realDistance = Math.max(1.0D, toWorld.length());
        // Too close to be drawn as a distant backdrop.
        if (realDistance < 6000.0D) return;
        Vec3 direction = toWorld.normalize();
        double renderDistance = 60.0D;
        // Apparent radius on the 60-block shell is 60 times 192 over the true distance: at 6000
        // blocks that is 1.92; at 100000 blocks it would be 0.1152, so the 0.35 floor keeps far
        // planets visible.
        double radius = Mth.clamp(renderDistance * 192.0D / realDistance, 0.35D, 49.0D);
        // Project the planet onto a fixed-distance shell around the camera.
        Vec3 center = direction.scale(renderDistance);
        // Only the planet flagged as nearest fades with altitude, between 96 and 256: at altitude
        // 176 the input is 0.5 and the fade is 0.5; while terrain is loading it stays at 1.
        float planetFade = nearest && !ClientSpaceState.terrainReady() ? 1.0F
                : nearest ? smoothstep((float) ((altitude - 96.0D) / 160.0D)) : 1.0F;
        // Both fades multiply: planetFade 0.5 and fade 0.5 give alpha 63; alpha 1 or less means
        // nothing visible, so no mesh is built.
        int alpha = Mth.clamp((int) (255.0F * planetFade * fade), 0, 255);
        if (alpha <= 1) return;
        boolean orbitalView = ClientSpaceState.inSpace() && alpha >= 245;
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR);
        // The sun direction comes from the level's day time, so the planet's lit side follows the
        // sky.
        Vec3 sunDirection = CustomSkyRenderer.sunDirection(Minecraft.getInstance().level.getDayTime());
        addPlanetCube(b, matrix, center, radius, alpha, sunDirection, planet.id());
        BufferUploader.drawWithShader(b.buildOrThrow());
        RenderSystem.depthMask(false);
        RenderSystem.disableDepthTest();
    }

    /**
     * Tessellates each of the six faces into a 48 by 48 grid, 13824 quads in total, with corners
     * displaced by terrain height and rotated by the planet's current orientation before being
     * placed around the projected centre.
     */
    private static void addPlanetCube(BufferBuilder b, Matrix4f m, Vec3 center, double radius,
            int alpha, Vec3 sunDirection, int planetId) {
        int divisions = 48;
        for (int face = 0; face < 6; face++) for (int row = 0; row < divisions; row++) {
            double v0 = -1.0D + 2.0D * row / divisions;
            double v1 = -1.0D + 2.0D * (row + 1) / divisions;
            for (int column = 0; column < divisions; column++) {
                double u0 = -1.0D + 2.0D * column / divisions;
                double u1 = -1.0D + 2.0D * (column + 1) / divisions;
                Vec3 n0 = terrainCubePoint(face, u0, v0, planetId);
                Vec3 n1 = terrainCubePoint(face, u0, v1, planetId);
                Vec3 n2 = terrainCubePoint(face, u1, v1, planetId);
                Vec3 n3 = terrainCubePoint(face, u1, v0, planetId);
                n0 = PlanetMotion.rotateLocalToWorld(planetId, n0);
                n1 = PlanetMotion.rotateLocalToWorld(planetId, n1);
                n2 = PlanetMotion.rotateLocalToWorld(planetId, n2);
                n3 = PlanetMotion.rotateLocalToWorld(planetId, n3);
                Vec3 p0 = center.add(n0.scale(radius));
                Vec3 p1 = center.add(n1.scale(radius));
                Vec3 p2 = center.add(n2.scale(radius));
                Vec3 p3 = center.add(n3.scale(radius));
                // Lighting uses the smooth rounded-cube normal at the cell centre, without terrain
                // displacement, so shading varies with the planet's curvature but not with its
                // relief.
                Vec3 normal = PlanetMotion.rotateLocalToWorld(planetId,
                        roundedCubeNormal(face, (u0 + u1) * 0.5D, (v0 + v1) * 0.5D));
                Vec3 cubePoint = roundedCubePoint(face, (u0 + u1) * 0.5D, (v0 + v1) * 0.5D);
                int rgb = surfaceColor(face, cubePoint, row, column, planetId);
                double incidence = Math.max(0.0D, normal.dot(sunDirection));
                // Square-root lighting with a 0.52 floor: a cell facing away keeps 52 percent
                // brightness, incidence 0.25 gives 0.52 plus 0.48 times 0.5, i.e. 0.76, and full
                // incidence gives 1.0.
                double light = 0.52D + 0.48D * Math.sqrt(incidence);
                int r = Mth.clamp((int) (((rgb >> 16) & 0xff) * light), 0, 255);
                int g = Mth.clamp((int) (((rgb >> 8) & 0xff) * light), 0, 255);
                int blue = Mth.clamp((int) ((rgb & 0xff) * light), 0, 255);
                quad(b, m, p0.x, p0.y, p0.z, p1.x, p1.y, p1.z, p2.x, p2.y, p2.z,
                        p3.x, p3.y, p3.z, r, g, blue, alpha);
            }
        }
    }

    /**
     * Draws a body as a latitude-longitude sphere on the same 60-block shell; the sun gets 18 by
     * 36 quads, the moon 14 by 28.
     */
    private static void drawCelestialBody(Matrix4f matrix, Vec3 camera, CelestialSystem.Body body, float fade) {
        Vec3 delta = CelestialSystem.position(body).subtract(camera);
        double distance = delta.length();
        // A body within one block of the camera would give an undefined direction, so it is not
        // drawn.
        if (distance < 1.0D) return;
        double projection = 60.0D;
        // Radius scales like the planet's: body radius times 60 over distance, kept between 0.035
        // and 58 blocks on the shell.
        double radius = Mth.clamp(projection * body.radius() / distance, 0.035D, 58.0D);
        Vec3 center = delta.scale(projection / distance);
        int alpha = Mth.clamp((int) (255.0D * fade), 0, 255);
        if (alpha <= 1) return;
        // Direction from the body to the sun, used to shade the moon's lit half; for the sun
        // itself the result is not used because its illumination is fixed at 1.
        Vec3 light = CelestialSystem.position(CelestialSystem.Body.SUN)
                .subtract(CelestialSystem.position(body)).normalize();
        BufferBuilder mesh = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR);
        int latitude = body == CelestialSystem.Body.SUN ? 18 : 14;
        int longitude = latitude * 2;
        for (int lat = 0; lat < latitude; lat++) {
            double a0 = -Math.PI * 0.5D + Math.PI * lat / latitude;
            double a1 = -Math.PI * 0.5D + Math.PI * (lat + 1) / latitude;
            for (int lon = 0; lon < longitude; lon++) {
                double b0 = 2.0D * Math.PI * lon / longitude;
                double b1 = 2.0D * Math.PI * (lon + 1) / longitude;
                Vec3 n0 = sphereNormal(a0, b0);
                Vec3 n1 = sphereNormal(a1, b0);
                Vec3 n2 = sphereNormal(a1, b1);
                Vec3 n3 = sphereNormal(a0, b1);
                Vec3 p0 = center.add(n0.scale(radius));
                Vec3 p1 = center.add(n1.scale(radius));
                Vec3 p2 = center.add(n2.scale(radius));
                Vec3 p3 = center.add(n3.scale(radius));
                // Moon quads use their averaged corner normal: facing the sun gives 1.0 and a grey
                // of 155, facing away gives 0.18 and a grey of 27.
                double illumination = body == CelestialSystem.Body.SUN ? 1.0D
                        : 0.18D + 0.82D * Math.max(0.0D,
                                n0.add(n1).add(n2).add(n3).normalize().dot(light));
                int r;
                int g;
                int blue;
                if (body == CelestialSystem.Body.SUN) {
                    r = 255;
                    // The sun's green channel rises from 218 to 246 with the height of the first
                    // corner's normal, giving a slight vertical gradient.
                    g = 218 + (int) (28.0D * Math.max(0.0D, n0.y));
                    blue = 132;
                } else {
                    int grey = (int) (155.0D * illumination);
                    r = grey;
                    g = grey;
                    blue = Math.min(255, grey + 10);
                }
                quad(mesh, matrix, p0.x, p0.y, p0.z, p1.x, p1.y, p1.z,
                        p2.x, p2.y, p2.z, p3.x, p3.y, p3.z, r, g, blue, alpha);
            }
        }
        BufferUploader.drawWithShader(mesh.buildOrThrow());
    }

    /**
     * Unit vector for a latitude in minus pi/2 to pi/2 and a longitude in 0 to 2 pi; y is the sine
     * of latitude, so latitude pi/2 points straight up.
     */
    private static Vec3 sphereNormal(double latitude, double longitude) {
        double c = Math.cos(latitude);
        return new Vec3(c * Math.cos(longitude), Math.sin(latitude), c * Math.sin(longitude));
    }

    /**
     * Maps face coordinates u and v in minus 1 to 1 onto a cube face, then rounds the edges: the
     * point is clamped into a box of half-size 23/24 and pushed back out by 1/24 along the offset,
     * so at face 0, u = v = 1, the corner (1, 1, -1) becomes the clamped corner plus a 1/24-long
     * diagonal.
     */
    private static Vec3 roundedCubePoint(int face, double u, double v) {
        Vec3 point = switch (face) {
            case 0 -> new Vec3(1.0D, v, -u);
            case 1 -> new Vec3(-1.0D, v, u);
            case 2 -> new Vec3(u, 1.0D, -v);
            case 3 -> new Vec3(u, -1.0D, v);
            case 4 -> new Vec3(u, v, 1.0D);
            default -> new Vec3(-u, v, -1.0D);
        };
        double edge = 1.0D / 24.0D;
        double flat = 1.0D - edge;
        Vec3 nearest = new Vec3(Mth.clamp(point.x, -flat, flat),
                Mth.clamp(point.y, -flat, flat), Mth.clamp(point.z, -flat, flat));
        Vec3 corner = point.subtract(nearest);
        // When the point already lies inside the clamp box there is no direction to normalise, so
        // the raw point is returned.
        return corner.lengthSqr() < 1.0E-9D ? point : nearest.add(corner.normalize().scale(edge));
    }

    /**
     * Samples terrain height at block coordinates u and v times 192, salted by physical face and
     * planet id, and scales the rounded point radially by 1 plus height over 192: a height of 19.2
     * pushes the point out by 10 percent.
     */
    private static Vec3 terrainCubePoint(int face, double u, double v, int planetId) {
        Vec3 base = roundedCubePoint(face, u, v);
        PhysicalCube.Face physical = rendererPhysicalFace(face);
        double a;
        double b;
        switch (physical) {
            // East and west faces swap the axes passed to the height lookup, so the sampled
            // coordinates line up with that face's layout.
            case EAST, WEST -> {
                a = v * 192.0D;
                b = u * 192.0D;
            }
            case TOP, BOTTOM -> {
                a = u * 192.0D;
                b = v * 192.0D;
            }
            default -> {
                a = u * 192.0D;
                b = v * 192.0D;
            }
        }
        double scale = 1.0D + PhysicalCube.terrainHeight(a, b,
                physical.ordinal() + planetId * 911) / 192.0D;
        return base.scale(scale);
    }

    /**
     * Normal of the rounded cube is the offset from the clamp box, which is the face axis on flat
     * parts and bends smoothly across the 1/24 rounded edges.
     */
    private static Vec3 roundedCubeNormal(int face, double u, double v) {
        Vec3 point = roundedCubePoint(face, u, v);
        double flat = 1.0D - 1.0D / 24.0D;
        Vec3 nearest = new Vec3(Mth.clamp(point.x, -flat, flat),
                Mth.clamp(point.y, -flat, flat), Mth.clamp(point.z, -flat, flat));
        Vec3 normal = point.subtract(nearest);
        if (normal.lengthSqr() > 1.0E-9D) return normal.normalize();
        // Fallback when the offset vanishes: the face's outward axis, taken as the opposite of its
        // gravity direction.
        return Vec3.atLowerCornerOf(rendererPhysicalFace(face).gravity().getOpposite().getNormal());
    }

    /**
     * Renderer face indices 0 to 5 map to EAST, WEST, TOP, BOTTOM, SOUTH, NORTH; any other index
     * falls through to NORTH.
     */
    private static PhysicalCube.Face rendererPhysicalFace(int rendererFace) {
        return switch (rendererFace) {
            case 0 -> PhysicalCube.Face.EAST;
            case 1 -> PhysicalCube.Face.WEST;
            case 2 -> PhysicalCube.Face.TOP;
            case 3 -> PhysicalCube.Face.BOTTOM;
            case 4 -> PhysicalCube.Face.SOUTH;
            default -> PhysicalCube.Face.NORTH;
        };
    }

    /**
     * Returns a single fixed RGB value for every cell, so lighting alone shades the planet.
     */
    private static int surfaceColor(int rendererFace, Vec3 unitPoint, int row, int column, int planetId) {
        return 0x638b45;
    }

    /**
     * Same index order as rendererPhysicalFace, but yielding the shared CubeFace enum instead.
     */
    private static CubeFace rendererCubeFace(int rendererFace) {
        return switch (rendererFace) {
            case 0 -> CubeFace.EAST;
            case 1 -> CubeFace.WEST;
            case 2 -> CubeFace.TOP;
            case 3 -> CubeFace.BOTTOM;
            case 4 -> CubeFace.SOUTH;
            default -> CubeFace.NORTH;
        };
    }

    /**
     * Per-channel linear blend with the amount clamped to 0..1; blending channel 0 towards 255 at
     * 0.5 gives 127.5, truncated to 127.
     */
    private static int mixColor(int from, int to, double amount) {
        double t = Mth.clamp(amount, 0.0D, 1.0D);
        int r = (int) Mth.lerp(t, (from >> 16) & 255, (to >> 16) & 255);
        int g = (int) Mth.lerp(t, (from >> 8) & 255, (to >> 8) & 255);
        int b = (int) Mth.lerp(t, from & 255, to & 255);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Scales the point by 1/192, picks the two in-face axes like terrainCubePoint, and classifies
     * the sum of three noise octaves into fixed RGB values.
     */
    private static int planetColor(Vec3 point, int face, int planetId) {
        double x = point.x / 192.0D;
        double y = point.y / 192.0D;
        double z = point.z / 192.0D;
        PhysicalCube.Face physical = rendererPhysicalFace(face);
        double a;
        double b;
        switch (physical) {
            case EAST, WEST -> { a = y; b = z; }
            case TOP, BOTTOM -> { a = x; b = z; }
            default -> { a = x; b = y; }
        }
        int planetSalt = planetId * 997;
        // Three octaves of value noise shape the continents.
        double continents = valueNoise(a * 2.15D, b * 2.15D, face * 71 + 11 + planetSalt) * 0.72D
                + valueNoise(a * 5.4D, b * 5.4D, face * 71 + 29 + planetSalt) * 0.21D
                + valueNoise(a * 13.0D, b * 13.0D, face * 71 + 47 + planetSalt) * 0.07D;
        double polar = Math.abs(b);
        // Tests run in order: the polar cap beyond 0.92 wins over everything, the two water bands
        // below minus 0.08 win over the 0.76 polar band, and the remaining land is split by
        // height.
        if (polar > 0.92D) return 0xe6edf0;
        if (continents < -0.08D) return continents < -0.34D ? 0x183f70 : 0x23628e;
        if (continents < 0.01D) return 0xc6b77d;
        if (polar > 0.76D) return 0x9eae98;
        if (continents > 0.48D) return 0x6c6854;
        if (continents > 0.22D) return 0x47743e;
        return 0x559047;
    }

    /**
     * Bilinear interpolation of hashed lattice values with smoothstep weights: at x = 2.5 the
     * lattice cell starts at 2 and the weight is smoothNoise(0.5) = 0.5.
     */
    private static double valueNoise(double x, double z, int salt) {
        int x0 = (int) Math.floor(x);
        int z0 = (int) Math.floor(z);
        double tx = smoothNoise(x - x0);
        double tz = smoothNoise(z - z0);
        double a = Mth.lerp(tx, hashNoise(x0, z0, salt), hashNoise(x0 + 1, z0, salt));
        double b = Mth.lerp(tx, hashNoise(x0, z0 + 1, salt), hashNoise(x0 + 1, z0 + 1, salt));
        return Mth.lerp(tz, a, b);
    }

    private static double hashNoise(int x, int z, int salt) {
        // Mixes the lattice coordinates and salt in 64-bit arithmetic, then applies shift-xor and
        // multiply steps to scramble the bits.
        long n = x * 341873128712L + z * 132897987541L + salt * 42317861L;
        n = (n ^ (n >>> 13)) * 1274126177L;
        n ^= n >>> 16;
        // Keeps the low 24 bits, 0 to 16777215, and divides by 8388607, mapping the hash to
        // roughly minus 1 to 1.
        return ((n & 0xff_ffffL) / 8_388_607.0D) - 1.0D;
    }

    private static double smoothNoise(double t) {
        return t * t * (3.0D - 2.0D * t);
    }

    /**
     * Emits one quad's four corners in the given order, each transformed by m and given the same
     * RGBA colour; the caller's winding order is preserved because culling is off.
     */
    private static void quad(BufferBuilder b, Matrix4f m, double x0, double y0, double z0,
            double x1, double y1, double z1, double x2, double y2, double z2,
            double x3, double y3, double z3, int r, int g, int bl, int a) {
        b.addVertex(m, (float) x0, (float) y0, (float) z0).setColor(r, g, bl, a);
        b.addVertex(m, (float) x1, (float) y1, (float) z1).setColor(r, g, bl, a);
        b.addVertex(m, (float) x2, (float) y2, (float) z2).setColor(r, g, bl, a);
        b.addVertex(m, (float) x3, (float) y3, (float) z3).setColor(r, g, bl, a);
    }

    /**
     * Clamps to 0..1 before the cubic so out-of-range inputs saturate: minus 0.3 gives 0 and 1.4
     * gives 1.
     */
    private static float smoothstep(float value) {
        float x = Mth.clamp(value, 0.0F, 1.0F);
        return x * x * (3.0F - 2.0F * x);
    }

    @SubscribeEvent
    public static void clearSpaceBackdrop(ViewportEvent.ComputeFogColor event) {
        Minecraft client = Minecraft.getInstance();
        // Limited to the overworld, and skipped inside fluids or under blindness or darkness, so
        // those effects keep their own fog colour.
        if (client.level == null || client.level.dimension() != Level.OVERWORLD) return;
        if (event.getCamera().getFluidInCamera() != FogType.NONE) return;
        if (event.getCamera().getEntity() instanceof LivingEntity living
                && (living.hasEffect(MobEffects.BLINDNESS) || living.hasEffect(MobEffects.DARKNESS))) return;
        // Black fog colour, so the space backdrop stays dark.
        event.setRed(0.0F);
        event.setGreen(0.0F);
        event.setBlue(0.0F);
    }

    @SubscribeEvent
    public static void removeTerrainFog(ViewportEvent.RenderFog event) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.level == null || !ClientSpaceState.planetary()) return;
        if (event.getCamera().getFluidInCamera() != FogType.NONE
                || client.player.hasEffect(MobEffects.BLINDNESS)
                || client.player.hasEffect(MobEffects.DARKNESS)) return;
        // Push the fog planes far out of view.
        event.setNearPlaneDistance(1_000_000.0F);
        event.setFarPlaneDistance(2_000_000.0F);
        event.setCanceled(true);
    }

    /**
     * Straight-line distance of the space-state position from the coordinate origin.
     */
    private static double distanceFromWorld() {
        double x = ClientSpaceState.x();
        double y = ClientSpaceState.y();
        double z = ClientSpaceState.z();
        return Math.sqrt(x * x + y * y + z * z);
    }

    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        // Ticked before the null checks, so the wireless camera keeps updating even when no player
        // or level is loaded.
        WirelessCameraClient.tick();
        if (client.player == null || client.level == null) {
            // Without a player the thrust flag is cleared, so a later world does not start with a
            // stale release pending.
            spaceThrusting = false;
            return;
        }
        // Closes the loading screen itself once planetary terrain is ready in the overworld,
        // instead of waiting for the usual close.
        if (client.screen instanceof ReceivingLevelScreen && client.level.dimension() == Level.OVERWORLD
                && !ClientHugeWorld.enabled()
                && ClientSpaceState.planetary() && ClientSpaceState.terrainReady()) {
            client.setScreen(null);
        }

        // Boosted flight needs flight enabled, a positive configured speed and creative mode;
        // thrust also needs no open screen and either a non-zero build-flight direction or the
        // forward key held.
        boolean boostedFlight = ClientSpaceState.flight().enabled()
                && ClientSpaceState.spaceFlySpeed() > 0.0D && client.player.isCreative();
        boolean forward = boostedFlight
                && client.screen == null
                && (ClientSpaceState.buildFlight()
                    ? ClientBuildFlight.direction().lengthSqr() > 1.0E-12D
                    : client.options.keyUp.isDown());
        if (forward) {
            // Direction priority: build-flight vector, then the free-flight camera, then the
            // player's look vector.
            Vec3 direction = ClientSpaceState.buildFlight()
                    ? ClientBuildFlight.direction()
                    : FreeFlightCamera.active(client.player)
                        ? FreeFlightCamera.direction()
                        : client.player.getLookAngle().normalize();
            boolean rock = ClientAsteroidScene.active();
            // Scale comes from the asteroid scene, or the current universe planet's registry scale
            // when outside transit; otherwise 1.
            double scale = rock ? ClientAsteroidScene.sceneScale()
                    : ClientHugeWorld.enabled() ? 1.0D
                        : ClientUniverse.active() && !ClientUniverse.transit()
                        ? UniverseRegistry.entry(ClientUniverse.planet()).scale() : 1.0D;
            double speed = PoweredFlight.localSpeed(ClientSpaceState.spaceFlySpeed(), scale);
            // Exit distance is how far the player can move before leaving the asteroid scene or
            // the 1000-block cube of the current planet scene, measured in scene-local space;
            // elsewhere it is unlimited.
            double exit = rock
                    ? ClientAsteroidScene.departureDistance(client.player.position(), direction)
                    : ClientHugeWorld.enabled() ? Double.POSITIVE_INFINITY
                        : ClientUniverse.active() && !ClientUniverse.transit()
                        ? PoweredFlight.cubeExit(ClientUniverse.sceneLocal(client.player.position(), 1.0F),
                            UniverseTravel.rotate(ClientUniverse.sceneOrientation(1.0F).conjugate(), direction),
                            1000.0D) : Double.POSITIVE_INFINITY;
            // Speed is per second and a tick is 1/20 second: at speed 4000 a tick moves 200
            // blocks, so an exit 150 blocks away stops local motion; transit outside the asteroid
            // scene and speeds above 20000 also stop it.
            if ((ClientUniverse.transit() && !rock) || speed > 20_000.0D || speed / 20.0D >= exit) {
                client.player.setDeltaMovement(Vec3.ZERO);
            } else if (rock || !ClientHugeWorld.enabled()) {
                // Per-tick step is capped at 256 blocks; in the huge world outside the asteroid
                // scene no local motion is set, but the input packet is still sent.
                double step = Math.min(256.0D, speed / 20.0D);
                client.player.setDeltaMovement(direction.scale(step));
            }
            if (!ClientPilot.active()) PacketDistributor.sendToServer(
                    new SpaceFlightInputPacket(true, direction.x, direction.y, direction.z));
        } else if (spaceThrusting) {
            client.player.setDeltaMovement(Vec3.ZERO);
            if (!ClientPilot.active()) PacketDistributor.sendToServer(
                    new SpaceFlightInputPacket(false, 0.0D, 0.0D, 0.0D));
        }
        spaceThrusting = forward;

        // Sun-visibility lighting is refreshed while planetary, except during transit unless the
        // asteroid scene is active.
        if (ClientSpaceState.planetary() && (!ClientUniverse.transit() || ClientAsteroidScene.active()))
            SunVisibilityCache.tickLighting();

        if (!ClientSpaceState.inSpace() && !ClientSpaceState.inCore()) return;

        // Refresh the action-bar readout every 10 ticks.
        if (++hudTicks % 10 != 0) return;
        if (ClientHugeWorld.local()) {
            HugeFramePacket frame = ClientHugeWorld.active();
            client.player.displayClientMessage(Component.literal(UniverseRegistry.entry(frame.planet()).spec().name()
                    + " | Altitude " + formatDistance(ClientHugeWorld.altitude(client.player.position(), 1.0F))), true);
            return;
        }
        if (ClientAsteroidScene.active()) {
            client.player.displayClientMessage(Component.literal("Asteroid surface"), true);
            return;
        }

        if (ClientUniverse.transit()) {
            ClientSpaceState.flight();
            // In transit the speed readout is shown only if the pocket speedometer is somewhere in
            // the inventory.
            if (client.player.getInventory().contains(stack -> stack.is(ModItems.POCKET_SPEEDOMETER.get())))
                client.player.displayClientMessage(Component.literal("Moving "
                        + FlightSettings.format(ClientUniverse.speedBlocksPerSecond())), true);
            return;
        }

        PhysicalCube.Planet planet = PhysicalCube.nearestPlanet(ClientSpaceState.x(), ClientSpaceState.y(),
                ClientSpaceState.z());
        client.player.displayClientMessage(Component.literal(planet.name()
                + " | " + (ClientSpaceState.terrainReady() ? ClientSpaceState.regionName() : "LOADING TERRAIN")
                + " | Altitude: " + formatDistance(ClientSpaceState.radialAltitude())
                + "   |   Distance from planet core: " + formatDistance(ClientSpaceState.distanceFromCore())), true);
    }

    /**
     * Picks the unit by absolute value so negatives keep their sign: 2500000 gives "2.50 Mm",
     * -1500 gives "-1.50 km", 999.6 gives "1000 m" since %.0f rounds; Locale.ROOT keeps the dot as
     * decimal separator.
     */
    private static String formatDistance(double blocks) {
        double absolute = Math.abs(blocks);
        if (absolute >= 1_000_000.0D) {
            return String.format(Locale.ROOT, "%.2f Mm", blocks / 1_000_000.0D);
        }
        if (absolute >= 1_000.0D) {
            return String.format(Locale.ROOT, "%.2f km", blocks / 1_000.0D);
        }
        return String.format(Locale.ROOT, "%.0f m", blocks);
    }
}
