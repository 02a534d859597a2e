/*
 * Decides whether the face between a block and its neighbour is sealed, taking solid geometry from
 * the level itself, from other sub-levels overlapping the owner, and from contraption entities.
 * Each source's collision boxes are mapped into the owner's frame and handed to SealFace to test
 * coverage. That frame is plot-local when there is an owner and world coordinates otherwise. The
 * constructor snapshots the candidate sub-levels and, only when an owner exists, the contraptions
 * around the owner's plot, both in world space and in plot space. Sub-levels or contraptions
 * appearing after construction are therefore not seen by that instance.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.physics.SealFace;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Planet, ship-local, and ship-adjacent plot blocks measured in one world plane. */
public final class CompositeRoomSeal { private final Level level; private final SubLevel owner; private final List<SubLevel> others=new ArrayList<>(); private List<AbstractContraptionEntity> mechanisms; public CompositeRoomSeal(Level level,SubLevel owner){this.level=level;this.owner=owner;SubLevelContainer c=SubLevelContainer.getContainer(level);if(c!=null)for(SubLevel s:c.getAllSubLevels()){if(s==owner||s.isRemoved()||NativeSceneIsolation.separate(window(owner),window(s)))continue;others.add(s);}if(owner!=null){AABB local=owner.getPlot().getBoundingBox().toAABB().inflate(49);Vec3[] q=SealFace.corners(local,p->owner.logicalPose().transformPosition(p));AABB w=new AABB(q[0],q[0]);for(Vec3 p:q)w=w.minmax(new AABB(p,p));java.util.HashSet<AbstractContraptionEntity> all=new java.util.HashSet<>();all.addAll(level.getEntitiesOfClass(AbstractContraptionEntity.class,w));all.addAll(level.getEntitiesOfClass(AbstractContraptionEntity.class,local));mechanisms=List.copyOf(all);}}
 /**
  * Reads the window id from a server sub-level's user data, preferring the ship-window key over
  * the session key. Any other sub-level, or one with neither key, yields null. The constructor
  * passes both ids to NativeSceneIsolation so that sub-levels kept apart from the owner are
  * skipped.
  */
 private static UUID window(SubLevel s){if(s instanceof ServerSubLevel server&&server.getUserDataTag()!=null){CompoundTag t=server.getUserDataTag();return t.hasUUID("StellarHugeShipWindow")?t.getUUID("StellarHugeShipWindow"):t.hasUUID("HugeSession")?t.getUUID("HugeSession"):null;}return null;}
 /**
  * Tests a single block's face. An unloaded chunk or leaves never seal. Doors and trapdoors seal
  * on every side whenever they are closed, regardless of their shape. Anything else seals only if
  * its collision shape fills the whole face in direction d; a bottom slab, for example, seals
  * downward only.
  */
 public static boolean face(Level l,BlockPos b,Direction d){if(!l.hasChunkAt(b))return false;BlockState s=l.getBlockState(b);if(s.is(BlockTags.LEAVES))return false;if(s.getBlock()instanceof DoorBlock||s.getBlock()instanceof TrapDoorBlock)return!s.getValue(BlockStateProperties.OPEN);return Block.isFaceFull(s.getCollisionShape(l,b),d);}
 /**
  * A full face on either side of the a–b boundary settles the answer at once. Otherwise, collision
  * boxes from both blocks, each cached sub-level and each contraption are gathered for
  * SealFace.covered, and an empty list means open. ql, the unit cube at a widened by 0.001, is
  * mapped into each source's frame, and its enclosing box picks which blocks to read. Regions over
  * 4096 (16³) cubic blocks are skipped. A contraption within 16 blocks of the owner's plot box
  * counts as living in plot coordinates. Without an owner, contraptions are looked up per call
  * around a.
  */
 public boolean blocked(BlockPos a,Direction d){BlockPos b=a.relative(d);if(face(level,a,d)||face(level,b,d.getOpposite()))return true;ArrayList<Vec3[]> faces=new ArrayList<>();for(BlockPos p:List.of(a,b)){if(!level.hasChunkAt(p))continue;BlockState s=level.getBlockState(p);if(s.is(BlockTags.LEAVES)||(s.getBlock()instanceof DoorBlock||s.getBlock()instanceof TrapDoorBlock)&&s.getValue(BlockStateProperties.OPEN))continue;for(AABB x:s.getCollisionShape(level,p).toAabbs())faces.add(SealFace.corners(x.move(p),v->v));}AABB ql=new AABB(a).inflate(.001);for(SubLevel s:others){UnaryOperator<Vec3> in=v->s.logicalPose().transformPositionInverse(owner==null?v:owner.logicalPose().transformPosition(v));UnaryOperator<Vec3> out=v->{Vec3 w=s.logicalPose().transformPosition(v);return owner==null?w:owner.logicalPose().transformPositionInverse(w);};Vec3[] c=SealFace.corners(ql,in);AABB local=new AABB(c[0],c[0]);for(Vec3 e:c)local=local.minmax(new AABB(e,e));BoundingBox3ic p=s.getPlot().getBoundingBox();AABB pl=new AABB(p.minX(),p.minY(),p.minZ(),p.maxX()+1,p.maxY()+1,p.maxZ()+1).inflate(.001);if(!local.intersects(pl))continue;local=local.intersect(pl);if(local.getXsize()*local.getYsize()*local.getZsize()>4096)continue;for(BlockPos bp:BlockPos.betweenClosed(BlockPos.containing(local.minX,local.minY,local.minZ),BlockPos.containing(local.maxX,local.maxY,local.maxZ))){if(!level.hasChunkAt(bp))continue;BlockState st=level.getBlockState(bp);if(st.is(BlockTags.LEAVES)||(st.getBlock()instanceof DoorBlock||st.getBlock()instanceof TrapDoorBlock)&&st.getValue(BlockStateProperties.OPEN))continue;for(AABB x:st.getCollisionShape(level,bp).toAabbs())faces.add(SealFace.corners(x.move(bp),out));}}Vec3[] mine=SealFace.corners(ql,v->owner==null?v:owner.logicalPose().transformPosition(v));AABB mineLocal=new AABB(mine[0],mine[0]);for(Vec3 v:mine)mineLocal=mineLocal.minmax(new AABB(v,v));java.util.HashSet<AbstractContraptionEntity> all=new java.util.HashSet<>();if(mechanisms!=null)all.addAll(mechanisms);else all.addAll(level.getEntitiesOfClass(AbstractContraptionEntity.class,mineLocal.inflate(1)));for(AbstractContraptionEntity e:all){Contraption k=e.getContraption();if(k==null||e.isRemoved())continue;boolean rider=owner!=null&&owner.getPlot().getBoundingBox().toAABB().inflate(16).contains(e.position());UnaryOperator<Vec3> in=v->e.toLocalVector(!rider&&owner!=null?owner.logicalPose().transformPosition(v):v,1);UnaryOperator<Vec3> out=v->{Vec3 w=e.toGlobalVector(v,1);return !rider&&owner!=null?owner.logicalPose().transformPositionInverse(w):w;};Vec3[] cc=SealFace.corners(ql,in);AABB local=new AABB(cc[0],cc[0]);for(Vec3 v:cc)local=local.minmax(new AABB(v,v));if(local.getXsize()*local.getYsize()*local.getZsize()>4096)continue;for(BlockPos bp:BlockPos.betweenClosed(BlockPos.containing(local.minX,local.minY,local.minZ),BlockPos.containing(local.maxX,local.maxY,local.maxZ))){StructureTemplate.StructureBlockInfo si=k.getBlocks().get(bp);if(si==null||si.state().is(BlockTags.LEAVES))continue;BlockState st=si.state();if((st.getBlock()instanceof DoorBlock||st.getBlock()instanceof TrapDoorBlock)&&st.getValue(BlockStateProperties.OPEN))continue;for(AABB x:st.getCollisionShape(k.getContraptionWorld(),bp).toAabbs())faces.add(SealFace.corners(x.move(bp),out));}}return!faces.isEmpty()&&SealFace.covered(a,d,faces);}
}
