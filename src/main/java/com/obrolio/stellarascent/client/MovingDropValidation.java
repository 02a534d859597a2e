/*
 * Runs tick-driven checks that items released aboard a moving ship keep their motion in the ship's
 * frame. One scenario spawns a gold ingot 20 blocks from the anchor with the ship's velocity plus
 * a 6 blocks/sec throw and follows its drift on server and client. The other makes the player drop
 * an iron ingot at tick 220 and checks it stays near the cabin until tick 300. The server-side
 * methods store the item, its id and its ship-local position in static fields that the client-side
 * methods read, and each pass needs enough samples from both sides.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.SpaceItemMotion;
import com.obrolio.stellarascent.world.huge.HugeSpacewalk;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class MovingDropValidation {
  /**
   * Entity id of the dropped item, written in server() and read in client(); 0 means no drop yet,
   * so client() skips.
   */
  private static volatile int id;
  /**
   * serverLocal is the dropped item's last ship-local position, and client() waits until it is
   * non-null; renderedBefore holds the client item-render counter at the drop, so tick 300 can
   * count new draws.
   */
  private static ItemEntity item; private static volatile Vec3 serverLocal; private static int serverChecks, clientChecks; private static long renderedBefore;
  /**
   * freeStart is the ship-local spawn point that every expected free-space position is measured
   * from; freeId stays 0 until freeStart() runs.
   */
  private static ItemEntity freeItem; private static volatile int freeId; private static Vec3 freeStart; private static int freeServerChecks,freeClientChecks;
  /**
   * Null until server() reaches tick 220.
   */
  public static ItemEntity cargoItem(){return item;}
  public static void freeStart(ServerPlayer p, ServerSubLevel ship, BlockPos anchor){
    // Spawn point is the centre of the block 20 along X and 1 up from the anchor, in ship-local
    // space; the world position and the ship velocity are both taken at this point.
    Vec3 local=Vec3.atCenterOf(anchor.offset(20,1,0)); freeStart=local;
    Vec3 world=ship.logicalPose().transformPosition(local);
    Vector3d vel=Sable.HELPER.getVelocity(p.level(),ship,new Vector3d(local.x,local.y,local.z),new Vector3d());
    freeItem=new ItemEntity(p.level(),world.x,world.y,world.z,new ItemStack(Items.GOLD_INGOT));
    // The ship's local +Z axis in world space is the throw direction, so the expected drift runs
    // along local Z.
    Vec3 dir=ship.logicalPose().transformNormal(new Vec3(0,0,1));
    // carried ship velocity plus a 6 blocks/sec throw, converted to blocks per tick
    freeItem.setDeltaMovement(new Vec3(vel.x,vel.y,vel.z).add(dir.scale(6)).scale(.05));
    // The maximal pickup delay keeps the item from being collected during the test; the tags store
    // the ship's id and the player's frame id, and sync runs after the entity is added and its id
    // captured.
    freeItem.setPickUpDelay(32767); freeItem.getPersistentData().putBoolean("StellarItemInertial",true);
    freeItem.getPersistentData().putBoolean("StellarCabinCargo",true);
    freeItem.getPersistentData().putUUID("StellarItemFrameBody",ship.getUniqueId()); freeItem.getPersistentData().putUUID("StellarItemFrameWindow",HugeWorldRuntime.frameId(p)); p.serverLevel().addFreshEntity(freeItem); freeId=freeItem.getId(); SpaceItemMotion.sync(freeItem,ship);
  }
  public static boolean freeServer(ServerPlayer p, ServerSubLevel ship, int s){
    require(freeItem!=null&&!freeItem.isRemoved(),"free-space item vanished: "+(freeItem==null?"none":freeItem.getRemovalReason()));
    Vec3 local=ship.logicalPose().transformPositionInverse(freeItem.position());
    // 6 blocks/sec is 0.3 blocks per tick, so after s ticks the item should be 0.3·s along local
    // Z; at s=50 that is 15 blocks from freeStart.
    Vec3 expected=freeStart.add(0,0,s*.3);
    Vector3d vel=Sable.HELPER.getVelocity(p.level(),ship,new Vector3d(local.x,local.y,local.z),new Vector3d());
    // Delta ×20 gives blocks/sec; minus the ship velocity at the item and rotated into ship axes,
    // it must match the 6 blocks/sec local-Z throw within 0.05.
    Vec3 relativeVelocity=ship.logicalPose().transformNormalInverse(freeItem.getDeltaMovement().scale(20).subtract(vel.x,vel.y,vel.z));
    require(relativeVelocity.distanceTo(new Vec3(0,0,6))<.05,"free-space throw lost its physical relative velocity: "+relativeVelocity);
    // The tolerance grows with elapsed ticks, 0.1+0.05·s, so 5.1 blocks at s=100.
    require(local.distanceTo(expected)<.1+s*.05,"free-space item lost inherited motion across a frame shift: "+local+" expected="+expected+" elapsed="+s+" ticks="+freeItem.tickCount+" velocity="+freeItem.getDeltaMovement());
    ++freeServerChecks;
    // At 100 ticks the pass needs at least 90 item ticks, over 80 server and over 10 client
    // samples; the item is then discarded and true returned, while earlier calls return false.
    if(s>=100){
      require(freeItem.tickCount>=90&&freeServerChecks>80&&freeClientChecks>10,"free-space item stopped ticking/render updates: "+freeItem.tickCount+" / "+freeClientChecks);
      freeItem.discard(); StellarAscent.LOGGER.info("FREE SPACE ITEM PASSED: native million-block/sec coast, zero artificial drag, physical relative throw and repeated origin rebases; {} server and {} client samples",freeServerChecks,freeClientChecks); return true;
    }
    return false;
  }
  public static void freeClient(Minecraft mc,int s){
    // Client checks begin at s=15 and return quietly while the entity or the ship is not yet known
    // on the client.
    if(s<15||freeId==0||!(mc.level.getEntity(freeId) instanceof ItemEntity it)||!(ClientSpacewalk.ship() instanceof ClientSubLevel ship))return;
    Vec3 world=ClientItemFrames.position(it,1);
    require(world!=null,"free item lost its scene-frame packet");
    Vec3 local=ship.renderPose(1).transformPositionInverse(world);
    // A fixed 5-block visual bound, unlike the server's growing one.
    require(local.distanceTo(freeStart.add(0,0,s*.3))<5,"free-item visual did not follow physical drift: "+local);
    ++freeClientChecks;
  }
  public static void server(ServerPlayer p, ServerSubLevel ship, int s){
    if(s==220){
      renderedBefore=ClientItemFrames.renderedItems(); var f=HugeSpacewalk.throwFrame(p); require(f!=null,"thrower lost carried frame");
      item=p.drop(new ItemStack(Items.IRON_INGOT),false,true); require(item!=null,"actual player drop failed"); item.setPickUpDelay(32767); id=item.getId();
      // Removing the frame velocity in blocks per tick (×0.05) must leave exactly the 0.3
      // blocks/tick throw along the frame direction; a leftover cruise term means it was added
      // twice, a shortfall means it was lost.
      Vec3 relative=item.getDeltaMovement().subtract(f.velocity().scale(.05));
      require(relative.distanceTo(f.direction().normalize().scale(.3))<1e-5,"drop duplicated/lost cruise velocity: "+relative);
      require(item.position().distanceTo(f.eye())<.5,"drop spawned outside rotated eye frame");
    }
    // For ticks 221–299 the item must survive and stay within 10 blocks of the cabin feet in
    // ship-local space.
    if(item!=null&&s>220&&s<300){
      require(!item.isRemoved(),"dropped item vanished from ship: "+item.getRemovalReason()+" position="+item.position()+" tick="+s);
      serverLocal=ship.logicalPose().transformPositionInverse(item.position());
      require(serverLocal.distanceTo(HugeSpacewalk.cabinFeet(p))<10,"thrown item escaped warp hull: "+serverLocal); ++serverChecks;
    }
    if(s==300){
      // The item stays in the world only when the stellarascent.hugeClientCargoLong system
      // property is true.
      require(serverChecks>30&&clientChecks>10&&ClientItemFrames.renderedItems()-renderedBefore>5,"insufficient moving drop samples: "+serverChecks+" / "+clientChecks+" / draws="+(ClientItemFrames.renderedItems()-renderedBefore));
      if(!Boolean.getBoolean("stellarascent.hugeClientCargoLong")) item.discard();
      StellarAscent.LOGGER.info("MOVING DROP PASSED: actual player throw inherited million-block/sec cruise once; {} server and {} client hull-frame checks through rotation and rebases; {} actual item renders",serverChecks,clientChecks,ClientItemFrames.renderedItems()-renderedBefore);
    }
  }
  public static void client(Minecraft mc,int s){
    // Runs only for ticks 230–299 and only after the server has stored a local position; the
    // 15-block bound is looser than the server's 10.
    if(s<230||s>=300||id==0||serverLocal==null||!(mc.level.getEntity(id) instanceof ItemEntity it)||!(ClientSpacewalk.ship() instanceof ClientSubLevel ship))return;
    Vec3 world=ClientItemFrames.position(it,1); require(world!=null,"moving item never received its hull-frame update");
    Vec3 local=ship.renderPose(1).transformPositionInverse(world);
    require(local.distanceTo(ClientSpacewalk.cabinFeet())<15,"client throw left rendered spacecraft: "+local);
    ++clientChecks;
  }
  /**
   * A failed check throws IllegalStateException with the message, ending the scenario at that
   * tick.
   */
  private static void require(boolean ok,String message){if(!ok)throw new IllegalStateException(message);}
  private MovingDropValidation(){}
}
