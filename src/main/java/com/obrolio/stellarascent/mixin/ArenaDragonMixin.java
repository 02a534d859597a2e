/*
 * Lets an ender dragon fly its vanilla node path around an arena placed away from the world
 * origin. A synced string holds the arena key. For each dragon that EndArena.managed accepts, the
 * wrappers in findClosestNode shift node X and Z by the fight origin, replace sea level with the
 * origin's Y, and look up ground height through EndArena.height at the shifted column. resetPath
 * clears the cached node array so that the next findClosestNode builds the nodes again with these
 * offsets.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.ArenaDragonIdentity;
import com.obrolio.stellarascent.world.huge.EndArena;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Node;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EnderDragon.class)
public abstract class ArenaDragonMixin implements EndArena.DragonPath, ArenaDragonIdentity {
    /**
     * Registered once for EnderDragon in the static initializer; its default value is supplied in
     * defineSynchedData.
     */
    @Unique
    private static final EntityDataAccessor<String> stellarAscent$arenaId =
            SynchedEntityData.defineId(EnderDragon.class, EntityDataSerializers.STRING);

    @Shadow @Final private Node[] nodes;

    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void stellarAscent$defineArena(SynchedEntityData.Builder builder, CallbackInfo ci) {
        // Without this define, get and set on the accessor have no entry in the dragon's synced
        // data.
        builder.define(stellarAscent$arenaId, "");
    }

    @Override public String stellarAscent$arena() {
        return ((EnderDragon) (Object) this).getEntityData().get(stellarAscent$arenaId);
    }

    /**
     * Writes the synced value that clients receive and also a persistent tag that is saved with
     * the entity; the getter reads only the synced value.
     */
    @Override public void stellarAscent$arena(String key) {
        EnderDragon dragon = (EnderDragon) (Object) this;
        dragon.getEntityData().set(stellarAscent$arenaId, key);
        dragon.getPersistentData().putString("StellarArena", key);
    }

    /**
     * With every slot null, findClosestNode treats the node graph as unbuilt and rebuilds it
     * through the wrappers below.
     */
    @Override public void stellarAscent$resetPath() { Arrays.fill(nodes, null); }

    @WrapOperation(method = "findClosestNode()I",
            at = @At(value = "NEW", target = "(III)Lnet/minecraft/world/level/pathfinder/Node;"))
    private Node stellarAscent$arenaNode(int x, int y, int z, Operation<Node> original) {
        EnderDragon d = (EnderDragon) (Object) this;
        // Vanilla places nodes around 0,0; adding the fight origin's X and Z moves them around the
        // arena. Example: with origin (1000, 70, -500), a node at x 60, z 0 becomes x 1060, z
        // -500, and y is unchanged.
        if (EndArena.managed(d)) { BlockPos c = d.getFightOrigin(); x += c.getX(); z += c.getZ(); }
        return original.call(x, y, z);
    }

    @WrapOperation(method = "findClosestNode()I",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;getSeaLevel()I"))
    private int stellarAscent$arenaSea(Level l, Operation<Integer> original) {
        EnderDragon d = (EnderDragon) (Object) this;
        // Where vanilla reads sea level to set node heights, a managed dragon uses the fight
        // origin's Y instead.
        return EndArena.managed(d) ? d.getFightOrigin().getY() : original.call(l);
    }

    @WrapOperation(method = "findClosestNode()I",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;getHeightmapPos(Lnet/minecraft/world/level/levelgen/Heightmap$Types;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/core/BlockPos;"))
    private BlockPos stellarAscent$arenaHeight(Level l, Heightmap.Types type, BlockPos pos,
                                               Operation<BlockPos> original) {
        EnderDragon d = (EnderDragon) (Object) this;
        if (EndArena.managed(d)) {
            BlockPos c = d.getFightOrigin();
            // The vanilla query column is relative to 0,0, so it gets the same X and Z shift as
            // the nodes; if EndArena.height returns null, the vanilla heightmap is queried at the
            // unshifted position.
            BlockPos at = EndArena.height(l, pos.offset(c.getX(), 0, c.getZ()));
            if (at != null) return at;
        }
        return original.call(l, type, pos);
    }
}
