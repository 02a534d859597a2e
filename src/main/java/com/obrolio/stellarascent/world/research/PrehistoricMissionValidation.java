/*
 * Checks that hatching a prehistoric DNA egg completes the prehistoric_return mission once, and
 * that an ordinary alien egg does not. It borrows the player's main hand and one floor block, and
 * the finally block restores both and discards the hatched babies. The fixture DNA comes from
 * fixed seeds, so the same ancient and baseline tags can be matched again when counting and
 * cleaning up hatched entities.
 */
package com.obrolio.stellarascent.world.research;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.ModEntities;
import com.obrolio.stellarascent.world.genetics.DnaItem;
import com.obrolio.stellarascent.world.genetics.GeneticsContent;
import com.obrolio.stellarascent.world.genetics.Prehistoric;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The celestial, life and dna events fire before the balance is read, so whatever they pay is left
 * out of the baseline. The normal alien is never added to the level; it exists only to supply a
 * baseline genome. The egg is hatched three times: a normal egg in the air, then the ancient egg
 * on the stone floor, then the ancient egg in the air. Only the second hatch may add the reward. A
 * save/load round trip must keep the mission and refuse a reward for a repeated hatch fact.
 * Cleanup first collects the matching entities into a list and then discards them.
 */
public final class PrehistoricMissionValidation { public static void run(ServerPlayer player,BlockPos floor){ServerLevel level=player.serverLevel();BlockState original=level.getBlockState(floor);ItemStack held=player.getMainHandItem().copy();ResearchProgress p=ResearchService.progress(player);ResearchService.event(player,"celestial","prehistoric-fixture");ResearchService.event(player,"life","prehistoric-fixture");ResearchService.event(player,"dna","once");long balance=p.points();CompoundTag ancient=Prehistoric.dna(level,718219L,0);ProceduralAlienEntity normal=ModEntities.PROCEDURAL_ALIEN.get().create(level);normal.generateGenome(19291L);CompoundTag baseline=normal.extractDna();try{player.setItemInHand(InteractionHand.MAIN_HAND,DnaItem.of(GeneticsContent.EGG.get(),baseline));check(GeneticsContent.EGG.get().use(level,player,InteractionHand.MAIN_HAND).getResult().consumesAction(),"Normal hatch failed");check(!p.completed().contains("prehistoric_return")&&p.points()==balance,"Normal alien counted as prehistoric");level.setBlock(floor,Blocks.STONE.defaultBlockState(),3,0);player.setItemInHand(InteractionHand.MAIN_HAND,DnaItem.of(GeneticsContent.EGG.get(),ancient));var hit=new UseOnContext(player,InteractionHand.MAIN_HAND,new BlockHitResult(Vec3.atCenterOf(floor),Direction.UP,floor,false));check(GeneticsContent.EGG.get().useOn(hit).consumesAction(),"Prehistoric block hatch failed");check(p.completed().contains("prehistoric_return")&&p.points()==balance+ResearchCatalog.mission("prehistoric_return").reward(),"Successful prehistoric hatch did not pay once");player.setItemInHand(InteractionHand.MAIN_HAND,DnaItem.of(GeneticsContent.EGG.get(),ancient));check(GeneticsContent.EGG.get().use(level,player,InteractionHand.MAIN_HAND).getResult().consumesAction(),"Prehistoric air hatch failed");check(p.points()==balance+ResearchCatalog.mission("prehistoric_return").reward(),"Repeated hatch paid twice");int babyCount=0;for(Entity e:level.getAllEntities())if(e instanceof ProceduralAlienEntity a&&a.isBaby()&&a.getPersistentData().getBoolean("StellarDnaHatch")&&(a.extractDna().equals(ancient)||a.extractDna().equals(baseline)))babyCount++;check(babyCount>=3,"Egg interactions did not produce living babies");ResearchProgress reloaded=ResearchProgress.load(p.save());check(reloaded.completed().contains("prehistoric_return"),"Mission lost on reload");long paid=reloaded.points();reloaded.record("prehistoric_hatch","repeat-after-reload");check(reloaded.points()==paid,"Reload allowed another reward");StellarAscent.LOGGER.info("PREHISTORIC MISSION VERIFIED: normal alien rejected, real block and air egg hatches create living prehistoric babies, one 100 AP team payout, save/reload deduplication");}finally{player.setItemInHand(InteractionHand.MAIN_HAND,held);level.setBlock(floor,original,3,0);ArrayList<Entity>created=new ArrayList<>();for(Entity e:level.getAllEntities())if(e instanceof ProceduralAlienEntity a&&a.getPersistentData().getBoolean("StellarDnaHatch")&&(a.extractDna().equals(ancient)||a.extractDna().equals(baseline)))created.add(e);created.forEach(Entity::discard);}}
 /**
  * A false result throws IllegalStateException, which ends run after its finally block restores
  * the hand item, the block and the entities.
  */
 private static void check(boolean ok,String message){if(!ok)throw new IllegalStateException(message);} private PrehistoricMissionValidation(){}}
