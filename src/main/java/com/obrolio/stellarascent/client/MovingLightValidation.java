/*
 * Checks on the client, enabled by the stellarascent.hugeClientMovingLight system property, that a
 * tethered player inside a moving ship keeps a steady camera, a visible harness rope and a held
 * torch's dynamic light in the ship frame. rendered runs after entities each frame for ticks
 * 100–330 and compares camera and rope in ship-local space. client runs per tick: it aims the
 * free-flight camera at the tether anchor, samples light while the torch is held and darkness
 * after it is removed, and takes two screenshots. finish then requires enough samples and logs
 * totals; any failed check throws IllegalStateException.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.FreeAttitude;
import com.obrolio.stellarascent.world.huge.HugeCabinValidation;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3d;

@EventBusSubscriber(modid="stellarascent",value=Dist.CLIENT)
public final class MovingLightValidation {
  /**
   * mismatch is the largest distance seen between the light-probe position mapped with the logical
   * pose and the eye mapped with the render pose.
   */
  private static int checks,darkChecks; private static double mismatch;
  /**
   * harnessStart is -1 until the first checked frame stores the harness draw counter; aimed counts
   * ticks the camera was steered at the anchor.
   */
  private static long harnessStart=-1; private static boolean lightShot,darkShot; private static int aimed;
  /**
   * Last ship-local camera position and view mode, used by the per-frame jump check.
   */
  private static int cameraChecks; private static Vec3 previousCamera; private static CameraType cameraType;

  @SubscribeEvent public static void rendered(RenderLevelStageEvent event){
    if(!Boolean.getBoolean("stellarascent.hugeClientMovingLight")||event.getStage()!=RenderLevelStageEvent.Stage.AFTER_ENTITIES)return;
    Minecraft mc=Minecraft.getInstance(); int t=HugeCabinValidation.ticks; if(mc.player==null||t<100||t>330||!ClientSpacewalk.cabin(mc.player))return;
    if(!(ClientSpacewalk.ship() instanceof ClientSubLevel ship))return;
    // The camera is mapped into ship-local space with this frame's partial tick, so it is compared
    // against the cabin rather than world coordinates.
    Vec3 head=ship.renderPose(event.getPartialTick().getGameTimeDeltaPartialTick(false)).transformPositionInverse(event.getCamera().getPosition());
    require(head.distanceTo(ClientSpacewalk.cabinFeet())<9,"camera left the tethered ship frame: "+head);
    CameraType type=mc.options.getCameraType();
    // jump check skipped while the camera is being re-aimed at the anchor
    if(previousCamera!=null&&type==cameraType&&(t<230||t>310))require(head.distanceTo(previousCamera)<2,"tether camera jumped in the hull frame: "+head.distanceTo(previousCamera));
    // Stored after the checks so the next frame compares against this one; a change of view mode
    // skips one jump check.
    previousCamera=head; cameraType=type; ++cameraChecks;
    if(harnessStart<0)harnessStart=NativeRopeRenderer.drawnHarnesses();
    if(t>150){
      // From tick 150 the player must have a tether; orElseThrow fails the frame otherwise.
      var tether=SpaceEquipmentClient.tethers().stream().filter(r->r.player().equals(mc.player.getUUID())).findFirst().orElseThrow();
      var frame=NativeRopeRenderer.harnessPoints(tether,event.getPartialTick().getGameTimeDeltaPartialTick(false));
      require(frame.size()>1,"attached harness had no visible rope points");
      var pose=ship.renderPose(event.getPartialTick().getGameTimeDeltaPartialTick(false));
      // The rope's first point must land on the anchor within 0.001 blocks, and its last within 2
      // blocks of the cabin feet.
      require(pose.transformPositionInverse(frame.getFirst()).distanceTo(tether.anchor())<1e-3,"rope left its interpolated anchor");
      require(pose.transformPositionInverse(frame.getLast()).distanceTo(ClientSpacewalk.cabinFeet())<2,"rope waist left the carried player frame");
      require(NativeRopeRenderer.drawnHarnesses()>harnessStart,"harness geometry never reached the renderer");
    }
  }
  public static void client(Minecraft mc,int t){
    if(!Boolean.getBoolean("stellarascent.hugeClientMovingLight")||t<60||t>339||!ClientSpacewalk.cabin(mc.player))return;
    if(!(ClientSpacewalk.ship() instanceof ClientSubLevel ship))return;
    // For ticks 230–289 the free-flight camera is turned to face the anchor, with the ship's
    // rotated +Y as up.
    if(t>=230&&t<290){
      var tether=SpaceEquipmentClient.tethers().stream().filter(r->r.player().equals(mc.player.getUUID())).findFirst().orElse(null);
      if(tether!=null&&FreeFlightCamera.active(mc.player)){
        Vec3 point=ship.renderPose(1).transformPosition(tether.anchor());
        Vec3 eye=ClientSpacewalk.cabinEye(1,mc.player.getEyeHeight()),d=point.subtract(eye);
        Vector3d up=ship.renderPose(1).orientation().transform(new Vector3d(0,1,0));
        FreeFlightCamera.telescopeAttitude(FreeAttitude.fromLook(new Vector3d(d.x,d.y,d.z),up),1); ++aimed;
      }
    }
    Vec3 head=ClientSpacewalk.cabinEye(1,mc.player.getEyeHeight()),local=ship.renderPose(1).transformPositionInverse(head);
    // low 16 bits hold the dynamic block light level
    BlockPos p=BlockPos.containing(local); int sample=DynamicLights.light(0,mc.level,p)&0xffff;
    if(t<308){
      // Before tick 308, light checks apply only while a torch is in the offhand; ticks 308–322
      // are left unchecked.
      if(!mc.player.getOffhandItem().is(Items.TORCH))return;
      require(sample>=128,"moving torch left cabin dark: tick="+t+" sample="+sample+" local="+local);
      // The light probe mapped with the logical pose is compared with the eye mapped with the
      // render pose; only the largest gap is kept.
      Vec3 oldLocal=ship.logicalPose().transformPositionInverse(mc.player.getLightProbePosition(1));
      mismatch=Math.max(mismatch,oldLocal.distanceTo(local));
      for(float alpha:new float[]{.2F,.8F})require((DynamicLights.entityLight(0,mc.player,alpha)&0xffff)>=128,"interpolated avatar lost moving light");
      // The block 10 along local X must get no dynamic light.
      require((DynamicLights.light(0,mc.level,p.offset(10,0,0))&0xffff)==0,"torch leaked through opaque cabin wall");
      ++checks;
      // The light screenshot is taken once, from tick 250, after the camera has been aimed more
      // than 3 times.
      if(t>=250&&!lightShot&&aimed>3){lightShot=true;Screenshot.grab(mc.gameDirectory,"moving-torch-million-blocks.png",mc.getMainRenderTarget(),m->{});}
    } else if(t>322){
      // After tick 322 the offhand must be empty and the head's block fully dark.
      require(mc.player.getOffhandItem().isEmpty(),"torch removal never synchronized"); require(sample==0,"removed torch left stale light: "+sample); ++darkChecks;
      if(t>=330&&!darkShot){darkShot=true;Screenshot.grab(mc.gameDirectory,"moving-torch-off.png",mc.getMainRenderTarget(),m->{});}
    }
  }
  public static void finish(){
    // Needs over 100 torch checks, over 5 dark checks and over 100 camera checks before logging.
    require(checks>100&&darkChecks>5&&cameraChecks>100,"insufficient moving-light/camera checks: "+checks+"/"+darkChecks+"/"+cameraChecks);
    StellarAscent.LOGGER.info("MOVING LIGHT PASSED: {} held-torch checks through 300/200000/1000000 blocks/sec, rotation and rebases; {} cancellation checks; old-frame mismatch={} blocks",checks,darkChecks,mismatch);
    StellarAscent.LOGGER.info("MOVING TETHER CAMERA PASSED: {} rendered camera checks in the rotating, million-block/sec hull frame",cameraChecks);
    StellarAscent.LOGGER.info("MOVING HARNESS VISUALS PASSED: {} actual render passes, interpolated anchor and waist retained through rotation and warp rebases",NativeRopeRenderer.drawnHarnesses()-harnessStart);
  }
  private static void require(boolean ok,String why){if(!ok)throw new IllegalStateException(why);}
  private MovingLightValidation(){}
}
