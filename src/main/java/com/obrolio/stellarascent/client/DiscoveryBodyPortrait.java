/*
 * Draws a rotatable 3D portrait of a scanned celestial body into a GUI, and builds the list of
 * hover-annotated trait rows shown beside it. Both read the same discovery CompoundTag. draw first
 * tries surveyed, which renders a planet or moon as a six-face cube textured from its terrain
 * hologram. Failing that, nebulae become layered flat squares, and other bodies get a procedurally
 * coloured cube or black-hole model, built once per Id and kept in a cache of at most 32 entries.
 * traits turns tag values into one Component per row, each carrying its explanation as a hover
 * tooltip.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.universe.NebulaField;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.ProceduralUniverse;
import com.obrolio.stellarascent.universe.StellarClimate;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.discovery.AtmosphereSurvey;
import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.obrolio.stellarascent.world.discovery.DiscoveryNames;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.PlanetAtlasLayout;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3d;

/**
 * Holds only static state, so the texture cache and draw counter are shared by every caller on the
 * client thread.
 */
final class DiscoveryBodyPortrait {
    /**
     * Pairs the baked model with its registered texture location so that eviction can release the
     * texture.
     */
    private record Asset(ModelPart model, net.minecraft.resources.ResourceLocation texture) {}
    /**
     * The third constructor argument makes this map access-ordered, so each get moves an entry to
     * the end and iteration starts at the least recently drawn entry; keys are the tag's "Id".
     */
    private static final Map<String, Asset> CACHE = new LinkedHashMap<>(16, .75f, true);
    /**
     * Counts successful hologram renders; it is incremented in surveyed and never reset here.
     */
    static long surveyedDraws;

    /**
     * x and y are the screen centre, scale is pixels per model unit, and yaw and pitch are in
     * degrees.
     */
    static void draw(GuiGraphics g, CompoundTag data, float x, float y, float scale, float yaw, float pitch) {
        // surveyed returns true only after it has drawn something; for other categories, or when
        // no hologram exists yet, drawing falls through to the paths below.
        if (surveyed(g, data, x, y, scale, yaw, pitch)) return;
        if (data.getString("Category").equals("nebula")) {
            // The cloud is regenerated from seed and galaxy on every call and picked by
            // CloudIndex, so nothing is cached for nebulae.
            NebulaField.Cloud cloud = NebulaField.generate(data.getLong("Seed"), data.getInt("Galaxy")).get(data.getInt("CloudIndex"));
            // Halving ExtentLY makes the cloud's radius map to 10 × scale pixels; with ExtentLY
            // 200, extent is 100, so a wisp offset of 50 lands 5 × scale pixels from the centre.
            double extent = data.getDouble("ExtentLY") * 0.5;
            // JOML post-multiplies, so transform applies the yaw turn first and then the pitch,
            // the same order as the pose-stack rotations used for solid bodies.
            org.joml.Quaterniond rotation = new org.joml.Quaterniond().rotateX(Math.toRadians(pitch)).rotateY(Math.toRadians(yaw));
            for (NebulaField.Wisp wisp : cloud.wisps()) {
                Vector3d at = rotation.transform(new Vector3d(wisp.offset().x, wisp.offset().y, wisp.offset().z));
                // Screen y grows downward, so the rotated y is subtracted to keep the cloud
                // upright.
                float cx = x + (float) (at.x / extent * scale * 10.0), cy = y - (float) (at.y / extent * scale * 10.0), r = (float) (wisp.radius() / extent * scale * 10.0);
                // Four concentric squares shrink from full radius to a quarter of it, so a point
                // near the centre is covered four times and looks denser than the rim.
                for (int layer = 4; layer >= 1; layer--) {
                    float size = r * layer / 4;
                    // Each layer takes half the wisp's alpha; with alpha 200, every square is
                    // drawn at 100.
                    g.fill((int)(cx-size),(int)(cy-size),(int)(cx+size+1),(int)(cy+size+1),(wisp.alpha()/2<<24)|wisp.color());
                }
            }
            return;
        }

        // Id keys the cache and, with ':' replaced by '_', also forms the texture path, so two
        // bodies with the same Id share one portrait.
        String key = data.getString("Id");
        Asset asset = CACHE.get(key);
        if (asset == null) {
            // 64 × 32 matches the texture size given to LayerDefinition.create below.
            NativeImage image = new NativeImage(64, 32, true);
            boolean star = data.getString("Category").equals("star"), hole = data.getString("Category").equals("black_hole");
            // Black holes and asteroids skip the registry lookup; asteroids, and bodies missing
            // from the registry, fall back to a flat grey.
            UniverseRegistry.Entry entry = hole || data.getString("Category").equals("asteroid") ? null : UniverseRegistry.find(data.getInt("System"), data.getInt("Body"));
            for (int py = 0; py < 32; py++) for (int px = 0; px < 64; px++) {
                // Dividing px and py by 3 keeps the noise constant over 3 × 3 pixel blocks, giving
                // the texture a coarse, chunky grain.
                long noise = ProceduralUniverse.mix(data.getLong("Seed") ^ (px / 3 * 73856093L) ^ (py / 3 * 19349663L));
                // The colour priority is black hole, then unknown entry, then star colour from the
                // spec, then the planet environment's preview colour for this noise and
                // temperature.
                int rgb = hole ? 0x100B18 : (entry == null ? 0x776C65 : (star ? StellarClimate.stellarColor(entry.spec()) : PlanetEnvironment.of(entry.spec()).previewColor(noise, data.getDouble("Temperature"))));
                // shade runs from 0.8 to 1.0: a noise low byte of 0 gives 0.8, and 255 gives 0.8 +
                // 255/1275 = 1.0, so blocks are only ever darkened.
                double shade = .8 + (noise & 255) / 1275.0; int r=(int)(((rgb>>16)&255)*shade), gg=(int)(((rgb>>8)&255)*shade), b=(int)((rgb&255)*shade);
                // NativeImage stores pixels as ABGR, which is why blue goes in bits 16–23 and red
                // in the low byte.
                image.setPixelRGBA(px, py, (255<<24)|(b<<16)|(gg<<8)|r);
            }
            net.minecraft.resources.ResourceLocation texture = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("stellarascent", "generated/scan_body/" + key.replace(':', '_'));
            // A 16-unit cube's box unwrap needs 2 × (16 + 16) = 64 by 16 + 16 = 32 texels, so it
            // covers the whole image.
            CubeListBuilder cubes = CubeListBuilder.create().texOffs(0,0).addBox(-8,-8,-8,16,16,16);
            net.minecraft.client.model.geom.builders.MeshDefinition mesh = new net.minecraft.client.model.geom.builders.MeshDefinition();
            mesh.getRoot().addOrReplaceChild("body", cubes, PartPose.ZERO);
            // For a black hole, the mesh is replaced entirely, so the 16-unit body cube is
            // discarded.
            if (hole) {
                // Black hole: small dark core surrounded by a ring of disc segments textured from the right half of the image.
                mesh = new net.minecraft.client.model.geom.builders.MeshDefinition();
                // An 8-unit box unwraps to 32 × 16 texels at offset 0,0, so the core samples only
                // the dark left half of the top rows.
                mesh.getRoot().addOrReplaceChild("shadow", CubeListBuilder.create().texOffs(0,0).addBox(-4,-4,-4,8,8,8), PartPose.ZERO);
                // Around a circle of radius 9, the spacing between 32 segment centres is 2π × 9 /
                // 32 ≈ 1.77 units, shorter than each box's 4-unit length, so neighbouring segments
                // overlap into a continuous disc.
                for (int ring = 0; ring < 32; ring++) { double angle = ring * Math.PI * 2.0 / 32; float r = 9; mesh.getRoot().addOrReplaceChild("disc" + ring, CubeListBuilder.create().texOffs(32,0).addBox(-1.25f,-.2f,-2,2.5f,.4f,4), PartPose.offsetAndRotation((float)Math.cos(angle) * r, 0, (float)Math.sin(angle) * r, 0, (float)-angle, 0)); }
                // This runs after the noise loop and overwrites the right half of the top 16 rows
                // with opaque pale blue; the disc boxes' unwrap, 13 × 4.4 texels at offset 32,0,
                // fits inside that area.
                for (int py = 0; py < 16; py++) for (int px = 32; px < 64; px++) image.setPixelRGBA(px, py, 0xFF78B5FF);
            }
            // The image is handed to a DynamicTexture and registered before the model is baked, so
            // the location is valid by the time render binds it.
            Minecraft.getInstance().getTextureManager().register(texture, new DynamicTexture(image));
            asset = new Asset(net.minecraft.client.model.geom.builders.LayerDefinition.create(mesh, 64, 32).bakeRoot(), texture);
            CACHE.put(key, asset);
            // Beyond 32 entries, the first iterator entry is the least recently used one; its
            // texture is released before removal. The entry just added sits last, so it is never
            // the one evicted.
            if (CACHE.size() > 32) { var it = CACHE.entrySet().iterator(); Minecraft.getInstance().getTextureManager().release(it.next().getValue().texture()); it.remove(); }
        }
        // flush draws any queued GUI fills before this direct 3D render; z 150 lifts the model in
        // front of the panel, and the negative y scale turns model-up into screen-up.
        g.flush(); PoseStack pose = g.pose(); pose.pushPose(); pose.translate(x, y, 150); pose.scale(scale, -scale, scale); pose.mulPose(Axis.XP.rotationDegrees(pitch)); pose.mulPose(Axis.YP.rotationDegrees(yaw));
        var buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        // 0xF000F0 is full block and sky light, so the portrait is evenly lit whatever the world
        // lighting.
        asset.model.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(asset.texture)), 0xF000F0, OverlayTexture.NO_OVERLAY);
        // endBatch draws immediately, while the pushed pose is still active, and only then is the
        // pose popped.
        buffers.endBatch(); pose.popPose();
    }

    /**
     * Shares draw's parameters and transform, so hologram and procedural portraits line up and
     * turn identically.
     */
    private static boolean surveyed(GuiGraphics g, CompoundTag data, float x, float y, float scale, float yaw, float pitch) {
        String kind = data.getString("Category");
        if (!kind.equals("planet") && !kind.equals("moon")) return false;
        UniverseRegistry.Entry entry = UniverseRegistry.find(data.getInt("System"), data.getInt("Body"));
        // A null hologram, for example an unregistered body or one without a surveyed atlas yet,
        // sends draw back to the procedural cube.
        ResourceLocation texture = entry == null ? null : PlanetTerrainAtlas.hologram(entry.planet());
        if (texture == null) return false;
        g.flush();
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(x, y, 150); pose.scale(scale, -scale, scale);
        pose.mulPose(Axis.XP.rotationDegrees(pitch)); pose.mulPose(Axis.YP.rotationDegrees(yaw));
        var buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        VertexConsumer vertices = buffers.getBuffer(RenderType.entityCutoutNoCull(texture));
        // The corners go round the square in order, so each group of four vertices forms one quad.
        int[][] corners = {{0,0},{0,1},{1,1},{1,0}};
        for (CubeSurface.Face face : CubeSurface.Face.values()) {
            // Each face's outward normal is its own mapping of local up.
            Vector3d n = face.toBody(0, 1, 0);
            // Fixed per-face brightness (top 255, sides 230, bottom 190) gives depth without
            // relying on the lighting normals.
            int shade = face == CubeSurface.Face.TOP ? 255 : face == CubeSurface.Face.BOTTOM ? 190 : 230;
            for (int[] corner : corners) {
                // Face-local coordinates from −0.5 to 0.5 at height 0.5 place the quad on a unit
                // cube's face, and the atlas layout turns the face ordinal and corner into that
                // face's UV rectangle.
                Vector3d p = face.toBody(corner[0] - .5, .5, corner[1] - .5);
                vertices.addVertex(pose.last().pose(), (float) p.x, (float) p.y, (float) p.z)
                        .setColor(shade, shade, shade, 255)
                        .setUv(PlanetAtlasLayout.u(face.ordinal(), corner[0]), PlanetAtlasLayout.v(face.ordinal(), corner[1]))
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
                        .setNormal(pose.last(), (float) n.x, (float) n.y, (float) n.z);
            }
        }
        // Only bodies that are not airless get the translucent sky shell.
        if (!PlanetEnvironment.of(entry.spec()).airless()) {
            VertexConsumer sky = buffers.getBuffer(RenderType.debugQuads());
            for (CubeSurface.Face face : CubeSurface.Face.values()) for (int[] corner : corners) {
                // Scaling by 1.045 puts the shell just outside the unit cube to avoid z-fighting;
                // alpha 28 of 255 is roughly 11% opacity.
                Vector3d p = face.toBody(corner[0] - .5, .5, corner[1] - .5).mul(1.045);
                sky.addVertex(pose.last().pose(), (float) p.x, (float) p.y, (float) p.z).setColor(110, 205, 255, 28);
            }
        }
        buffers.endBatch();
        pose.popPose();
        surveyedDraws++;
        return true;
    }

    /**
     * The rows come out in a fixed order: life and biome progress, then type; nebulae and black
     * holes stop there, and all other bodies go on to physical traits.
     */
    static List<Component> traits(CompoundTag d) {
        List<Component> out = new ArrayList<>();
        // BodyType, when present, overrides Category for the type label and the nebula and
        // black-hole branches, but the asteroid checks further down still read Category.
        String type = d.contains("BodyType") ? d.getString("BodyType") : d.getString("Category");
        if (d.contains("LifeDiscovery")) {
            CompoundTag life = d.getCompound("LifeDiscovery");
            for (String key : List.of("Mobs", "Plants")) {
                int found = life.getInt(key + "Found"), total = life.getInt(key + "Total");
                // A total of 0 gets its own wording, which avoids dividing by zero; found 3 of 8
                // reads "Mobs: 3 / 8 (37.5%)".
                row(out, total == 0 ? key + ": no native species"
                        : String.format(Locale.ROOT, "%s: %d / %d (%.1f%%)", key, found, total, 100.0 * found / total),
                        "Your team’s progress finding this world’s native species. Scan creatures and plants to add discoveries. " +
                                "Each species counts once, even if renamed or scanned again. Species brought from other worlds do not count toward this world’s survey.");
            }
        }
        if (d.contains("BiomeDiscovery")) {
            CompoundTag biomes = d.getCompound("BiomeDiscovery");
            int found = biomes.getInt("Found"), total = biomes.getInt("Total");
            // Unlike the species rows, a zero biome total is shown as 100%.
            row(out, String.format(Locale.ROOT, "Biomes: %d / %d (%.1f%%)", found, total,
                    total == 0 ? 100.0 : 100.0 * found / total),
                    "Your team’s discoveries across this world’s surface, caves, Nether, End and core. Aim at bare terrain and hold the scanner to record a biome. " +
                            "Each biome counts once, even if renamed or scanned again.");
            for (String layer : List.of("SURFACE", "CAVES", "NETHER", "END", "CORE"))
                row(out, layer.charAt(0) + layer.substring(1).toLowerCase(Locale.ROOT) + " biomes: " +
                        biomes.getInt(layer + "Found") + " / " + biomes.getInt(layer + "Total"),
                        "Biomes discovered in this layer. A biome found in several layers counts once in the world total.");
        }
        // Any unrecognised type string is labelled Asteroid.
        row(out, "Type: " + switch (type) {
            case "star" -> "Star"; case "planet" -> "Planet"; case "moon" -> "Moon";
            case "black_hole" -> "Black hole"; case "nebula" -> "Nebula"; case "meteoroid" -> "Meteoroid"; default -> "Asteroid";
        }, "The physical class of this celestial object. A meteoroid produces a meteor streak when it enters an atmosphere.");
        // Nebulae return early, so they show no radius, mass or megafauna rows.
        if (type.equals("nebula")) {
            row(out, "Galaxy: " + d.getInt("Galaxy"), "The galaxy containing this gas cloud.");
            row(out, String.format(Locale.ROOT, "Extent: %,.0f light years", d.getDouble("ExtentLY")),
                    "Full extent of the generated cloud.");
            row(out, String.format(Locale.ROOT, "Galactic orbit: %,.0f light years", d.getDouble("OrbitLY")),
                    "Distance from its galaxy centre.");
            return out;
        }
        // Black holes also return early; their radius appears only as the event horizon.
        if (type.equals("black_hole")) {
            row(out, "Class: Supermassive black hole", "The central black hole of this galaxy. Its accretion disc is hot material surrounding the event horizon.");
            row(out, String.format(Locale.ROOT, "Mass: %,.4g solar masses", d.getDouble("MassSolar")), "Actual gravitational mass, including accreted material.");
            row(out, String.format(Locale.ROOT, "Event horizon: %,.0f blocks", d.getDouble("Radius")), "Schwarzschild radius. Crossing the event horizon prevents escape; this object has no solid surface.");
            return out;
        }
        if (d.getInt("WorldEaters") > 0) row(out, "WARNING: " + d.getInt("WorldEaters") + " world-eating " + (d.getInt("WorldEaters") == 1 ? "worm" : "worms"), "A destructive tunnelling inhabitant lives on this body. It may currently be underground. This is the population at scan time.");
        if (d.getInt("SpaceWhales") > 0) row(out, "Space whales nearby: " + d.getInt("SpaceWhales"), "These enormous lifeforms orbit this body. Look outward from the surface or use a telescope. Population at scan time.");
        // Missing integer keys read as 0, so the LifeSurveyTick check keeps "No megafauna" from
        // appearing for bodies that were never surveyed for life.
        if (d.contains("LifeSurveyTick") && d.getInt("WorldEaters") == 0 && d.getInt("SpaceWhales") == 0)
            row(out, "No megafauna detected", "The scan found no living world-eating worms or orbiting space whales around this body.");
        if (d.getString("Category").equals("asteroid")) {
            row(out, "Origin: " + d.getString("OriginDescription"), "How this object formed. Some rocks belong to natural asteroid streams; others are fragments created by collisions.");
            for (String key : List.of("SourceA", "SourceB")) if (d.contains(key)) row(out, "Source: " + d.getString(key), "One of the bodies involved in the collision that formed this object.");
            CompoundTag origin = d.getCompound("RockOrigin");
            String kind = origin.getString("Kind");
            // Birth time and position are recorded only for these origin kinds, so other rocks
            // omit those rows.
            if (Set.of("launch", "impact", "stellar_remnant").contains(kind)) {
                row(out, String.format(Locale.ROOT, "Created at universe time: %,.1f s", origin.getDouble("Time")), "Time since the beginning of the universe when this object formed.");
                row(out, String.format(Locale.ROOT, "Birth position: %.5g, %.5g, %.5g AU", origin.getDouble("X"), origin.getDouble("Y"), origin.getDouble("Z")), "Position in its original star system's frame at the recorded event.");
            }
            row(out, "Status: " + d.getString("LiveStatus"), "Whether this object can still be located. A missing object may have been consumed or broken into fragments. Its discovery remains in your catalogue.");
            row(out, "System: " + d.getString("SystemName"), "Current system when located; otherwise the last recorded system.");
            // Live tracking rows appear only when LiveStatus is exactly "Located".
            if (d.getString("LiveStatus").equals("Located")) {
                row(out, String.format(Locale.ROOT, "Distance: %,.0f blocks", d.getDouble("Distance")), "Current straight-line distance from you. Tracking updates once per second.");
                row(out, String.format(Locale.ROOT, "Speed: %,.1f blocks/s", d.getDouble("Speed")), "Speed relative to the current star system's frame, not closing speed toward you.");
                row(out, String.format(Locale.ROOT, "Position: %.5g, %.5g, %.5g AU", d.getDouble("X"), d.getDouble("Y"), d.getDouble("Z")), "Current coordinates relative to the named system's centre.");
            }
            // Formatting the seed as unsigned base 36 keeps the ID free of a minus sign even for
            // negative seeds.
            row(out, "Catalogue ID: " + Long.toUnsignedString(d.getLong("Seed"), 36).toUpperCase(Locale.ROOT), "Permanent identity. Mining, renaming and transfers between systems keep this catalogue entry.");
        }

        // Every body that reaches this point shows a radius, asteroids included; the remaining
        // physical rows skip asteroids.
        row(out, "Radius: " + String.format(Locale.ROOT, "%,.0f blocks", d.getDouble("Radius")),
                "Distance from the body’s centre to its surface along the middle of a face.");
        if (!d.getString("Category").equals("asteroid")) {
            row(out, String.format(Locale.ROOT, "Mass: %.4g Earth masses", d.getDouble("Mass")),
                    "Celestial mass used by orbital gravity.");
            row(out, String.format(Locale.ROOT, "Gravity: %.2f g", d.getDouble("Gravity")),
                    "Surface gravity relative to " + DiscoveryNames.clientName(DiscoveryData.body(UniverseRegistry.entry(0).spec().id()), "Aster") + ".");
            row(out, String.format(Locale.ROOT, "Temperature: %.0f K", d.getDouble("Temperature")),
                    "Estimated temperature at the time of observation.");
            row(out, String.format(Locale.ROOT, "Pressure: %.2f atmospheres", d.getDouble("Pressure")),
                    "Air pressure at the surface, relative to one atmosphere.");
            out.addAll(AtmosphereSurvey.traits(d));
            if (d.contains("Clouds")) {
                row(out, "Clouds: " + (d.getBoolean("Clouds") ? "present" : "none"),
                        "Whether this body has an atmosphere that can form clouds.");
                row(out, "Cloud cover: " + d.getString("CloudCoverage"),
                        "Typical representative cloud coverage across the body, rather than the weather at one block.");
                row(out, "Common weather: " + d.getString("WeatherCommon"),
                        "Most frequently expected precipitation pattern for this body's climate.");
                row(out, "Rare weather: " + d.getString("WeatherRare"),
                        "Uncommon severe-weather possibility for this body's climate.");
            }
            // Bodies with a galactic orbit show distance and period around the galaxy; all others
            // show a plain orbital distance instead.
            if (d.getBoolean("GalacticOrbit")) {
                row(out, String.format(Locale.ROOT, "Galactic orbit: %,.0f light-years", d.getDouble("OrbitLY")),
                        "Current distance from this system to its galactic centre. The star and its planets travel around the galaxy together.");
                // OrbitYears is stored in years and shown in millions, so 230,000,000 reads "230.0
                // million years".
                row(out, String.format(Locale.ROOT, "Reference period: %,.1f million years", d.getDouble("OrbitYears") / 1_000_000),
                        "Estimated time for this system to complete one orbit around its galaxy. One year is 365 Minecraft days. Encounters with other bodies can change its path.");
                if (d.getBoolean("DisturbedOrbit")) row(out, "Perturbed galactic trajectory",
                        "This system has received an impulse; its present path differs from the original circular reference orbit.");
            } else row(out, String.format(Locale.ROOT, "Orbit: %.6g AU", d.getDouble("Orbit")),
                    "Nominal orbital distance from the parent body.");
            if (d.contains("Parent")) row(out, "Orbits " + d.getString("Parent"), "Parent at the time this body was scanned.");
            if (d.contains("PrehistoricDiscovered")) {
                row(out, "Prehistoric aliens discovered: " + d.getInt("PrehistoricDiscovered"),
                        "Distinct frozen or revived prehistoric species recorded on this world.");
            }
            row(out, "Terrain: " + d.getString("Geology"),
                    "Surface geology. The portrait shows the world’s surveyed surface colours and its atmosphere. Individual blocks and recent changes are best inspected nearby.");
            row(out, "Ecosystem: " + d.getString("Fauna"),
                    "The types of wildlife suited to this world. Different species live in different habitats.");
        }
        return out;
    }

    /**
     * Each row is plain literal text whose style holds the help string as a SHOW_TEXT hover
     * tooltip.
     */
    private static void row(List<Component> list, String title, String help) {
        list.add(Component.literal(title).withStyle(style -> style.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(help)))));
    }
}
