/*
 * Draws the sky of the procedural universe during level rendering: nebula wisps, galaxies and
 * catalogued stars, the stars of tracked neighbour systems, and the bodies of the current system.
 * Everything is first batched as additive glow billboards, then drawn as solid or blended cube
 * shells, with terrain, atmosphere, flare, supernova, black hole and creature drawing handed to
 * other renderers between shell batches. render filters the stage and wraps the work in an
 * identity model-view matrix. prepareGeometry supplies the culled body and neighbour lists and
 * reuses its last result whenever an identical key recurs. The AFTER_SOLID_BLOCKS near pass draws
 * only projections flagged localDepth, with depth testing on; the AFTER_SKY pass draws all the
 * others without depth testing.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.universe.AtmosphereModel;
import com.obrolio.stellarascent.universe.AtmosphericEntry;
import com.obrolio.stellarascent.universe.CelestialProjection;
import com.obrolio.stellarascent.universe.CelestialSpin;
import com.obrolio.stellarascent.universe.CosmicEvolution;
import com.obrolio.stellarascent.universe.DistantSky;
import com.obrolio.stellarascent.universe.GalacticModel;
import com.obrolio.stellarascent.universe.GalaxyAppearance;
import com.obrolio.stellarascent.universe.MoonlightPresentation;
import com.obrolio.stellarascent.universe.NebulaField;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.PlanetaryRings;
import com.obrolio.stellarascent.universe.ProceduralUniverse;
import com.obrolio.stellarascent.universe.SkyBodyLighting;
import com.obrolio.stellarascent.universe.StellarAppearance;
import com.obrolio.stellarascent.universe.StellarClimate;
import com.obrolio.stellarascent.universe.StellarEvolution;
import com.obrolio.stellarascent.universe.StellarRemnants;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.FaceOrientation;
import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.obrolio.stellarascent.world.huge.StellarSizes;
import com.obrolio.stellarascent.world.huge.SurfacePreviewOwnership;
import com.obrolio.stellarascent.world.huge.TerrainDetail;
import com.obrolio.stellarascent.world.huge.WorldScale;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.FrustumIntersection;
import org.joml.Matrix3d;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Registered for the client side only, so render receives every RenderLevelStageEvent at the
 * highest priority.
 */
@EventBusSubscriber(modid="stellarascent",value=Dist.CLIENT)
public final class UniverseRenderer {
/**
 * One current-system body that passed culling. relative is already rotated into scene space, and
 * distance is its length. For stars and fully opaque meshes, phase and sight are forced to 1
 * instead of being sampled from the lighting frame.
 */
private record Visible(int body,Vec3 relative,double distance,double sunlight,double phase,double sight,CelestialProjection projection){}
/**
 * The primary star of another tracked system. fade is 1 for system ids below 16; otherwise it
 * comes from DistantSky.visibility of the distance in light years.
 */
private record NeighbourStar(UniverseCatalog.BodySpec spec,Vec3 relative,double distance,double fade,CelestialProjection projection){}
private static final NebulaField NEBULAE=new NebulaField();
/**
 * Reference point for twinkle time, so the sine arguments start near zero rather than at a huge
 * nanoTime value.
 */
private static final long TWINKLE_START=System.nanoTime();
/**
 * Read once at class load. When true, the near pass in huge-world mode runs the full code path
 * instead of the empty renderHugeNear shortcut.
 */
private static final boolean REFERENCE_HUGE_NEAR=Boolean.getBoolean("stellarascent.referenceHugeNearUniversePass");
/**
 * Counts of wisps actually drawn in the last sky pass, reset at the start of each non-near pass.
 * remoteNebulaWisps counts only wisps in galaxies more than 120,000 light years from the observer.
 */
static int nebulaWisps;
static int remoteNebulaWisps;
private static final DistantSky DISTANT_SKY=new DistantSky();
private static final DistantSky.Motion SKY_MOTION=new DistantSky.Motion();
/**
 * Unit-circle points keyed by segment count. Each array holds n+1 cos/sin pairs, and the last pair
 * repeats the first so fan segments close without wrapping the index.
 */
private static final Map<Integer,double[]>GLOW_CIRCLES=new HashMap<>();
/**
 * Scratch vectors shared by all billboard helpers. The BILLBOARD pair is the camera's right and up
 * in world space; the VIEW pair is the same axes after the model-view transform. They are valid
 * only for billboardEvent.
 */
private static final Vector3f BILLBOARD_RIGHT=new Vector3f(),BILLBOARD_UP=new Vector3f(),VIEW_RIGHT=new Vector3f(),VIEW_UP=new Vector3f();
/**
 * Built from the projection matrix alone, so the AABB tests in glowQuad take view-space
 * coordinates.
 */
private static FrustumIntersection glowFrustum;
private static RenderLevelStageEvent billboardEvent;
private static ShaderInstance glowProgram;
/**
 * Single-entry cache for prepareGeometry. A key equal to preparedKey returns preparedGeometry
 * without recomputing.
 */
private static GeometryKey preparedKey;
private static Geometry preparedGeometry;
/**
 * Installs the glow shader. Until it is set, renderMeasured returns before drawing anything.
 */
public static void glowProgram(ShaderInstance program){glowProgram=program;}
static ShaderInstance glowShaderProgram(){return glowProgram;}
private static void glowShader(){RenderSystem.setShader(()->glowProgram);}
/**
 * Recomputes the frustum and axes only when a different event object arrives, compared by
 * identity, so many glow calls in one stage share one setup.
 */
private static void billboardAxes(RenderLevelStageEvent event){if(billboardEvent==event)return;billboardEvent=event;glowFrustum=new FrustumIntersection(event.getProjectionMatrix());BILLBOARD_RIGHT.set(1,0,0).rotate(event.getCamera().rotation());BILLBOARD_UP.set(0,1,0).rotate(event.getCamera().rotation());event.getModelViewMatrix().transformDirection(BILLBOARD_RIGHT,VIEW_RIGHT);event.getModelViewMatrix().transformDirection(BILLBOARD_UP,VIEW_UP);}
/**
 * AFTER_LEVEL is passed only to the validation hook; among the remaining stages, only AFTER_SKY
 * and AFTER_SOLID_BLOCKS draw. The sky isolation switch disables the whole handler.
 */
@SubscribeEvent(priority=EventPriority.HIGHEST)public static void render(RenderLevelStageEvent event){if(PerformanceIsolation.sky())return;
if(event.getStage()==RenderLevelStageEvent.Stage.AFTER_LEVEL){UniverseNearPassValidation.afterLevel(event);return;}
if(event.getStage()!=RenderLevelStageEvent.Stage.AFTER_SKY&&event.getStage()!=RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS)return;
long started=RenderWorkMeter.start();
// Resets the global model-view stack to identity, because every vertex here is transformed
// explicitly by the event's matrix m. The pop and the timing end are in a finally block, so an
// exception cannot leave the stack pushed.
RenderSystem.getModelViewStack().pushMatrix().identity();RenderSystem.applyModelViewMatrix();try{renderMeasured(event);}finally{RenderSystem.getModelViewStack().popMatrix();RenderSystem.applyModelViewMatrix();RenderWorkMeter.end("UniverseRenderer",started);}}
private static void renderMeasured(RenderLevelStageEvent event){renderMeasured(event,!REFERENCE_HUGE_NEAR);}
/**
 * When shortcutNear is false, the huge-world near pass runs the full drawing path. replayHugeNear
 * uses this to compare that path against the shortcut.
 */
private static void renderMeasured(RenderLevelStageEvent event,boolean shortcutNear){
 HugeSurfaceRenderer.prepareCoverage(event);
 if(event.getStage()==RenderLevelStageEvent.Stage.AFTER_SKY)HugeStaffClient.frame();
 boolean near=event.getStage()==RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS;
 // The check is repeated here because replayHugeNear enters without going through render. Nothing
 // is drawn unless a universe is active and the client is in a planetary state.
 if(!near&&event.getStage()!=RenderLevelStageEvent.Stage.AFTER_SKY||!ClientUniverse.active()||!ClientSpaceState.planetary()){
  return;}
 // The inner sky replaces this whole renderer and is drawn only in the sky pass.
 if(InnerSky.active()){if(!near)InnerSky.render(event);return;}
 if(glowProgram==null)return;
 Minecraft mc=Minecraft.getInstance();
 if(mc.level==null||mc.player==null)return;
 // m11 is later a divisor when the pixel size is computed, so a non-finite or near-zero value
 // skips the frame.
 if(!event.getProjectionMatrix().isFinite()||Math.abs(event.getProjectionMatrix().m11())<1.0e-6)return;
 // In huge-world mode the near pass always captures the event for validation. Unless the reference
 // flag is set, it then takes the empty shortcut.
 if(near&&ClientHugeWorld.enabled()){
  UniverseNearPassValidation.capture(event);
  if(shortcutNear){renderHugeNear(event);return;}
 }
 long sectionStarted=RenderWorkMeter.start();
 UniverseCatalog.SystemSpec system=ClientUniverse.catalog().system(ClientUniverse.system());
 float partial=event.getPartialTick().getGameTimeDeltaPartialTick(false);
 // The near pass only samples the air at the camera; the sky pass also draws the atmosphere. Both
 // return the visibility data used below.
 PlanetAtmosphere.Air air=near?PlanetAtmosphere.sample(event.getCamera().getPosition(),partial):PlanetAtmosphere.render(event,partial);
 if(!near)PlanetAurora.render(event,partial);
 if(!near&&!ClientHugeWorld.enabled())PlanetSurfaceRenderer.prepareOrbit();
 // With no air sample, stars are treated as fully visible.
 double visibility=air==null?1.0:air.starVisibility();
 double twinkleSeconds=(System.nanoTime()-TWINKLE_START)*1.0e-9;
 Quaterniond view=ClientUniverse.cosmicToScene(partial);
 Vec3 forward=StellarTelescope.forward(event);
 Vec3 observer=ClientUniverse.renderObserver(event.getCamera().getPosition(),partial);
 UniverseRegistry.Entry active=UniverseRegistry.entry(ClientUniverse.planet());
 SkyBodyLighting lighting=ClientStellarLight.skyFrame(system);
 double farPlane=CelestialProjection.farPlane(event.getProjectionMatrix().m22(),event.getProjectionMatrix().m32());
 double sceneScale=ClientUniverse.sceneScale();
 Vec3 homeCenter=ClientUniverse.systemCenter(system.id());
 // World size of one screen pixel on the radius-128 billboard sphere: 256/m11 spans the screen
 // height at distance 128. For example, height 1080 and m11 1.732 give about 0.137 units per
 // pixel.
 double pixel=256.0/(Math.max(1,CameraMonitorClient.renderHeight())*event.getProjectionMatrix().m11());
 Geometry geometry=prepareGeometry(event,system,partial,view,forward,observer,active,lighting,farPlane,sceneScale,pixel,homeCenter);
 Set<Integer>tracked=geometry.tracked();
 List<NeighbourStar>otherStars=geometry.otherStars();
 List<Visible>visible=geometry.visible();
 boolean nativePlanet=geometry.nativePlanet();
 boolean approachPreview=geometry.approachPreview();
 // Requests atlas terrain for at most four non-star bodies. The telescope target sorts first with
 // key -1. While magnifying, the others rank by angle from the view direction; otherwise by
 // distance over radius, which puts the largest-looking body first.
 if(!near&&ClientHugeWorld.enabled()){
  PlanetTerrainAtlas.begin();
  for(Visible bodyView:visible.stream()
   .filter(v->system.bodies().get(v.body()).kind()!=UniverseCatalog.Kind.STAR)
   .sorted(Comparator.comparingDouble(v->v.body()==StellarTelescope.target()?-1.0:StellarTelescope.magnifying()?TelescopeFrame.angle(ClientHugeWorld.vector(v.relative()),ClientHugeWorld.vector(forward)):v.distance()/lighting.radius(v.body())))
   .limit(4).toList()){
   // Bodies missing from the registry, and stars, get no atlas request.
   UniverseRegistry.Entry entry=UniverseRegistry.find(system.id(),bodyView.body());if(entry==null)continue;UniverseCatalog.BodySpec spec=entry.spec();if(spec.kind()==UniverseCatalog.Kind.STAR)continue;
   Quaterniond rotation=new Quaterniond(view).mul(HugeBodyRotations.orientation(system,bodyView.body(),ClientUniverse.renderTick()));
   double kelvin=StellarClimate.temperature(PlanetEnvironment.of(spec),system.bodies().getFirst(),lighting.position(bodyView.body()).distanceTo(lighting.position(0)));
   // Projected diameter in pixels: r/d times m11 gives the half-height fraction in NDC, and
   // multiplying by the full render height doubles it.
   double pixels=CameraMonitorClient.renderHeight()*Math.abs(event.getProjectionMatrix().m11())*lighting.radius(bodyView.body())/bodyView.distance();
   // hugeEye supplies the camera position in the body's own frame, in blocks, for level-of-detail
   // choices.
   PlanetTerrainAtlas.request(entry,kelvin,pixels,hugeEye(entry.planet(),bodyView.relative(),rotation,event,partial));
  }
  PlanetTerrainAtlas.pump();
 }
 if(!near&&ClientHugeWorld.enabled()){
  // Picks one body for full huge-surface preparation, excluding black holes and supernovae. While
  // magnifying, the score is the angle from the aim minus the body's angular radius, clamped at 0,
  // so any body whose disc covers the aim scores 0. The telescope target still wins with -1.
  Visible closest=visible.stream().filter(v->!special(system.bodies().get(v.body())))
   .min(Comparator.comparingDouble(v->StellarTelescope.magnifying()?(v.body()==StellarTelescope.target()?-1.0:Math.max(0.0,TelescopeFrame.angle(ClientHugeWorld.vector(v.relative()),ClientHugeWorld.vector(forward))-Math.asin(Math.min(1.0,lighting.radius(v.body())/v.distance())))):v.distance()/lighting.radius(v.body()))).orElse(null);
  if(closest!=null){UniverseRegistry.Entry entry=UniverseRegistry.find(system.id(),closest.body());Quaterniond rotation=new Quaterniond(view).mul(HugeBodyRotations.orientation(system,closest.body(),ClientUniverse.renderTick()));
   // When the player stands on this body's huge world, the live frame rotation replaces the
   // catalog orientation, so the surface matches the ground.
   if(ClientHugeWorld.local()&&ClientHugeWorld.active().planet()==entry.planet())rotation=ClientHugeWorld.frame(partial).bodyToSceneRotation();
   double kelvin=entry.spec().kind()==UniverseCatalog.Kind.STAR?StellarClimate.stellarTemperature(entry.spec()):StellarClimate.temperature(PlanetEnvironment.of(entry.spec()),system.bodies().getFirst(),lighting.position(closest.body()).distanceTo(lighting.position(0)));
   // Passes a half-height pixel scale, the view direction in body space, and the tangent of the
   // half-diagonal field of view.
   HugeSurfaceRenderer.prepare(entry,hugeEye(entry.planet(),closest.relative(),rotation,event,partial),Math.max(1.0,CameraMonitorClient.renderHeight()*Math.abs(event.getProjectionMatrix().m11())*0.5),kelvin,new Quaterniond(rotation).conjugate().transform(new Vector3d(forward.x,forward.y,forward.z)),Math.hypot(1f/event.getProjectionMatrix().m00(),1f/event.getProjectionMatrix().m11()));
   ScopeChunkRenderer.focus(event,entry,hugeEye(entry.planet(),closest.relative(),rotation,event,partial),rotation,new Quaterniond(rotation).conjugate().transform(new Vector3d(forward.x,forward.y,forward.z)));}
 }
 RenderWorkMeter.end("Universe preparation",sectionStarted);
 sectionStarted=RenderWorkMeter.start();
 Set<Integer>rings=geometry.rings();
// Fog start and end are pushed to MAX_VALUE so sky objects are never fogged; the saved values are
// restored in finishUniversePass. Depth testing is on only for the near pass, and depth writes
// stay off for the glow batch.
float fogStart=RenderSystem.getShaderFogStart();float fogEnd=RenderSystem.getShaderFogEnd();RenderSystem.setShaderFogStart(Float.MAX_VALUE);RenderSystem.setShaderFogEnd(Float.MAX_VALUE);if(near)RenderSystem.enableDepthTest();else RenderSystem.disableDepthTest();RenderSystem.depthMask(false);
 RenderSystem.enableCull();RenderSystem.enableBlend();SkyBlend.additive();RenderSystem.setShaderColor(1,1,1,1);glowShader();
 // All glow billboards share one POSITION_TEX_COLOR quad batch. vertices decides whether it is
 // drawn or discarded.
 BufferBuilder b=Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,DefaultVertexFormat.POSITION_TEX_COLOR);Matrix4f m=event.getModelViewMatrix();int vertices=0;
// Holds the sky view for the GPU distant-light path, which draws after the glow batch has been
// submitted.
DistantSky.View gpuSky=null;double gpuSeconds=0;
 if(!near){nebulaWisps=0;remoteNebulaWisps=0;}
 // Distant scenery is drawn only in the sky pass, and only when the night is dark enough
 // (visibility above 0.12) or the discovery or telescope view is active.
 if(!near&&(visibility>.12||DiscoveryClient.holding()||StellarTelescope.active())){
 // observer position converted from AU to light years
 UniverseCatalog.SystemSpec here=system;Vec3 observerLY=homeCenter.add(observer).scale(1.0/GalacticModel.LY);DistantSky.View sky=DISTANT_SKY.view(ClientUniverse.catalog(),observerLY,ClientGalactic.epoch());double seconds=ClientImpacts.time();SKY_MOTION.prepare(sky,seconds,ClientGalactic.epoch(),Math.max(.25,ClientUniverse.timeScale()*0.25));
 // Debug-flag hook that reports the first galaxy's direction in scene space to the biome
 // validation code.
 if(Boolean.getBoolean("stellarascent.hugeClientBiomes")&&!sky.galaxies().isEmpty()){DistantSky.Galaxy biomeGalaxy=sky.galaxies().getFirst();Vec3 remote=SKY_MOTION.galaxy(biomeGalaxy.id(),seconds).subtract(observerLY);BiomeCompatibilityValidation.skyFrame(UniverseTravel.rotate(view,remote));}
 // Denser air lowers contrast: optical density 0 gives 0.024, and very dense air approaches 0.006.
 nebulaWisps=0;remoteNebulaWisps=0;double nebulaContrast=.006+.018*Math.exp(-(air==null?0:AtmosphereModel.opticalDensity(air.visualDensity()))*2);
 // nebulaContrast and visibility are the same for every galaxy, so once their product falls below
 // the threshold, no later galaxy can pass either and the loop stops.
 for(DistantSky.Galaxy galaxy:sky.galaxies()){if(nebulaContrast*visibility*28<1)break;
 Vec3 center=SKY_MOTION.galaxy(galaxy.id(),seconds).add(galaxy.visualOffset()).subtract(observerLY);
 double galaxyDistance=center.length();if(visibility<1.0/255)continue;
 // Each cloud spins about the galaxy's y axis. IEEEremainder wraps the angle into [-π, π] so cos
 // and sin stay accurate at large times.
 for(NebulaField.Cloud cloud:NEBULAE.clouds(ClientUniverse.catalog().seed(),galaxy.id())){double angle=Math.IEEEremainder(cloud.angularSpeed()*Math.max(0,seconds-ClientGalactic.epoch()),Math.PI*2);double cosine=Math.cos(angle),sine=Math.sin(angle);Vec3 origin=center.add(NebulaField.rotate(cloud.center(),cosine,sine));
 // The fade never drops below 0.12, so far clouds dim but do not vanish on distance alone.
 double fade=Math.max(.12,NebulaField.visibility(origin.length()));if(fade*visibility*28<1)continue;
 // Culls a whole cloud with a 12,000-unit cone test. bx, by and bz are the cloud's rotated axes in
 // scene space, used to place each wisp offset.
 Vec3 viewOrigin=UniverseTravel.rotate(view,origin);if(!telescopeVisible(viewOrigin,12000,forward,event))continue;Vec3 bx=UniverseTravel.rotate(view,new Vec3(cosine,0,sine));Vec3 by=UniverseTravel.rotate(view,new Vec3(0,1,0));Vec3 bz=UniverseTravel.rotate(view,new Vec3(-sine,0,cosine));
 // Wisp offsets are deformed over time before placement. A wisp is skipped when even its far edge
 // lies behind the viewer, that is, when the dot with forward plus its radius is not positive.
 for(NebulaField.Wisp wisp:cloud.wisps()){Vec3 raw=wisp.offset();Vector3d shaped=CosmicEvolution.deform(ClientUniverse.catalog().seed(),galaxy.id(),Math.max(0,seconds-ClientGalactic.epoch()),new Vector3d(raw.x,raw.y,raw.z));Vec3 w=new Vec3(shaped.x,shaped.y,shaped.z);Vec3 d=new Vec3(viewOrigin.x+bx.x*w.x+by.x*w.y+bz.x*w.z,viewOrigin.y+bx.y*w.x+by.y*w.y+bz.y*w.z,viewOrigin.z+bx.z*w.x+by.z*w.y+bz.z*w.z);double distance=d.length();if(distance<1.0e-9||d.dot(forward)+wisp.radius()<=0)continue;
 // inside squared fades wisps the observer sits within: a radius 10 wisp at distance 5 keeps a
 // quarter of its alpha. Positions are projected onto the radius-128 sphere, with size capped at
 // 0.8 of that sphere.
 double inside=Math.min(1,distance/wisp.radius());int alpha=(int)(wisp.alpha()*nebulaContrast*visibility*fade*inside*inside);if(alpha<1)continue;int drawn=glowQuad(b,m,d.scale(128/distance),128*Math.min(0.8,wisp.radius()/distance),wisp.color(),alpha,event);vertices+=drawn;if(drawn>0){nebulaWisps++;if(galaxyDistance>120_000)remoteNebulaWisps++;}}}}
// CPU fallback used when the GPU distant-light renderer is unavailable. nakedNight maps visibility
// 0.12 to 1 onto 0 to 1; for example, 0.56 gives 0.5.
boolean gpuLights=DistantLightRenderer.available();if(gpuLights){gpuSky=sky;gpuSeconds=seconds;}if(!gpuLights){boolean telescopeView=StellarTelescope.active();double nakedNight=Math.clamp((visibility-0.12)/0.88,0.0,1.0);Matrix3d galaxyRotation=new Matrix3d().set(view);
 // A galaxy fades from an unresolved point glow into its individual lights as resolved rises from
 // 0 to 1. With the naked eye the pixel radius counts tenfold, so a radius of 0.3 pixels gives
 // (3-1)/4 = 0.5.
 for(DistantSky.Galaxy galaxy:sky.galaxies()){if(!telescopeView&&nakedNight<=0.0)continue;Vec3 relative=SKY_MOTION.galaxy(galaxy.id(),seconds).add(galaxy.visualOffset()).subtract(observerLY);double distance=relative.length();if(distance<=0)continue;double fade=Math.max(0.18,DistantSky.visibility(distance));Vec3 d=UniverseTravel.rotate(view,relative);double inside=BlackHoleVisibility.insideFade(distance,32000.0);GalaxyAppearance.Shape shape=GalaxyAppearance.shape(ClientUniverse.catalog().seed(),galaxy.id());if(!telescopeVisible(d,shape.radius()*1.5,forward,event))continue;double radiusPixels=128*shape.radius()/distance/pixel,resolved=Math.clamp((radiusPixels*(telescopeView?1:10)-1)/4,0,1),strength=(telescopeView?1:nakedNight)*inside;if(resolved<1)vertices+=glowQuad(b,m,d.scale(128/distance),pixel*1.25*(telescopeView?1:0.1),0xEDE4D6,(int)(55*strength*(1-resolved)),event);if(resolved>0)for(GalaxyAppearance.Light light:shape.lights()){Vec3 o=light.offset();Vec3 part=new Vec3(d.x+galaxyRotation.m00()*o.x+galaxyRotation.m10()*o.y+galaxyRotation.m20()*o.z,d.y+galaxyRotation.m01()*o.x+galaxyRotation.m11()*o.y+galaxyRotation.m21()*o.z,d.z+galaxyRotation.m02()*o.x+galaxyRotation.m12()*o.y+galaxyRotation.m22()*o.z);double length=part.length();if(length<=0||part.dot(forward)<=0)continue;double cloudFade=BlackHoleVisibility.insideFade(length,light.radius()*2.0);int alpha=(int)Math.round(190*light.intensity()*strength*resolved*cloudFade);if(alpha>0)vertices+=glowQuad(b,m,part.scale(128/length),128*light.radius()/length,light.color(),alpha,event);}}
 // Only stars belonging to galaxies in view are considered. The cone radius grows with distance so
 // wide, far galaxies are not cut early.
 HashSet<Integer>starGalaxies=new HashSet<>();for(DistantSky.Galaxy g:sky.galaxies()){Vec3 direction=UniverseTravel.rotate(view,SKY_MOTION.galaxy(g.id(),seconds).subtract(observerLY));if(telescopeVisible(direction,64000+direction.length()*pixel/32,forward,event))starGalaxies.add(g.id());}
 // Skips the home system, tracked neighbours (drawn separately) and dead stars. The phase takes 16
 // hash bits into 0 to 2π, and twinkle swings between about 0.99 and 1.0. For the naked eye, a
 // star is shrunk to a tenth, widened to at least 0.65 pixel, and its alpha scaled by the area
 // ratio, so a brightness 1 star keeps about 7% alpha.
 for(int starIndex=0;starIndex<sky.stars().size();starIndex++){DistantSky.Star star=sky.stars().get(starIndex);if(!starGalaxies.contains(star.path().galaxy().id()))continue;if(!telescopeView&&nakedNight<=0)continue;if(star.system()==here.id()||tracked.contains(star.system())||!ClientImpacts.starAlive(star.system()))continue;Vec3 position=SKY_MOTION.star(starIndex,seconds);Vec3 relative=position.subtract(observerLY);double fade=Math.max(0.18,DistantSky.visibility(star.galaxy().distanceTo(observerLY)));Vec3 d=UniverseTravel.rotate(view,relative);if(d.lengthSqr()==0||d.dot(forward)<=0)continue;double opticalStrength=telescopeView?1:nakedNight;double phase=(ProceduralUniverse.mix((long)star.system()<<32 ^ (long)starIndex*-7046029254386353131L)&0xffffL)*9.58738e-05;double twinkle=.995+.003*Math.sin(twinkleSeconds*.65+phase)+.002*Math.sin(twinkleSeconds*1.11+phase*3);int alpha=Math.max(telescopeView?8:1,(int)Math.min(255,180*star.brightness()*opticalStrength*twinkle));double starSize=Math.max(pixel*(1.25+star.brightness()*.45),pixel*.9);if(!telescopeView){starSize*=0.1;double footprint=Math.max(starSize,pixel*.65);alpha=(int)Math.round(alpha*starSize*starSize/(footprint*footprint));starSize=footprint;}vertices+=glowQuad(b,m,d.normalize().scale(128),starSize,star.color(),alpha,event);if(DiscoveryClient.holding()&&DiscoveryClient.known(DiscoveryData.body((1L<<48)|((long)star.system()<<32))))vertices+=glowQuad(b,m,d.normalize().scale(128),pixel*2.5,0x5CFFE0,(int)(120*fade),event);}}}
 // Neighbour stars twinkle only while their disc is under two pixels wide; larger discs hold
 // steady.
 for(NeighbourStar star:otherStars){if(star.projection().localDepth()!=near)continue;double radius=star.projection().radius(bodyRadiusAU(star.spec())),bodyPixel=pixel*star.projection().pixelScale(star.distance());double phase=(ProceduralUniverse.mix(star.spec().id())&0xffffL)*Math.PI*2/65536;double twinkle=radius<bodyPixel*2?.995+.003*Math.sin(twinkleSeconds*.65+phase)+.002*Math.sin(twinkleSeconds*1.11+phase*3):1;vertices+=glowQuad(b,m,star.projection().center(star.relative()),Math.max(bodyPixel,radius*2.15),StellarClimate.stellarColor(star.spec(),ClientUniverse.simulationTime()),(int)(96*visibility*star.fade()*twinkle),event);}
 for(Visible v:visible){if(v.projection().localDepth()!=near)continue;UniverseCatalog.BodySpec spec=system.bodies().get(v.body());double radius=v.projection().radius(lighting.radius(v.body()));double bodyPixel=pixel*v.projection().pixelScale(v.distance());
 double angularRadius=128*lighting.radius(v.body())/v.distance();
 // Discovery highlight for known bodies that are not being viewed from inside about 1.15 radii and
 // are sufficiently in sight.
 if(DiscoveryClient.holding()&&v.distance()>lighting.radius(v.body())*1.15&&v.sight()>0.05&&DiscoveryClient.known(DiscoveryData.body(spec.id())))vertices+=glowQuad(b,m,v.projection().center(v.relative()),Math.max(bodyPixel*2.0,radius*1.18),0x5CFFE0,95,event);
  // Non-star bodies appear here only as points: a faint wide halo plus a core, both scaled by the
  // point opacity. continue keeps them out of the star glow.
  if(spec.kind()!=UniverseCatalog.Kind.STAR){double light=MoonlightPresentation.pointOpacity(angularRadius/pixel,v.phase(),v.sunlight(),visibility,v.sight());if(light>=1){Vec3 center=v.projection().center(v.relative());vertices+=glowQuad(b,m,center,bodyPixel*1.9,0xDAE4F2,(int)(light*0.22),event);vertices+=glowQuad(b,m,center,bodyPixel*1.15,0xDAE4F2,(int)light,event);}continue;}
  // Stars under 0.07 units of angular radius draw as a bright point of at least a pixel; larger
  // ones draw as a 2.15-radius corona at fixed alpha.
  vertices+=glowQuad(b,m,v.projection().center(v.relative()),angularRadius<0.07?Math.max(bodyPixel,radius):radius*2.15,StellarClimate.stellarColor(spec,ClientUniverse.simulationTime()),angularRadius<0.07?(int)(210*visibility):96,event);
 }
 // An empty buffer is still built, to close it, but nothing is drawn.
 if(vertices>0)BufferUploader.drawWithShader(b.buildOrThrow());else b.build();
 // The GPU star field, if chosen, is drawn after the glow batch. The shell section then switches
 // to untextured position-color quads with alpha blending, and the near pass turns depth writes
 // on.
 if(gpuSky!=null)DistantLightRenderer.draw(event,gpuSky,SKY_MOTION,observer.add(homeCenter).scale(1.0/GalacticModel.LY),view,tracked,gpuSeconds,pixel,visibility,twinkleSeconds);RenderWorkMeter.end("Universe glow",sectionStarted);sectionStarted=RenderWorkMeter.start();RenderSystem.setShader(GameRenderer::getPositionColorShader);SkyBlend.alpha();vertices=0;b=beginShellBuffer();if(near)RenderSystem.depthMask(true);
 // Neighbour shells are drawn only once the star's angular radius reaches 0.07. Each shell is a
 // 24-vertex cube of six faces projected by point.
 for(NeighbourStar star:otherStars){if(star.projection().localDepth()!=near||128*bodyRadiusAU(star.spec())/star.distance()<0.07)continue;if(near)RenderSystem.depthMask(true);Vec3 center=star.projection().center(star.relative());double radius=star.projection().radius(bodyRadiusAU(star.spec()));Quaterniond rotation=new Quaterniond(view).mul(CelestialSpin.of(star.spec(),null).orientation(ClientUniverse.renderTick()));
  // A supernova replaces the shell: the pending batch is flushed before the external effect draws,
  // and continue also skips the flare.
  if(StellarEvolution.view(star.spec(),ClientUniverse.simulationTime()).stage()==StellarEvolution.Stage.SUPERNOVA){submitShellBuffer(b,vertices);long effectStarted=RenderWorkMeter.start();try{StellarPhenomenaRenderer.supernova(m,center,radius,rotation,star.spec().terrainSeed(),ClientUniverse.renderTick()/20.0);}finally{RenderWorkMeter.end("Universe shell supernova call",effectStarted);}b=beginShellBuffer();vertices=0;continue;}
  // The cube is tinted with the star's base colour, and its alpha is the neighbour fade.
  long geometryStarted=RenderWorkMeter.start();int beforeVertices=vertices;try{int stellarColor=StellarAppearance.base(star.spec(),ClientUniverse.simulationTime());for(FaceOrientation face:FaceOrientation.values())for(double[]uv:new double[][]{{-1,-1},{-1,1},{1,1},{1,-1}}){Vec3 p=center.add(UniverseTravel.rotate(rotation,point(face,uv[0],1,uv[1])).scale(radius));vertex(b,m,p).setColor(stellarColor>>16&255,stellarColor>>8&255,stellarColor&255,(int)(255*star.fade()));vertices++;}}finally{RenderWorkMeter.end("Universe shell neighbour vertices",geometryStarted);if(geometryStarted!=0)RenderWorkMeter.count("Universe shell neighbour vertices emitted",vertices-beforeVertices);}submitShellBuffer(b,vertices);
  // The flare gets the star's projected diameter in pixels, and a seed mixing the star with the
  // catalog.
  long flareStarted=RenderWorkMeter.start();try{StellarFlareRenderer.worldVertices+=StellarFlareRenderer.draw(m,center,radius,rotation,star.spec().terrainSeed()^ClientUniverse.catalog().seed(),ClientUniverse.renderTick()/20.0,StellarClimate.stellarColor(star.spec(),ClientUniverse.simulationTime()),CameraMonitorClient.renderHeight()*Math.abs(event.getProjectionMatrix().m11())*bodyRadiusAU(star.spec())/star.distance());}finally{RenderWorkMeter.end("Universe shell flare call",flareStarted);}b=beginShellBuffer();vertices=0;}
 // Flushes neighbour shells while depth writes are still on, then disables writes for the bodies.
 if(near){submitShellBuffer(b,vertices);b=beginShellBuffer();vertices=0;RenderSystem.depthMask(false);}
 // visible is sorted far to near. Each black hole and creature call covers the depth range between
 // the previous body and the current one, so they interleave correctly with shells; the final call
 // after the loop covers the range from 0 to the nearest body.
 double creatureDepth=Double.POSITIVE_INFINITY;
 double blackHoleDepth=Double.POSITIVE_INFINITY;
 // Skips stars whose disc is too small for a shell (half a pixel under the telescope, 0.07
 // otherwise) and bodies whose mesh opacity is zero.
 for(Visible v:visible){if(v.projection().localDepth()!=near)continue;UniverseCatalog.BodySpec spec=system.bodies().get(v.body());double unitsPerAU=v.projection().unitsPerAU();Vec3 center=v.projection().center(v.relative());double radius=v.projection().radius(lighting.radius(v.body()));double angularRadius=128*lighting.radius(v.body())/v.distance();boolean star=spec.kind()==UniverseCatalog.Kind.STAR;double sunlight=v.sunlight();double opacity=star?1.0:MoonlightPresentation.meshOpacity(angularRadius/pixel);if(star&&angularRadius<(StellarTelescope.active()?pixel*0.5:0.07)||opacity==0)continue;
 // The black hole and creature renderers may change GL state, so depth, cull, shader and blend are
 // restored before a new shell buffer opens.
 if(!near){submitShellBuffer(b,vertices);BlackHoleRenderer.render(event,observer,view,v.distance(),blackHoleDepth);blackHoleDepth=v.distance();RenderSystem.disableDepthTest();RenderSystem.depthMask(false);RenderSystem.disableCull();StellarCreatureClient.renderWhales(event,v.distance(),creatureDepth);creatureDepth=v.distance();RenderSystem.disableDepthTest();RenderSystem.depthMask(false);RenderSystem.enableCull();RenderSystem.setShader(GameRenderer::getPositionColorShader);SkyBlend.alpha();RenderSystem.enableBlend();b=beginShellBuffer();vertices=0;}
 // In the near pass, only fully opaque bodies write depth, so translucent ones do not hide what
 // lies behind them.
 if(near){submitShellBuffer(b,vertices);b=beginShellBuffer();vertices=0;RenderSystem.depthMask(opacity==1);}
 // surfaceOwns marks the active body when the native-surface rules apply; then no shell or sampled
 // terrain is drawn for it. If the primary star is dead, sun is ZERO and the faces are shaded by
 // sunlight alone.
 boolean surfaceOwns=v.body()==active.body()&&(nativePlanet&&!approachPreview||SurfacePreviewOwnership.nativeSurface(ClientHugeWorld.local(),ClientHugeWorld.local()&&ClientHugeWorld.active().planet()==active.planet(),ClientHugeWorld.altitude(event.getCamera().getPosition(),partial)));double kelvin=star?StellarClimate.stellarTemperature(spec,ClientUniverse.simulationTime()):StellarClimate.temperature(PlanetEnvironment.of(spec),system.bodies().getFirst(),lighting.position(v.body()).distanceTo(lighting.position(0)));Vec3 sun=lighting.alive(0)?lighting.position(0).subtract(lighting.position(v.body())).normalize():Vec3.ZERO;
 sun=UniverseTravel.rotate(view,sun);Quaterniond rotation=new Quaterniond(view).mul(HugeBodyRotations.orientation(system,v.body(),ClientUniverse.renderTick()));if(ClientHugeWorld.local()&&ClientHugeWorld.active().planet()==active.planet()&&v.body()==active.body())rotation=ClientHugeWorld.frame(partial).bodyToSceneRotation();
 // Opaque bodies draw with blending off; partly transparent ones use alpha blending.
 if(star&&StellarEvolution.view(spec,ClientUniverse.simulationTime()).stage()==StellarEvolution.Stage.SUPERNOVA){submitShellBuffer(b,vertices);long effectStarted=RenderWorkMeter.start();try{StellarPhenomenaRenderer.supernova(m,center,radius,rotation,spec.terrainSeed(),ClientUniverse.renderTick()/20.0);}finally{RenderWorkMeter.end("Universe shell supernova call",effectStarted);}b=beginShellBuffer();vertices=0;continue;}RenderSystem.setShaderColor(1,1,1,1);if(opacity==1)RenderSystem.disableBlend();else{RenderSystem.enableBlend();SkyBlend.alpha();}
 // Compact-world terrain sampling, used only for the active body of this system when an orbital
 // surface is ready.
 boolean sampled=!ClientHugeWorld.enabled()&&!surfaceOwns&&active.system()==system.id()&&v.body()==active.body()&&PlanetSurfaceRenderer.orbitalAvailable(active.planet());
 // In huge-world mode, a body whose huge surface is available is drawn by HugeSurfaceRenderer, in
 // the sky pass only.
 UniverseRegistry.Entry hugeEntry=ClientHugeWorld.enabled()?UniverseRegistry.find(system.id(),v.body()):null;boolean hugeSampled=!near&&hugeEntry!=null&&HugeSurfaceRenderer.available(hugeEntry.planet());
 if(sampled){submitShellBuffer(b,vertices);long terrainStarted=RenderWorkMeter.start();try{PlanetSurfaceRenderer.drawOrbital(event,center,radius/192.0,rotation,sun,sunlight,(float)opacity);}finally{RenderWorkMeter.end("Universe shell compact terrain call",terrainStarted);}b=beginShellBuffer();vertices=0;}
 if(hugeSampled){submitShellBuffer(b,vertices);long terrainStarted=RenderWorkMeter.start();try{HugeSurfaceRenderer.draw(event,hugeEntry.planet(),hugeEye(hugeEntry.planet(),v.relative(),rotation,event,partial),rotation,sun,sunlight,(float)opacity);}finally{RenderWorkMeter.end("Universe shell huge terrain call",terrainStarted);}RenderSystem.setShader(GameRenderer::getPositionColorShader);b=beginShellBuffer();vertices=0;}
 boolean atlasDrawn=false;
 // When neither surface path applies, the terrain atlas is tried. atlasDrawn suppresses the
 // fallback cube only if the atlas actually drew.
 if(ClientHugeWorld.enabled()&&!near&&!surfaceOwns&&!hugeSampled&&hugeEntry!=null&&!star){submitShellBuffer(b,vertices);long terrainStarted=RenderWorkMeter.start();try{atlasDrawn=PlanetTerrainAtlas.draw(event,hugeEntry,center,radius,rotation,sun,sunlight,(float)opacity);}finally{RenderWorkMeter.end("Universe shell atlas terrain call",terrainStarted);}RenderSystem.setShader(GameRenderer::getPositionColorShader);b=beginShellBuffer();vertices=0;}
 if(ClientHugeWorld.enabled()&&!near&&!hugeSampled){submitShellBuffer(b,vertices);RenderSystem.setShader(HugeSurfaceRenderer::backgroundShader);b=beginShellBuffer();vertices=0;}
 // Fallback cube: 6 faces × 4 × 4 tiles × 4 vertices gives 384 vertices per body.
 if(!surfaceOwns&&!sampled&&!hugeSampled&&!atlasDrawn){long geometryStarted=RenderWorkMeter.start();int beforeVertices=vertices;try{for(FaceOrientation face:FaceOrientation.values()){for(int u=0;u<4;u++)for(int w=0;w<4;w++){
  // Each tile takes a hashed preview colour, shaded by its face normal against the sun. Stars
  // instead blend their colour toward near-white by the telescope exposure.
  Vec3 normal=UniverseTravel.rotate(rotation,point(face,0,1,0));float shade=star?1:(float)MoonlightPresentation.faceLight(normal.dot(sun),sunlight);int color=star?TerrainDetail.blendColor(StellarClimate.stellarColor(spec,ClientUniverse.simulationTime()),0xFFFEF9,OpticalDetail.exposure(StellarTelescope.magnification())):color(spec,face.ordinal(),u,w,kelvin);int red=(int)((color>>16&255)*shade),green=(int)((color>>8&255)*shade),blue=(int)((color&255)*shade);double u0=-1+u*.5,v0=-1+w*.5;
  for(double[]uv:new double[][]{{u0,v0},{u0,v0+.5},{u0+.5,v0+.5},{u0+.5,v0}}){Vec3 p=center.add(UniverseTravel.rotate(rotation,point(face,uv[0],1,uv[1])).scale(radius));vertex(b,m,p).setColor(red,green,blue,(int)(255*opacity));vertices++;}}}}finally{RenderWorkMeter.end("Universe shell fallback vertices",geometryStarted);if(geometryStarted!=0)RenderWorkMeter.count("Universe shell fallback vertices emitted",vertices-beforeVertices);}}
 if(ClientHugeWorld.enabled()&&!near&&!hugeSampled){submitShellBuffer(b,vertices);RenderSystem.setShader(GameRenderer::getPositionColorShader);b=beginShellBuffer();vertices=0;}
 if(near){submitShellBuffer(b,vertices);b=beginShellBuffer();vertices=0;RenderSystem.depthMask(false);}
 // Orbital atmosphere is drawn for every huge-world planet in the sky pass, including
 // surface-owned ones.
 if(!near&&hugeEntry!=null&&!star){submitShellBuffer(b,vertices);long airStarted=RenderWorkMeter.start();try{OrbitalAtmosphere.draw(event,hugeEntry,center,radius,rotation,sun,sunlight,kelvin);}finally{RenderWorkMeter.end("Universe shell atmosphere call",airStarted);}RenderSystem.setShader(GameRenderer::getPositionColorShader);b=beginShellBuffer();vertices=0;}
 // The star's flare is drawn after its shell, sized by the projected diameter in pixels.
 if(star){submitShellBuffer(b,vertices);long flareStarted=RenderWorkMeter.start();try{StellarFlareRenderer.worldVertices+=StellarFlareRenderer.draw(m,center,radius,rotation,spec.terrainSeed()^ClientUniverse.catalog().seed(),ClientUniverse.renderTick()/20.0,StellarClimate.stellarColor(spec,ClientUniverse.simulationTime()),CameraMonitorClient.renderHeight()*Math.abs(event.getProjectionMatrix().m11())*lighting.radius(v.body())/v.distance());}finally{RenderWorkMeter.end("Universe shell flare call",flareStarted);}b=beginShellBuffer();vertices=0;}
 }
 // Final flush, then the closing black hole and creature range from the camera to the nearest
 // body.
 submitShellBuffer(b,vertices);if(!near){BlackHoleRenderer.render(event,observer,view,0,blackHoleDepth);StellarCreatureClient.renderWhales(event,0,creatureDepth);}RenderWorkMeter.end("Universe shells",sectionStarted);
 finishUniversePass(fogStart,fogEnd);
 // The near pass ends with the collision sky, using the same observer, view and lighting.
 if(near)CollisionSkyRenderer.render(event,partial,observer,view,lighting);
}
/**
 * Opens a position-color quad buffer; the timing and count are recorded even on failure.
 */
private static BufferBuilder beginShellBuffer(){long started=RenderWorkMeter.start();try{return Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,DefaultVertexFormat.POSITION_COLOR);}finally{RenderWorkMeter.end("Universe shell buffer open",started);if(started!=0)RenderWorkMeter.count("Universe shell buffers opened",1);}}
/**
 * Empty buffers are built only to close them; the meter counts empty and nonempty submissions
 * separately.
 */
private static void submitShellBuffer(BufferBuilder buffer,int vertices){long started=RenderWorkMeter.start();try{if(vertices>0)BufferUploader.drawWithShader(buffer.buildOrThrow());else buffer.build();}finally{RenderWorkMeter.end("Universe shell buffer submit",started);if(started!=0)RenderWorkMeter.count(vertices>0?"Universe shell nonempty buffers submitted":"Universe shell empty buffers closed",1);}}
/**
 * Huge-world near shortcut: draws no shells, only sets the shader, colour and blend equation,
 * restores the pass state, records an empty pass and draws the collision sky.
 */
private static void renderHugeNear(RenderLevelStageEvent event){
 float partial=event.getPartialTick().getGameTimeDeltaPartialTick(false);
 UniverseCatalog.SystemSpec system=ClientUniverse.catalog().system(ClientUniverse.system());
 Quaterniond view=ClientUniverse.cosmicToScene(partial);
 Vec3 observer=ClientUniverse.renderObserver(event.getCamera().getPosition(),partial);
 SkyBodyLighting lighting=ClientStellarLight.skyFrame(system);
 RenderSystem.setShaderColor(1,1,1,1);
 RenderSystem.setShader(GameRenderer::getPositionColorShader);
 SkyBlendEquation.additiveEquation();
 finishUniversePass(RenderSystem.getShaderFogStart(),RenderSystem.getShaderFogEnd());
 RenderWorkMeter.count("Huge near universe empty shell passes",1L);
 CollisionSkyRenderer.render(event,partial,observer,view,lighting);
}
/**
 * Restores the defaults after a pass: depth on and writing, cull on, blending off, and the saved
 * fog range.
 */
private static void finishUniversePass(float fogStart,float fogEnd){RenderSystem.depthMask(true);RenderSystem.enableDepthTest();RenderSystem.enableCull();RenderSystem.defaultBlendFunc();RenderSystem.disableBlend();RenderSystem.setShaderFogStart(fogStart);RenderSystem.setShaderFogEnd(fogEnd);}
/**
 * Replays a near pass outside render for validation. reference true forces the full path instead
 * of the shortcut.
 */
static void replayHugeNear(RenderLevelStageEvent event,boolean reference){RenderSystem.getModelViewStack().pushMatrix().identity();RenderSystem.applyModelViewMatrix();boolean shortcutNear=!reference;try{renderMeasured(event,shortcutNear);}finally{RenderSystem.getModelViewStack().popMatrix();RenderSystem.applyModelViewMatrix();}}
/**
 * Checks the invariants that let the near pass in huge mode draw nothing. There must be no legacy
 * surface override, and no visible body or neighbour may have local depth. Returns the visible
 * count, the neighbour count and the number of projections probed.
 */
static int[]hugeNearOwnership(RenderLevelStageEvent event){
 if(event.getStage()!=RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS||!ClientHugeWorld.enabled())throw new IllegalStateException("Not a huge near ownership view");
 UniverseCatalog.SystemSpec system=ClientUniverse.catalog().system(ClientUniverse.system());
 float partial=event.getPartialTick().getGameTimeDeltaPartialTick(false);
 Quaterniond view=ClientUniverse.cosmicToScene(partial);
 Vec3 observer=ClientUniverse.renderObserver(event.getCamera().getPosition(),partial);
 UniverseRegistry.Entry active=UniverseRegistry.entry(ClientUniverse.planet());
 SkyBodyLighting lighting=ClientStellarLight.skyFrame(system);
 double far=CelestialProjection.farPlane(event.getProjectionMatrix().m22(),event.getProjectionMatrix().m32());
 double pixel=256.0/(Math.max(1,CameraMonitorClient.renderHeight())*event.getProjectionMatrix().m11());
 Geometry geometry=prepareGeometry(event,system,partial,view,StellarTelescope.forward(event),observer,active,lighting,far,ClientUniverse.sceneScale(),pixel,ClientUniverse.systemCenter(system.id()));
 if(geometry.nativePlanet()||geometry.approachPreview())throw new IllegalStateException("Legacy near surface override entered huge rendering");
 for(Visible body:geometry.visible())if(body.projection().localDepth())throw new IllegalStateException("Huge body acquired local depth: "+body.body());
 for(NeighbourStar star:geometry.otherStars())if(star.projection().localDepth())throw new IllegalStateException("Huge neighbour star acquired local depth: "+star.spec().id());
 int checked=0;
 // Probes every system body at three distances, from tiny to enormous. checked ends at three times
 // the body count.
 for(UniverseCatalog.BodySpec spec:system.bodies())for(double distance:new double[]{1e-12,1,1_000_000_000_000.0}){
  if(projection(distance,bodyRadiusAU(spec),ClientUniverse.sceneScale(),far).localDepth())throw new IllegalStateException("Huge projection ownership changed");
  checked++;
 }
 return new int[]{geometry.visible().size(),geometry.otherStars().size(),checked};
}
public static void validateHugeNearPass(){UniverseNearPassValidation.request(null);}
public static void validateHugeNearPass(Runnable after){UniverseNearPassValidation.request(after);}
public static boolean hugeNearPassValidated(){return UniverseNearPassValidation.completed();}
/**
 * Black holes and supernovae are excluded from huge-surface focus; non-stars never count.
 */
private static boolean special(UniverseCatalog.BodySpec spec){if(spec.kind()!=UniverseCatalog.Kind.STAR)return false;StellarEvolution.Stage stage=StellarEvolution.view(spec,ClientUniverse.simulationTime()).stage();return stage==StellarEvolution.Stage.BLACK_HOLE||stage==StellarEvolution.Stage.SUPERNOVA;}
private static Vec3 point(FaceOrientation face,double x,double y,double z){return new Vec3(face.x(x,y,z),face.y(x,y,z),face.z(x,y,z));}
/**
 * A point inside the radius always passes. Otherwise the cone half angle comes from the screen
 * diagonal, so corners of the view are included.
 */
private static boolean telescopeVisible(Vec3 relative,double radius,Vec3 forward,RenderLevelStageEvent event){double distance=relative.length();if(distance<=radius)return true;double half=Math.atan(Math.hypot(1/event.getProjectionMatrix().m00(),1/event.getProjectionMatrix().m11()));return TelescopeFrame.inCone(ClientHugeWorld.vector(relative),ClientHugeWorld.vector(forward),radius,half);}
/**
 * Star radii come from the current evolution stage, in blocks, converted with the fixed divisor;
 * other bodies use StellarSizes, which depends on huge mode.
 */
private static double bodyRadiusAU(UniverseCatalog.BodySpec spec){return spec.kind()==UniverseCatalog.Kind.STAR?StellarEvolution.view(spec,ClientUniverse.simulationTime()).radiusBlocks()/4_508_364.648312666:StellarSizes.radiusAU(spec,ClientHugeWorld.enabled());}
/**
 * Returns the camera position in the body's own frame, in blocks.
 */
private static Vector3d hugeEye(int planet,Vec3 relative,Quaterniond rotation,RenderLevelStageEvent event,float partial){
 // On the player's own huge world, the live frame maps the real camera position.
 if(ClientHugeWorld.local()&&ClientHugeWorld.active().planet()==planet)return ClientHugeWorld.frame(partial).sceneToBody(ClientHugeWorld.vector(event.getCamera().getPosition()));
 // Otherwise the eye is the negated body offset, scaled from AU to blocks and rotated into the
 // body frame by the conjugate rotation.
 return new Quaterniond(rotation).conjugate().transform(ClientHugeWorld.vector(relative).mul(-WorldScale.HUGE.blocksPerAU()));
}
/**
 * In huge mode every body uses a background projection, which hugeNearOwnership relies on to see
 * no local depth.
 */
private static CelestialProjection projection(double distance,double radius,double scale,double farPlane){return ClientHugeWorld.enabled()?CelestialProjection.background(distance):CelestialProjection.of(distance,radius,scale,farPlane);}
static void glow(BufferBuilder b,Matrix4f m,Vec3 c,double size,int color,int alpha,RenderLevelStageEvent event){glow(b,m,c,size,color,alpha,event,16);}
/**
 * In precise telescope mode the matrix m is bypassed in favour of StellarTelescope's own view
 * transform.
 */
static VertexConsumer vertex(BufferBuilder b,Matrix4f m,Vec3 p){if(!StellarTelescope.precise())return b.addVertex(m,(float)p.x,(float)p.y,(float)p.z);Vector3d v=StellarTelescope.viewPosition(p);return b.addVertex((float)v.x,(float)v.y,(float)v.z);}
/**
 * Returns the number of vertices written, 0 or 4, so callers can keep vertices accurate. Zero
 * alpha or size writes nothing.
 */
private static int glowQuad(BufferBuilder b,Matrix4f m,Vec3 c,double size,int color,int alpha,RenderLevelStageEvent event){
 if(alpha<=0||size<=0)return 0;
 billboardAxes(event);
 Vector3f right=BILLBOARD_RIGHT,
  up=BILLBOARD_UP;
 // Transforms the centre into view space by hand so culling and the corners avoid a second matrix
 // pass.
 if(!StellarTelescope.precise()){double cx=m.m00()*c.x+m.m10()*c.y+m.m20()*c.z+m.m30(),
  cy=m.m01()*c.x+m.m11()*c.y+m.m21()*c.z+m.m31(),
  cz=m.m02()*c.x+m.m12()*c.y+m.m22()*c.z+m.m32();
  // The extents bound the rotated quad: each axis sums the absolute view right and up components,
  // times size.
  double rx=size*(Math.abs(VIEW_RIGHT.x)+Math.abs(VIEW_UP.x)),
   ry=size*(Math.abs(VIEW_RIGHT.y)+Math.abs(VIEW_UP.y)),
   rz=size*(Math.abs(VIEW_RIGHT.z)+Math.abs(VIEW_UP.z));
  // Quads wholly outside the frustum are dropped. The corners go in order (-1,-1), (1,-1), (1,1),
  // (-1,1), with UVs from 0 to 1 matching.
  if(!glowFrustum.testAab((float)(cx-rx),(float)(cy-ry),(float)(cz-rz),(float)(cx+rx),(float)(cy+ry),(float)(cz+rz)))return 0;int red=color>>16&255,
   green=color>>8&255,
   blue=color&255;for(int i=0;i<4;i++){int x=i==1||i==2?1:-1,
    y=i>=2?1:-1;b.addVertex((float)(cx+size*(VIEW_RIGHT.x*x+VIEW_UP.x*y)),(float)(cy+size*(VIEW_RIGHT.y*x+VIEW_UP.y*y)),(float)(cz+size*(VIEW_RIGHT.z*x+VIEW_UP.z*y))).setUv((x+1)*0.5f,(y+1)*0.5f).setColor(red,
     green,
     blue,
     alpha);}return 4;}
// The precise path skips frustum culling and builds the corners in world space through vertex.
for(int i=0;i<4;i++){int x=i==1||i==2?1:-1,
 y=i>=2?1:-1;vertex(b,m,new Vec3(c.x+size*(right.x*x+up.x*y),c.y+size*(right.y*x+up.y*y),c.z+size*(right.z*x+up.z*y))).setUv((x+1)*0.5f,(y+1)*0.5f).setColor(color>>16&255,color>>8&255,color&255,alpha);}
 return 4;}
/**
 * glow draws a soft disc as segments quads, each with two centre vertices and two rim vertices,
 * with alpha fading to 0 at the rim. color hashes seed, face and tile into a mixed long that picks
 * the planet's preview colour for the given temperature.
 */
private static void glow(BufferBuilder b,Matrix4f m,Vec3 c,double size,int color,int alpha,RenderLevelStageEvent event,int segments){billboardAxes(event);Vector3f right=BILLBOARD_RIGHT,up=BILLBOARD_UP;double[]circle=GLOW_CIRCLES.computeIfAbsent(segments,n->{double[]points=new double[(n+1)*2];for(int k=0;k<=n;k++){points[k*2]=Math.cos(k*Math.PI*2/n);points[k*2+1]=Math.sin(k*Math.PI*2/n);}return points;});for(int i=0;i<segments;i++)for(int j=0;j<4;j++){boolean outer=j==1||j==2;int index=(i+(j>=2?1:0))*2;double r=outer?size:0,cos=circle[index],sin=circle[index+1];vertex(b,m,new Vec3(c.x+r*(cos*right.x+sin*up.x),c.y+r*(cos*right.y+sin*up.y),c.z+r*(cos*right.z+sin*up.z))).setColor(color>>16&255,color>>8&255,color&255,outer?0:alpha);}}private static int color(UniverseCatalog.BodySpec body,int face,int u,int v,double kelvin){long n=body.terrainSeed()^face*897_921L^u*73_856_093L^v*19_349_663L;n=(n^(n>>>30))*-4_658_895_280_553_007_687L;return com.obrolio.stellarascent.universe.PlanetEnvironment.of(body).previewColor(n,kelvin);}
/**
 * Same corner layout as glowQuad, but with no UVs and no culling.
 */
private static void billboard(BufferBuilder b,Matrix4f m,Vec3 c,double size,int color,int alpha,RenderLevelStageEvent event){billboardAxes(event);Vector3f right=BILLBOARD_RIGHT,up=BILLBOARD_UP;for(int i=0;i<4;i++){int x=i==1||i==2?1:-1,y=i>=2?1:-1;vertex(b,m,new Vec3(c.x+size*(right.x*x+up.x*y),c.y+size*(right.y*x+up.y*y),c.z+size*(right.z*x+up.z*y))).setColor(color>>16&255,color>>8&255,color&255,alpha);}}
/**
 * Record equality compares every field, so any change in frame, camera, view, projection or scale
 * forces recomputation. The rotation is copied into the key so it does not depend on the caller's
 * quaternion.
 */
private record GeometryKey(long frame,Object context,int system,int planet,float partial,Vec3 camera,Vec3 observer,Quaterniond rotation,Vec3 forward,double farPlane,double pixel,double fov,double scale){}
private record Geometry(Set<Integer>tracked,List<NeighbourStar>otherStars,List<Visible>visible,Set<Integer>rings,boolean nativePlanet,boolean approachPreview){}
private static Geometry prepareGeometry(
 RenderLevelStageEvent event,
 UniverseCatalog.SystemSpec system,
 float partial,
 Quaterniond view,
 Vec3 forward,
 Vec3 observer,
 UniverseRegistry.Entry active,
 SkyBodyLighting lighting,
 double farPlane,
 double sceneScale,
 double pixel,
 Vec3 homeCenter){
 // The frame id and remote context are in the key, so a new frame or a different universe never
 // reuses the old lists.
 GeometryKey key=new GeometryKey(StellarRenderClock.frameId(),ClientUniverse.remote(),system.id(),active.planet(),partial,event.getCamera().getPosition(),observer,new Quaterniond(view),forward,farPlane,pixel,event.getProjectionMatrix().m00(),sceneScale);
 if(key.equals(preparedKey))return preparedGeometry;
 long started=RenderWorkMeter.start();
 // tracked holds every neighbour id, including the home system's, so the distant star field skips
 // them all.
 int[]neighbours=ClientUniverse.neighbours();HashSet<Integer>tracked=new HashSet<>();for(int id:neighbours)tracked.add(id);
 // Neighbour stars behind the viewer beyond four radii, at distance 0, turned black holes or dead
 // are dropped. The rest are sorted far to near so nearer glows and shells draw later.
 ArrayList<NeighbourStar>otherStars=new ArrayList<>();for(int other:neighbours){if(other==system.id()||!ClientImpacts.starAlive(other))continue;UniverseCatalog.BodySpec spec=ClientUniverse.catalog().system(other).bodies().getFirst();Vec3 delta=ClientUniverse.systemCenter(other).subtract(homeCenter).add(ClientUniverse.neighbourStarOffset(other)).subtract(observer);double distance=delta.length(),radius=bodyRadiusAU(spec);if(distance<=0||StellarRemnants.blackHole(spec,ClientUniverse.simulationTime()))continue;delta=UniverseTravel.rotate(view,delta);if(delta.dot(forward)+radius*4<=0)continue;double fade=other<16?1:DistantSky.visibility(distance/GalacticModel.LY);if(fade>0)otherStars.add(new NeighbourStar(spec,delta,distance,fade,projection(distance,radius*4,sceneScale,farPlane)));}otherStars.sort(Comparator.comparingDouble(NeighbourStar::distance).reversed());
 // approachPreview applies only on a native compact-world planet: when the surface needs an
 // approach preview, or when entering with an entry radius above 512.
 boolean nativePlanet=!ClientHugeWorld.enabled()&&!ClientUniverse.transit()&&active.system()==system.id();Vec3 approachLocal=ClientUniverse.sceneLocal(event.getCamera().getPosition(),partial);boolean approachPreview=nativePlanet&&(PlanetSurfaceRenderer.needsApproachPreview(approachLocal,farPlane)||ClientUniverse.entering()&&AtmosphericEntry.radius(approachLocal)>512);
 // Stars extend 4 radii and ringed bodies out to their outer belt (at least 3), so rings count
 // toward culling. The active body is skipped when its native surface owns it and it has no rings.
 // During an approach preview it is given a fixed non-local projection.
 ArrayList<Visible>visible=new ArrayList<>();for(int i=0;i<system.bodies().size();i++){if(!lighting.alive(i)||StellarRemnants.blackHole(system.bodies().get(i),ClientUniverse.simulationTime()))continue;if(nativePlanet&&!approachPreview&&i==active.body()&&PlanetaryRings.of(system.bodies().get(i))==null)continue;Vec3 relative=lighting.position(i).subtract(observer);relative=UniverseTravel.rotate(view,relative);double d=relative.length(),r=lighting.radius(i);PlanetaryRings.Belt belt=PlanetaryRings.of(system.bodies().get(i));double extent=system.bodies().get(i).kind()==UniverseCatalog.Kind.STAR?4:belt==null?3:Math.max(3,belt.outer());if(d>0&&relative.dot(forward)+r*extent>0&&telescopeVisible(relative,Math.max(r*extent,d*pixel/64),forward,event)){boolean star=system.bodies().get(i).kind()==UniverseCatalog.Kind.STAR;double point=MoonlightPresentation.meshOpacity(128*r/d/pixel);visible.add(new Visible(i,relative,d,star?1:lighting.sunlight(i),star||point==1?1:lighting.phase(i,observer),star||point==1?1:lighting.sight(i,observer),approachPreview&&i==active.body()?new CelestialProjection(128/d,false):projection(d,r*extent,sceneScale,farPlane)));}}visible.sort(Comparator.comparingDouble(Visible::distance).reversed());
 // Ring drawing is limited to the three nearest visible ringed bodies.
 Set<Integer>rings=visible.stream().filter(v->PlanetaryRings.of(system.bodies().get(v.body()))!=null).sorted(Comparator.comparingDouble(Visible::distance)).limit(3).map(Visible::body).collect(Collectors.toSet());
 preparedKey=key;RenderWorkMeter.end("Universe geometry calculation",started);
 return preparedGeometry=new Geometry(tracked,otherStars,visible,rings,nativePlanet,approachPreview);}
/**
 * Static-only class, never instantiated.
 */
private UniverseRenderer(){}}
