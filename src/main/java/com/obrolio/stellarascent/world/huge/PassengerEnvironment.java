/*
 * Keeps a per-thread current level for ship passengers and reads their blocks. enter and leave
 * must pair, with leave given enter's return value, so nested scopes restore the outer level. read
 * applies only to players in the huge format on the native passenger grid. loaded returns air for
 * unloaded chunks and never loads them.
 */
package com.obrolio.stellarascent.world.huge;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/** Thread-local level context and block reads for native ship passengers. */
public final class PassengerEnvironment {
    private static final ThreadLocal<Level> active=new ThreadLocal<>();
    /**
     * Returns the previous level so the caller can restore it.
     */
    public static Level enter(Level level){Level old=active.get();active.set(level);return old;}
    /**
     * A null old value clears the slot rather than storing null.
     */
    public static void leave(Level old){if(old==null)active.remove();else active.set(old);}
    public static boolean active(Level level){return active.get()==level;}
    public static BlockState read(Entity entity,Level level,BlockPos pos){
        // null tells the caller this override does not apply.
        if(!(entity instanceof ServerPlayer player)||!HugeWorldFormat.enabled(player.serverLevel())||!HugeShipPhysics.usesNativePassengerGrid(player)) return null;
        return loaded(level,pos);
    }
    public static BlockState loaded(Level level,BlockPos pos){
        // Chunks inside the sub-level container come from it; every other position casts level to
        // ServerLevel and takes only an already loaded chunk.
        SubLevelContainer container=SubLevelContainer.getContainer(level); LevelChunk chunk=container!=null&&container.inBounds(pos.getX()>>4,pos.getZ()>>4)?container.getChunk(new ChunkPos(pos)):((ServerLevel)level).getChunkSource().getChunkNow(pos.getX()>>4,pos.getZ()>>4);
        // Counters are updated only while that system property is true.
        if(Boolean.getBoolean("stellarascent.hugeClientSmoothLunar")){LunarTransitTiming.statusQueries++;if(chunk==null)LunarTransitTiming.unloadedStatusQueries++;}
        return chunk==null?Blocks.AIR.defaultBlockState():chunk.getBlockState(pos);
    }
    private PassengerEnvironment(){}
}
