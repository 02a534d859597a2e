/*
 * Keeps planet surfaces drifting toward their climate while leaving player-built areas alone.
 * Player placing, breaking and bucket use mark the 16-block tile they touch as protected. The tile
 * set is cached per body and saved as a long array in the body's user data tag. Each server tick
 * samples a few surface columns on one player's planet and skips protected tiles. It swaps blocks
 * for their climate variant or lays snow, then reports each change to the surface preview data.
 * Climate work runs only on bodies whose enabled flag is set.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.physics.PlanetBodyFrame;
import com.obrolio.stellarascent.physics.PlanetMotion;
import com.obrolio.stellarascent.physics.PlanetSubLevels;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.StellarClimate;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "stellarascent")
public final class PlanetClimateService {
    public static final String ENABLED = "StellarAscentClimateV1";
    public static final String PROTECTED = "StellarAscentClimateBuildTilesV1";
    /**
     * Weak keys let a removed body's cached tile set be dropped once nothing else holds the body;
     * edits fills this lazily.
     */
    private static final Map<ServerSubLevel, TileCoverage> EDITS = new WeakHashMap<>();
    /**
     * A body with no user data tag, or without the flag, counts as disabled.
     */
    public static boolean enabled(ServerSubLevel body) { return body.getUserDataTag()!=null && body.getUserDataTag().getBoolean(ENABLED); }
    /**
     * Creates the tag if the body has none and writes it back through setUserDataTag.
     */
    public static void enable(ServerSubLevel body, boolean value) { var t=body.getUserDataTag(); if(t==null) t=new CompoundTag(); t.putBoolean(ENABLED,value); body.setUserDataTag(t); }
    /**
     * Loads the saved tile set once per body; a missing key yields an empty array, so a fresh body
     * starts with no protected tiles.
     */
    private static TileCoverage edits(ServerSubLevel body) { return EDITS.computeIfAbsent(body,b->{ var t=b.getUserDataTag(); return new TileCoverage(SurfaceTileLayout.MIN,SurfaceTileLayout.WIDTH,t==null?new long[0]:t.getLongArray(PROTECTED)); }); }

    /**
     * Only placements by players protect tiles; multi-block placements also protect every replaced
     * position.
     */
    @SubscribeEvent public static void placed(BlockEvent.EntityPlaceEvent e) { if(e.getEntity() instanceof Player && !e.isCanceled()) { protect(e.getLevel(),e.getPos()); if(e instanceof BlockEvent.EntityMultiPlaceEvent m) for(var s:m.getReplacedBlockSnapshots()) protect(e.getLevel(),s.getPos()); } }
    /**
     * Breaks protect the tile whoever the breaker is, unless the event was cancelled.
     */
    @SubscribeEvent public static void broken(BlockEvent.BreakEvent e) { if(!e.isCanceled()) protect(e.getLevel(),e.getPos()); }
    /**
     * Bucket use protects both the clicked block and its neighbour on the clicked face, where
     * fluid would go.
     */
    @SubscribeEvent public static void used(PlayerInteractEvent.RightClickBlock e) { if(e.getItemStack().getItem() instanceof BucketItem) { protect(e.getLevel(),e.getPos()); if(e.getFace()!=null) protect(e.getLevel(),e.getPos().relative(e.getFace())); } }

    // Marks the 16-block surface tile containing pos as player-edited so climate changes skip it.
    private static void protect(BlockGetter getter, BlockPos pos) {
        // Embedded plot views carry their body directly; otherwise the body is looked up from the
        // server level by planet id, and non-server getters are ignored.
        BlockPos local = PlanetBlockCoordinates.local(getter,pos); if(local==null) return; ServerSubLevel body; if(getter instanceof PlanetBlockCoordinates.PlanetEmbeddedView v && v.stellarAscent$plot().getSubLevel() instanceof ServerSubLevel s) body=s;
        else { if(getter instanceof PlanetBlockCoordinates.PlanetLevelView v) getter=v.stellarAscent$level(); if(!(getter instanceof ServerLevel level)) return; body=PlanetSubLevels.body(level,PlanetBlockCoordinates.planetId(getter,pos)); }
        // floorDiv keeps tiles aligned across zero: local coordinate -1 falls in tile -1, not tile
        // 0. Tiles outside the layout range are not recorded.
        if(body==null) return; var face=PhysicalCube.faceLocal(local.getX(),local.getY(),local.getZ()); var o=FaceOrientation.values()[face.ordinal()]; int u=Math.floorDiv((int)o.localX(local.getX(),local.getY(),local.getZ()),16),v=Math.floorDiv((int)o.localZ(local.getX(),local.getY(),local.getZ()),16); if(u<SurfaceTileLayout.MIN||u>SurfaceTileLayout.MAX||v<SurfaceTileLayout.MIN||v>SurfaceTileLayout.MAX) return;
        // The contains check avoids rewriting the tag for tiles already protected; after each new
        // tile the whole set is saved.
        var set=edits(body); if(set.contains(face.ordinal(),u,v)) return; set.add(face.ordinal(),u,v); var t=body.getUserDataTag(); if(t==null) t=new CompoundTag(); t.putLongArray(PROTECTED,set.save()); body.setUserDataTag(t);
    }

    // Each tick, samples a few surface columns around one rotating player (plus some random distant ones) and applies climate transitions within a small time budget.
    @SubscribeEvent public static void tick(ServerTickEvent.Post event) {
        // Skips work when the smoothed tick time is above 35 ms, so climate changes add no load to
        // a lagging server.
        ServerLevel level = event.getServer().overworld(); if(UniverseRegistry.catalog()==null||level.players().isEmpty()||event.getServer().getCurrentSmoothedTickTime()>35.0F) return;
        // One player per tick, picked by game time modulo player count: with 3 players, game time
        // 10 picks index 1. The work budget is 1.5 ms.
        long deadline = System.nanoTime()+1_500_000L; int changes=0; var players=level.players(); var player=players.get(Math.floorMod(level.getGameTime(),players.size())); if(UniverseTravel.transit(player)||player.isSpectator()||player.getPersistentData().getBoolean("StellarAscentSurfaceSpawnHold")) return; int id=UniverseTravel.planet(player); ServerSubLevel body=PlanetSubLevels.body(level,id); if(body==null||body.isRemoved()||!enabled(body)) return; var entry=UniverseRegistry.entry(id); if(entry.spec().kind()==UniverseCatalog.Kind.STAR) return;
        // The player's position becomes body-local, then a cube face and that face's u,v, which
        // centre the near samples.
        double kelvin=StellarClimate.temperature(UniverseSavedData.get(level),entry); var env=PlanetEnvironment.of(entry.spec()); var local=PlanetMotion.worldToLocal(id,player.position()); var center=PhysicalCube.faceLocal(local.x,local.y,local.z); var o=FaceOrientation.values()[center.ordinal()]; int u=(int)o.localX(local.x,local.y,local.z),v=(int)o.localZ(local.x,local.y,local.z);
        // Iterations 0, 3 and 6 pick a random face and a point in -190..190; the others stay
        // within 32 blocks of the player. That caps each tick at 8 samples and 2 changes.
        for(int i=0;i<8&&changes<2&&System.nanoTime()<deadline;i++) { boolean far=i%3==0; var face=far?PhysicalCube.Face.values()[level.random.nextInt(6)]:center; int a=far?level.random.nextInt(381)-190:u+level.random.nextInt(65)-32,b=far?level.random.nextInt(381)-190:v+level.random.nextInt(65)-32;
            // Near samples can pass 190, hence the range check. Local temperature adds 20 K per
            // unit of biome base temperature above 0.8: base 0.3 gives kelvin minus 10.
            if(Math.abs(a)>190||Math.abs(b)>190||edits(body).contains(face.ordinal(),Math.floorDiv(a,16),Math.floorDiv(b,16))) continue; var block=FaceTileStreamer.loadedSurface(body,id,face,a,b); if(block==null) continue; var plot=PlanetBodyFrame.toPlot(body,block); if(!FaceTileStreamer.physicsReady(level,plot)) continue; var plotLevel=body.getPlot().getEmbeddedLevelAccessor(); var old=plotLevel.getBlockState(block); double localK=kelvin+(((Biome)level.getBiome(plot).value()).getBaseTemperature()-.8)*20.0; var next=transition(old,localK);
            // With no swap, a full non-icy block at freezing temperature and pressure above 0.1
            // gets snow on its side opposite gravity, if that chunk is loaded and the spot is air.
            if(next!=old&&plotLevel.setBlock(block,next,3,8)) { changes++; preview(level,id,face,a,b,block,next); }
            else if(StellarClimate.freezes(localK)&&env.pressure()>.1&&old.isCollisionShapeFullBlock(level,plot)&&!old.is(Blocks.ICE)&&!old.is(Blocks.PACKED_ICE)&&!old.is(Blocks.BLUE_ICE)&&!old.is(Blocks.SNOW_BLOCK)) { var above=block.relative(face.gravity().getOpposite()); var plotAbove=PlanetBodyFrame.toPlot(body,above); if(body.getPlot().getChunk(body.getPlot().toLocal(new ChunkPos(plotAbove)))!=null&&plotLevel.getBlockState(above).isAir()&&plotLevel.setBlock(above,Blocks.SNOW.defaultBlockState(),3,8)){ changes++; preview(level,id,face,a,b,above,Blocks.SNOW.defaultBlockState()); } }
        }
    }

    /**
     * Feeds a changed column to the surface preview data as a map colour and a depth.
     */
    private static void preview(ServerLevel level, int id, PhysicalCube.Face face, int a, int b, BlockPos target, BlockState state) {
        // When the new state is air, the block one step along gravity is sampled instead, skipped
        // if its chunk is unloaded or it is also air.
        if(state.isAir()) { var body=PlanetSubLevels.body(level,id); if(body==null) return; target=target.relative(face.gravity()); var plot=PlanetBodyFrame.toPlot(body,target); if(body.getPlot().getChunk(body.getPlot().toLocal(new ChunkPos(plot)))==null) return; state=body.getPlot().getEmbeddedLevelAccessor().getBlockState(target); if(state.isAir()) return; }
        // Depth is the largest absolute local coordinate plus one: target (3,-7,5) gives 8.
        int depth=Math.max(Math.abs(target.getX()),Math.max(Math.abs(target.getY()),Math.abs(target.getZ())))+1;
        PlanetSurfaceData.get(level).updateClimateSample(id,face.ordinal(),a,b,depth,state.getMapColor(level,BlockPos.ZERO).col);
    }

    /**
     * Picks the climate material for the block's terrain kind at this temperature; an unchanged
     * result means tick makes no swap.
     */
    public static BlockState transition(BlockState old,double kelvin) { var kind=PlanetTerrainPalette.kind(old); return PlanetTerrainPalette.apply(old,EnvironmentMaterials.climate(kind,kelvin)); }

    /**
     * True only for server-level positions inside a planet whose body exists and has climate
     * enabled.
     */
    public static boolean manages(Level level,BlockPos plot) { if(!(level instanceof ServerLevel s)||PlanetBlockCoordinates.local(level,plot)==null) return false; var b=PlanetSubLevels.body(s,PlanetBlockCoordinates.planetId(level,plot)); return b!=null&&enabled(b); }
    private PlanetClimateService() {}
}
