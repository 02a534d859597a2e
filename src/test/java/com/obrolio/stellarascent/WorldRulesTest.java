/*
 * Tests single rules of the world classes, each on a small hand-made case: a microscope study
 * ended by swapping its sample, a telescope lock that leads a moving rock, thorn parts on plants,
 * moving a point between two surface frames, terrain patch edges that must meet, the facing of
 * terrace walls, and page edits kept through an unload. The first six tests build their inputs
 * directly. The page test instead runs inside the start's Mixin loader and needs a server
 * overworld, a pager with an in-memory store and a stone generator.
 */
package com.obrolio.stellarascent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.discovery.ScopeRockLock;
import com.obrolio.stellarascent.world.flora.FloraGenome;
import com.obrolio.stellarascent.world.flora.FloraMesh;
import com.obrolio.stellarascent.world.genetics.DnaItem;
import com.obrolio.stellarascent.world.genetics.Genomes;
import com.obrolio.stellarascent.world.genetics.MicroscopeMenu;
import com.obrolio.stellarascent.world.genetics.MicroscopeStudy;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HorizonPlan;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.LazyNativePatch;
import com.obrolio.stellarascent.world.huge.LocalPageWindow;
import com.obrolio.stellarascent.world.huge.NativePagePalettes;
import com.obrolio.stellarascent.world.huge.NativeTerrainPage;
import com.obrolio.stellarascent.world.huge.PageKey;
import com.obrolio.stellarascent.world.huge.TerracedSurfaceMesh;
import com.obrolio.stellarascent.world.huge.TerrainPager;
import com.obrolio.stellarascent.world.huge.TerrainSeams;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.ModLauncher;
import org.joml.Quaterniond;
import org.joml.Vector3d;

import org.junit.jupiter.api.Test;

/** Rules of the world classes: microscope study, telescope lock, flora parts, frames, terrain seams and terraces, page edits. */
class WorldRulesTest {
    /** A plant sample with the given traits. */
    private static ItemStack sample(long seed, String... traits) {
        // Starts from the flora DNA for the seed and puts the given names under Traits, replacing
        // that key, so a test sets the traits exactly.
        CompoundTag dna = Genomes.flora(FloraGenome.of(seed));
        ListTag list = new ListTag();
        for (String trait : traits) list.add(StringTag.valueOf(trait));
        dna.put("Traits", list);
        return DnaItem.sample(dna);
    }

    @Test
    void aSwappedSampleEndsTheStudy() {
        MicroscopeMenu menu = new MicroscopeMenu(0, new Inventory(null));
        menu.getSlot(0).set(sample(1L, "EDIBLE", "THORNS"));
        // Pressing button 1 is accepted, and one broadcastChanges then counts one focus tick.
        assertTrue(menu.clickMenuButton(null, 1));
        menu.broadcastChanges();
        assertEquals(1, menu.focusTicks());
        // The new sample has as many traits, so only the swap itself can end the study.
        ItemStack replacement = sample(2L, "LUMINOUS", "TOXIC_SAP");
        menu.getSlot(0).set(replacement);
        // A whole FOCUS_TICKS of updates would give an unbroken study time to finish. Instead
        // focus must be -1 and the replacement must have no known traits.
        for (int tick = 0; tick < MicroscopeStudy.FOCUS_TICKS; tick++) menu.broadcastChanges();
        assertEquals(-1, menu.focused());
        assertTrue(MicroscopeStudy.known(replacement).isEmpty());
    }

    @Test
    void aTelescopeLocksOnARockWhenAimedJustAheadOfItsSidewaysMotionNotBehindIt() {
        // A rock 1000 blocks away drifts 4 blocks/s sideways; the view leads or trails it by 2 blocks.
        Vec3 rock = new Vec3(0, 0, 1000), velocity = new Vec3(4, 0, 0);
        // The 0.5 and 4 pass to matches as they are. With them, a view 2 blocks toward +x, the
        // side the rock moves to, locks, and the same offset toward -x does not.
        assertTrue(ScopeRockLock.matches(rock, velocity, new Vec3(2, 0, 1000).normalize(), 0.5, 4));
        assertFalse(ScopeRockLock.matches(rock, velocity, new Vec3(-2, 0, 1000).normalize(), 0.5, 4));
    }

    @Test
    void lateThornsAloneStillMakeSupplementParts() {
        // A genome with THORNS as its only trait and most numeric fields at zero; supplements must
        // still give at least one part.
        FloraGenome thorns = new FloraGenome(1L, FloraGenome.Form.FLOWER, FloraGenome.Habitat.MEADOW,
                Set.of(FloraGenome.Trait.THORNS), 0, 0, 0, 0, 0, 0, 0, 0, 1.0, 1.0, 0.0, "Thorn", 7);
        assertFalse(FloraMesh.supplements(thorns).parts().isEmpty());
    }

    @Test
    void aPointLeavingABoostedFrameKeepsItsCosmicPosition() {
        // The spinning frame's last argument is a rotation of 1 radian about Y. boosted makes a
        // second frame from it with a zero vector and an identity rotation.
        HugeSurfaceFrame spinning = new HugeSurfaceFrame(new CubeSurface.Patch(new CubeSurface(1L, 88_487L), CubeSurface.Face.TOP, 0L, 0L, 0L),
                new Vector3d(), new Quaterniond(), new Vector3d(), new Quaterniond().rotateY(1.0));
        HugeSurfaceFrame boosted = spinning.boosted(new Vector3d(), new Quaterniond());
        Vector3d point = new Vector3d(100, 20, 0);
        // The expected point is taken by hand: scene to AU in the boosted frame, then AU to scene
        // in the spinning one. transferTo must agree within 1e-3.
        Vector3d expected = spinning.auToScene(boosted.sceneToAU(point));
        assertTrue(boosted.transferTo(spinning, point).distance(expected) < 1e-3, () -> boosted.transferTo(spinning, point) + " is not " + expected);
    }

    @Test
    void twoEqualTerrainPatchesMeetOnTheirSharedEdgeBesideAThirdPatch() {
        // Heights 10 and 0 side by side, and a north neighbour at 20 over the first patch only.
        TerrainSeams.Patch own = flat(0, 0, 10), west = flat(-16, 0, 0), north = flat(0, -16, 20);
        // The 4 and the 25 heights fit a 5 by 5 grid of corners stored row by row. In the
        // neighbour array, index 0 holds the patch at lower u, 1 the one at higher u and 2 the one
        // at lower v.
        float[] ownEdge = TerrainSeams.stitch(own, new TerrainSeams.Patch[] {west, null, north, null}).heights();
        float[] westEdge = TerrainSeams.stitch(west, new TerrainSeams.Patch[] {null, own, null, null}).heights();
        // Row z starts at z * 5, so the west patch's last column (index 4) must equal the own
        // patch's first (index 0), for example westEdge[14] against ownEdge[10] at z 2. Row 0, the
        // edge the north patch lies on, is not compared.
        for (int z = 1; z <= 4; z++) assertEquals(westEdge[z * 5 + 4], ownEdge[z * 5], "crack at row " + z);
    }

    private static TerrainSeams.Patch flat(long u, long v, float height) {
        float[] heights = new float[25];
        Arrays.fill(heights, height);
        // Every corner at one height, with a zero int for each corner.
        return new TerrainSeams.Patch(new HorizonPlan.Tile(u, v, 16), 4, heights, new int[25]);
    }

    @Test
    void aTerraceWallTowardAHigherCellFacesTheLowerCell() {
        // One cell at height 0 beside a z+1 neighbour at 3: the wall at z 1 must face back toward -z.
        float[] v = TerracedSurfaceMesh.build(1, 1, new float[] {0, 0, 3, 3}, new int[4]).vertices();
        int walls = 0;
        for (int o = 0; o < v.length; o += 9) {
            if (v[o + 2] != 1 || v[o + 5] != 1 || v[o + 8] != 1) continue;
            walls++;
            // The expression is the z part of the cross product of the triangle's two edges from
            // its first point. Below zero, the winding faces -z, toward the lower cell.
            assertTrue((v[o + 3] - v[o]) * (v[o + 7] - v[o + 1]) - (v[o + 4] - v[o + 1]) * (v[o + 6] - v[o]) < 0, "the wall faces the higher cell");
        }
        // Exactly two triangles must lie at z 1.
        assertEquals(2, walls);
    }

    @Test
    void pageEditsRaiseTheRevisionAndAreKeptAcrossAnUnload() throws Exception {
        // The mod's mixins apply as at the start: PageEdits loads through the start's Mixin loader.
        Launch.inMixinLoader(PageEdits.class);
    }

    /** An edit of a native page, its capture, an unload and a return, on classes the mixins reach. */
    public static final class PageEdits {
        static final PageKey KEY = new PageKey(0, CubeSurface.Face.TOP, 0, 0, 0);

        public static void run() throws Exception {
            ServerLevel level = overworld();
            // The saved map stands for the disk store, and both pagers in this run share it across
            // the unload.
            Map<PageKey, byte[]> saved = new HashMap<>();
            // An encoded page of stone only; the pager's generator returns these same bytes for
            // every key.
            byte[] stone = NativeTerrainPage.encode(new NativePagePalettes(level.registryAccess()).empty(Blocks.STONE.defaultBlockState()));
            LazyNativePatch patch = patch(level);
            TerrainPager pager = pager(patch, saved, stone);
            BlockPos[] block = new BlockPos[1];
            // Walks the plot's solid blocks and keeps the last one. The one-slot array lets the
            // lambda write it.
            patch.body().getPlot().forEachSolidBlock((x, y, z) -> block[0] = new BlockPos(x, y, z));
            long before = patch.revision(KEY);
            // Flag 3 is Minecraft's usual neighbour update plus client notification. The edit must
            // reach the patch's page revision.
            level.setBlock(block[0], Blocks.GOLD_BLOCK.defaultBlockState(), 3);
            assertTrue(patch.revision(KEY) > before, "The edit did not raise the page revision");
            // Four more pumps with the same arguments as in pager(), which must capture the edit
            // and write it to the saved map.
            for (int i = 0; i < 4; i++) pager.pump(1, Long.MAX_VALUE);
            assertTrue(pager.durable(), "The edit was not captured and written");
            // Closing the patch is the unload; the saved map keeps what was written.
            patch.close();

            // A new patch over the same surface and level under a new random id. Its pager shares
            // the saved map, so the earlier write is there for its storage to read.
            LazyNativePatch returned = patch(level);
            pager(returned, saved, stone);
            int[] gold = new int[1];
            // Counts gold among the returned plot's solid blocks; exactly one, the single edited
            // block, must be found.
            returned.body().getPlot().forEachSolidBlock((x, y, z) -> { if (level.getBlockState(new BlockPos(x, y, z)).is(Blocks.GOLD_BLOCK)) gold[0]++; });
            assertEquals(1, gold[0], "The returned page lost the edit");
        }

        static LazyNativePatch patch(ServerLevel level) {
            return new LazyNativePatch(level, new CubeSurface.Patch(new CubeSurface(0L, 88_487L), CubeSurface.Face.TOP, 0L, 0L, 0L),
                    new Vector3d(0, 4096, 0), UUID.randomUUID());
        }

        /** A pager over the saved pages that generates stone, with the page wanted and made resident. */
        static TerrainPager pager(LazyNativePatch patch, Map<PageKey, byte[]> saved, byte[] stone) {
            // The generator ignores its key and cancel flag and returns stone. Runnable::run runs
            // each task at once on the calling thread, so work the pager hands to this executor is
            // done before execute returns.
            TerrainPager pager = new TerrainPager(new TerrainPager.Limits(4, 4, 1, 262_144, 1L << 20), (key, cancelled) -> stone,
                    new TerrainPager.Storage() {
                        @Override public Optional<byte[]> read(PageKey key) { return Optional.ofNullable(saved.get(key)); }
                        @Override public void write(PageKey key, byte[] bytes) { saved.put(key, bytes); }
                    }, patch, Runnable::run);
            pager.interest(List.of(new LocalPageWindow.Interest(KEY, 0, 0)));
            // Pumps at most four times, stopping as soon as the page is resident.
            for (int i = 0; i < 4 && !pager.resident(KEY); i++) pager.pump(1, Long.MAX_VALUE);
            // The message is built only on failure and names the pager's recorded failure for the
            // key.
            assertTrue(pager.resident(KEY), () -> "The page did not become resident: " + pager.failure(KEY));
            return pager;
        }

        /** A fresh overworld, made by the start's own server. */
        static ServerLevel overworld() throws Exception {
            // Boots the launcher first. createServer then makes a server over a fresh temporary
            // directory, and the universe registry is configured with 0L before the overworld is
            // taken.
            ModLauncher.bootstrap();
            MinecraftServer server = ModLauncher.createServer(Files.createTempDirectory("stellarascent-pages"));
            UniverseRegistry.configure(0L);
            return server.overworld();
        }
    }
}
