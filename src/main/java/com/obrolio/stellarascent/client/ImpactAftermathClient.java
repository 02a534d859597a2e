/*
 * Draws short-lived fire, blast-ring and dust billboards over impact craters, and lowers far
 * terrain samples into those craters. receive takes the scar list for a star system, tells the
 * surface renderer and both terrain horizons about each crater, and builds a per-planet crater
 * index that surface searches. It also records each scar's smoke age against the client tick, so
 * plumes keep aging between packets. Each frame, render walks the scars, skips far, tiny or hidden
 * ones, and draws one billboard mesh per scar through a shared vertex buffer.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.ImpactPacket;
import com.obrolio.stellarascent.network.ImpactScarsPacket;
import com.obrolio.stellarascent.universe.DebrisShape;
import com.obrolio.stellarascent.universe.ImpactRuntime;
import com.obrolio.stellarascent.universe.ImpactVisuals;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.TerraformAtmospheres;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.huge.CreatureOcclusion;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.ImpactCrater;
import com.obrolio.stellarascent.world.huge.SurfaceLodMesh;
import com.obrolio.stellarascent.world.huge.WorldScale;
import com.obrolio.stellarascent.world.huge.WormSkin;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** Renders the fire, blast and dust of impact scars and lowers the far terrain mesh into their craters. */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class ImpactAftermathClient {
    /**
     * Star system the scars belong to, or -1 after reset; scars are ignored whenever this differs
     * from ClientUniverse.system().
     */
    private static int system = -1;
    private static long draws;
    public static long drawn() { return draws; }
    private static VertexBuffer buffer;
    private static List<ImpactScarsPacket.Scar> scars = List.of();
    private static Map<Integer,List<ImpactCrater>> byPlanet = Map.of();
    private record SmokeAge(double initial, long tick){}
    /**
     * Per scar key, the smoke age in seconds when the scar was first received, paired with the
     * client tick at that moment.
     */
    private static final Long2ObjectOpenHashMap<SmokeAge> smokeAges = new Long2ObjectOpenHashMap<>();
    private static long clock() { ClientLevel l=Minecraft.getInstance().level; return l==null?0L:l.getGameTime(); }
    /**
     * Puts the planet id in the upper 32 bits and mixes in the shape id, identifying a scar across
     * packets.
     */
    private static long key(ImpactScarsPacket.Scar scar){ return ((long)scar.planet()<<32) ^ scar.shape().id(); }
        /**
         * Seconds since impact: with a record, the recorded age plus elapsed ticks / 20, e.g. 3.0
         * and 40 ticks later gives 5.0; without one, ClientImpacts.time() minus the birth time,
         * clamped at 0.
         */
        private static double smokeAge(ImpactScarsPacket.Scar scar){ var a=smokeAges.get(key(scar)); return a==null ? Math.max(0,ClientImpacts.time()-scar.shape().born()) : a.initial()+Math.max(0,clock()-a.tick())/20.0; }

    /**
     * A flare id carries the system in its upper 32 bits and the crater's shape id in the lower
     * 32; null means another system or no crater yet.
     */
    static ImpactScarsPacket.Scar crater(long flareId){ if(system!=ClientUniverse.system() || (int)(flareId>>>32)!=system) return null; for(var scar:scars) if(scar.shape().id()==(flareId & 0xffff_ffffL)) return scar; return null; }
    /**
     * Returns cosmic units: an unlanded flare is extrapolated along its velocity by its age, while
     * a landed one uses the crater centre on the surface, rotated by the planet's orientation,
     * converted from blocks to AU and added to the body position.
     */
    static Vec3 impactPosition(ImpactPacket.Flare flare){ var scar=crater(flare.id()); if(scar==null) return flare.position().add(flare.velocity().scale(ClientImpacts.age(flare)));
        var e=UniverseRegistry.entry(scar.planet()); var c=scar.shape(); double half=HugeBody.terrain(e.spec(),WorldScale.HUGE).halfExtent();
        var perfect=c.face().toBody(c.u(),half,c.v()); return ClientUniverse.body(e.body()).add(vec(HugeBodyRotations.orientation(scar.planet(),ClientUniverse.renderTick()).transform(perfect).div(ClientUniverse.blocksPerAU()))); }
    /**
     * The impactAdded loop must run before system and scars are overwritten, since it compares
     * against the old list to find new scars, or treats all as new on a system change. Existing
     * smoke records keep their age, and keys missing from the packet are dropped.
     */
    public static void receive(ImpactScarsPacket packet){
        if(system==packet.system() && scars.equals(packet.scars())) return;
        for(var s:packet.scars()) if(system!=packet.system() || scars.stream().noneMatch(old->old.planet()==s.planet()&&old.shape().id()==s.shape().id())) HugeSurfaceRenderer.impactAdded(s.planet(),s.shape());
        if(system!=packet.system()) smokeAges.clear();
        system=packet.system(); scars=packet.scars();
        var map=new HashMap<Integer,List<ImpactCrater>>(); var keep=new HashSet<Long>();
        for(var s:scars){ long key=key(s); keep.add(key); smokeAges.computeIfAbsent(key,k->new SmokeAge(Math.max(0,ClientImpacts.time()-s.shape().born()),clock())); }
        smokeAges.keySet().retainAll(keep);
        for(var s:scars) map.computeIfAbsent(s.planet(),k->new ArrayList<>()).add(s.shape()); byPlanet=map;
        for(var scar:scars){
            // Pass every scar on to both terrain horizons.
            ObservedTerrainHorizon.impact(scar.planet(), scar.shape());
            SurfaceTerrainHorizon.impact(scar.planet(), scar.shape());
        }
    }
    public static void reset(){ if(buffer!=null){buffer.close();buffer=null;} draws=0; system=-1; scars=List.of(); byPlanet=Map.of(); smokeAges.clear(); }

    /** Lowers a dry terrain sample to the floor of any crater on the same face that lies below it. */
    static SurfaceLodMesh.Sample surface(int planet, CubeSurface.Face face, double u, double v,
                                         SurfaceLodMesh.Sample original){
        if(system!=ClientUniverse.system() || original.water()) return original;
        double floor=original.height(); boolean changed=false;
        // The deepest crater wins and the sample sits 1 block above its floor: height 100 over a
        // floor of 90 becomes 91, but a floor of 99.5 leaves it unchanged.
        for(var crater:byPlanet.getOrDefault(planet,List.of())) if(crater.face()==face && crater.floor(u,v)+1.0<floor){ floor=crater.floor(u,v)+1.0; changed=true; }
        return changed?new SurfaceLodMesh.Sample(floor,0x55565A):original;
    }
    /**
     * relative turns a body-frame point into a camera-relative scene offset; on the player's own
     * planet the local frame maps it directly, elsewhere it goes through cosmic space and is
     * scaled by blocksPerAU / sceneScale.
     */
    private static Vec3 vec(Vector3d v){return new Vec3(v.x,v.y,v.z);} private static Vec3 relative(int planet, Vector3d point, Vec3 eye, float partial){ if(ClientHugeWorld.local()&&planet==ClientUniverse.planet()) return vec(ClientHugeWorld.frame(partial).bodyToScene(point)).subtract(eye); var e=UniverseRegistry.entry(planet); var world=vec(HugeBodyRotations.orientation(planet,ClientUniverse.renderTick()).transform(new Vector3d(point)).div(ClientUniverse.blocksPerAU())); var cosmic=ClientUniverse.body(e.body()).add(world); return UniverseTravel.rotate(ClientUniverse.cosmicToScene(partial),cosmic.subtract(ClientUniverse.renderObserver(eye,partial))).scale(ClientUniverse.blocksPerAU()/ClientUniverse.sceneScale()); }
    /**
     * Blending with depth test on and depth writes off lets puffs sit behind terrain without
     * hiding each other; the model-view matrix is identity because vertices are already
     * camera-relative, and the finally block restores state.
     */
    @SubscribeEvent public static void render(RenderLevelStageEvent event){ if(event.getStage()!=RenderLevelStageEvent.Stage.AFTER_LEVEL) return; if(!ClientUniverse.active()||!ClientHugeWorld.enabled()||system!=ClientUniverse.system()||scars.isEmpty()) return; var eye=event.getCamera().getPosition(); float partial=event.getPartialTick().getGameTimeDeltaPartialTick(false); var mc=Minecraft.getInstance(); ClientImpacts.time(); int count=0;
        // 515 is GL_LEQUAL
        mc.getMainRenderTarget().bindWrite(false); RenderSystem.depthFunc(515); RenderSystem.setShaderColor(1,1,1,1); RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); RenderSystem.disableCull(); RenderSystem.enableDepthTest(); RenderSystem.depthMask(false); RenderSystem.getModelViewStack().pushMatrix().identity(); RenderSystem.applyModelViewMatrix();
        // A scar is skipped if unborn, cooled, past the 16-per-frame cap, or its planet or body is
        // gone. Its projected size is radius / distance × viewport height × |m11|: radius 100 at
        // 10000 units, 1080 px and m11 1.73 gives about 18.7 px; under 0.6 px is dropped.
        try{ for(var instance:scars){ var c=instance.shape(); double age=smokeAge(instance), heat=ImpactVisuals.smoke(age); if(c.born()<0||heat<=0||count>=16||!UniverseRegistry.valid(instance.planet())) continue; var e=UniverseRegistry.entry(instance.planet()); if(!ImpactRuntime.alive(system,e.body())) continue; double half=HugeBody.terrain(e.spec(),WorldScale.HUGE).halfExtent(); Vector3d center=c.face().toBody(c.u(),half,c.v()); Vec3 rel=relative(instance.planet(),center,eye,partial); double sceneUnits=ClientHugeWorld.local()&&instance.planet()==ClientUniverse.planet()?1:1/ClientUniverse.sceneScale(); double pixels=(c.radius()*sceneUnits)/Math.max(1,rel.length())*CameraMonitorClient.renderHeight()*Math.abs(event.getProjectionMatrix().m11()); if(pixels<0.6) continue;
        // The observer is taken into the body frame so the core test, against a sphere 128 blocks
        // below the surface, can tell whether the planet hides the crater; the camera's right and
        // up axes orient every billboard.
        var cosmicObserver=ClientUniverse.renderObserver(eye,partial).subtract(ClientUniverse.body(e.body())).scale(ClientUniverse.blocksPerAU()); Vector3d bodyObserver=ClientHugeWorld.local()&&instance.planet()==ClientUniverse.planet()?ClientHugeWorld.frame(partial).sceneToBody(new Vector3d(eye.x,eye.y,eye.z)):HugeBodyRotations.orientation(instance.planet(),ClientUniverse.renderTick()).conjugate().transform(new Vector3d(cosmicObserver.x,cosmicObserver.y,cosmicObserver.z)); if(CreatureOcclusion.blockedByCore(bodyObserver,center,half-128.0)) continue; HugeSurfaceRenderer.creatureDepth(event,instance.planet()); RenderSystem.depthMask(false); RenderSystem.setShader(GameRenderer::getPositionColorShader); var mesh=Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES,DefaultVertexFormat.POSITION_COLOR); var right=event.getCamera().rotation().transform(new Vector3f(1,0,0)); var up=event.getCamera().rotation().transform(new Vector3f(0,1,0));
        // Fire near the floor fades with heat and exp(-age/45). For the first 12 s a core flashes
        // and 12 puffs 30° apart form a ring growing 0.25 radii per second up to 1.4 (at 5.6 s)
        // and rising 2 blocks per second.
        Vec3 fire=relative(instance.planet(),c.face().toBody(c.u(),half-c.depth()+4,c.v()),eye,partial); puff(mesh,event,fire,right,up,c.radius()*0.42*sceneUnits,255,91,20,(int)(175*heat*Math.exp(-age/45))); if(age<12){ Vec3 core=relative(instance.planet(),c.face().toBody(c.u(),half+8,c.v()),eye,partial); puff(mesh,event,core,right,up,c.radius()*0.65*sceneUnits,255,209,120,(int)(240*Math.exp(-age/3.5))); double wave=c.radius()*Math.min(1.4,age*0.25); for(int i=0;i<12;i++){double a=i*Math.PI/6,r=c.radius()*0.16*sceneUnits;Vector3d world=c.face().toBody(c.u()+Math.cos(a)*wave,half+8+age*2,c.v()+Math.sin(a)*wave);puff(mesh,event,relative(instance.planet(),world,eye,partial),right,up,r,210,132,69,(int)(150*Math.exp(-age/5)));} }
        // In near vacuum the dust flies on ballistic arcs instead of rising as a plume.
        boolean vacuum=TerraformAtmospheres.pressure(PlanetEnvironment.of(e.spec()))<0.01;
        double gravity=UniverseRegistry.surfaceGravity(instance.planet());
        // Each dust puff cycles phase 0 to 1 and fades via sin(phase·π). In vacuum it flies
        // ballistically: v0 = 8 + 0.055·radius and flight time f = 2·v0/(9.81·g), so radius 200
        // and g 1 give v0 19 and f about 3.9 s, with puffs staggered by f/12.
        for(int i=0;i<12;i++){double variance=DebrisShape.random(c.id());double phase=age*0.025+i/12.0+variance*0.137;phase-=Math.floor(phase);double lift=phase*(180+c.radius()*0.9), drift=Math.sin(i*1.73+c.id())*c.radius()*0.22;if(vacuum){double v0=8+c.radius()*0.055,f=2*v0/(9.81*Math.max(0.01,gravity)),t=(age+i*f/12.0)%f;phase=t/f;lift=AstralAnimation.dustHeight(t,gravity,v0);drift=Math.sin(i*1.73+c.id())*c.radius()*(0.1+phase*0.8);}Vector3d world=c.face().toBody(c.u()+drift+phase*c.radius()*0.18,half-c.depth()+4+lift,c.v()+Math.cos(i*2.1)*c.radius()*0.15);puff(mesh,event,relative(instance.planet(),world,eye,partial),right,up,(18+c.radius()*0.18+phase*c.radius()*0.28)*sceneUnits,vacuum?119:55,vacuum?112:50,vacuum?101:47,(int)((vacuum?85:200)*heat*Math.sin(phase*Math.PI))); }
        // Each scar's mesh is uploaded and drawn separately; with the
        // stellarascent.hugeClientImpact system property set, the 900th draw logs its clip
        // position and saves a screenshot.
        if(buffer==null) buffer=new VertexBuffer(VertexBuffer.Usage.DYNAMIC); buffer.bind(); buffer.upload(mesh.buildOrThrow()); buffer.drawWithShader(event.getModelViewMatrix(),event.getProjectionMatrix(),GameRenderer.getPositionColorShader()); VertexBuffer.unbind(); count++; draws++; if(Boolean.getBoolean("stellarascent.hugeClientImpact")&&draws==900){var clip=event.getProjectionMatrix().transform(event.getModelViewMatrix().transform(new Vector4f((float)rel.x,(float)rel.y,(float)rel.z,1))); StellarAscent.LOGGER.info("AFTERMATH RENDER: relative={} clip={} heat={} radius={}",rel,clip,heat,c.radius()); Screenshot.grab(mc.gameDirectory,"impact-after-draw.png",mc.getMainRenderTarget(),m->{});}} }
        finally{ RenderSystem.getModelViewStack().popMatrix(); RenderSystem.applyModelViewMatrix(); RenderSystem.depthMask(true); RenderSystem.enableCull(); RenderSystem.disableBlend(); } }
    /**
     * A 12-triangle fan of 36 vertices: the centre carries the alpha and the rim is fully
     * transparent, so each disc fades outward.
     */
    private static void puff(BufferBuilder out, RenderLevelStageEvent event, Vec3 at, Vector3f right, Vector3f up, double radius, int r,int g,int b,int a){ for(int i=0;i<12;i++){ vertex(out,event,at,r,g,b,a); for(int n=i;n<=i+1;n++){double angle=n*Math.PI/6,x=Math.cos(angle)*radius,y=Math.sin(angle)*radius;vertex(out,event,at.add(right.x*x+up.x*y,right.y*x+up.y*y,right.z*x+up.z*y),r,g,b,0);}}}
    /** Scales a camera-relative point by the worm skin compression for its distance. */
    private static void vertex(BufferBuilder out, RenderLevelStageEvent event, Vec3 p, int r,int g,int b,int a){double s=WormSkin.compression(p.length());out.addVertex((float)(p.x*s),(float)(p.y*s),(float)(p.z*s)).setColor(r,g,b,a);}
}
