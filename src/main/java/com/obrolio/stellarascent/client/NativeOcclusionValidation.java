/*
 * Records the last draw of each of four terrain layers for the huge-world body. It then replays
 * them into a 256x144 offscreen target under six yaw rotations, once with native visibility and
 * once with reference visibility, and compares the two screenshots pixel by pixel. capture must
 * have run during normal rendering before validate, or validate throws. A mismatch writes both
 * images to the game directory and throws. The finally block restores visibility mode, projection,
 * render target and depth state whatever happened.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

/**
 * Visual parity check for native visibility: the captured solid, cutout-mipped, cutout and translucent passes are
 * rendered offscreen with native and with reference visibility from several viewpoints, and the images compared.
 */
public final class NativeOcclusionValidation {
    /**
     * Holds everything needed to replay one layer pass; model and projection are copies taken at
     * capture time.
     */
    private record Draw(RenderType layer,ShaderInstance shader,Matrix4f model,Matrix4f projection,double x,double y,double z){}
    /**
     * Keeps one entry per layer, replaced on every capture; insertion order fixes the order in
     * which layers are replayed.
     */
    private static final Map<RenderType,Draw> DRAWS=new LinkedHashMap<>();

    public static void capture(Object data,RenderType layer,ShaderInstance shader,Matrix4f model,double x,double y,double z){
        // Capture is off unless one of the two performance system properties is set.
        if(!Boolean.getBoolean("stellarascent.hugeClientPerformance")&&
            !Boolean.getBoolean("stellarascent.hugeClientDetailedTerrainOnly"))
            return;
        // Skips passes for other render data and for portal or wireless-camera renders, so only
        // the body's main view is recorded.
        if(ClientHugeWorld.body()==null||ClientHugeWorld.body().getRenderData()!=data
            ||PortalViewClient.packet()!=null||WirelessCameraClient.renderContext()) return;
        if(layer==RenderType.solid()||layer==RenderType.cutoutMipped()||layer==RenderType.cutout()
            ||layer==RenderType.translucent())
            DRAWS.put(layer,new Draw(layer,shader,new Matrix4f(model),new Matrix4f(RenderSystem.getProjectionMatrix()),x,y,z));
    }

    static void validate(){
        var mc=Minecraft.getInstance();
        if(!(ClientHugeWorld.body().getRenderData() instanceof VanillaChunkedSubLevelRenderData data)){
            StellarAscent.LOGGER.info("NATIVE OCCLUSION REFERENCE NOT APPLICABLE: active renderer={}",
                ClientHugeWorld.body().getRenderData().getClass().getSimpleName());
            return;
        }
        NativeOcclusionReference control=(NativeOcclusionReference)data;
        TextureTarget target=new TextureTarget(256,144,true,Minecraft.ON_OSX);
        var captured=List.copyOf(DRAWS.values());
        if(captured.isEmpty()) throw new IllegalStateException("No native render passes captured");
        // Every replay uses the first captured projection, not each draw's own.
        var projection=new Matrix4f(captured.getFirst().projection);
        var previousProjection=new Matrix4f(RenderSystem.getProjectionMatrix());
        var sorting=RenderSystem.getVertexSorting();
        // Read before any offscreen draw and logged as the reachable count; the count taken after
        // the reference draw is logged as meshed.
        int kept=control.stellarAscent$candidateCount();
        int checked=0;
        try{
            RenderSystem.setProjectionMatrix(projection,VertexSorting.DISTANCE_TO_ORIGIN);
            // Six yaw rotations around the captured camera.
            for(int viewpoint=0;viewpoint<6;viewpoint++){
                var rotation=new Matrix4f().rotateY((float)(viewpoint*Math.PI/3));
                var draws=captured.stream().map(d->new Draw(d.layer,d.shader,new Matrix4f(rotation).mul(d.model),
                    d.projection,d.x,d.y,d.z)).toList();
                draw(target,data,control,draws,projection,false);
                try(NativeImage actual=Screenshot.takeScreenshot(target)){
                    draw(target,data,control,draws,projection,true);
                    int all=control.stellarAscent$candidateCount();
                    try(NativeImage expected=Screenshot.takeScreenshot(target)){
                        int lit=0,bad=0; double error=0;
                        // A pixel is lit if either image has non-zero RGB there. error sums the
                        // absolute per-channel differences over the low three bytes, and a pixel
                        // is bad when any one channel differs by more than 12.
                        for(int y=0;y<144;y++) for(int x=0;x<256;x++){
                            int a=actual.getPixelRGBA(x,y), b=expected.getPixelRGBA(x,y);
                            int max=0; if((a&0xffffff)!=0||(b&0xffffff)!=0) lit++;
                            for(int shift: new int[]{0,8,16}){ int d=Math.abs(((a>>shift)&255)-((b>>shift)&255)); error+=d; max=Math.max(max,d); }
                            if(max>12) bad++;
                        }
                        // Fully black viewpoints are skipped without being counted.
                        if(lit==0) continue;
                        // With 2000 lit pixels, up to 20 may be bad; the mean error per channel
                        // over all 110592 samples must also stay at or below 1.0.
                        if(bad>Math.max(1.0,lit*0.01)||error/(256*144*3)>1.0){
                            try{ actual.writeToFile(mc.gameDirectory.toPath().resolve("native-occlusion-actual.png"));
                                expected.writeToFile(mc.gameDirectory.toPath().resolve("native-occlusion-reference.png"));
                            }catch(IOException ex){ throw new IllegalStateException(ex); }
                            throw new IllegalStateException("Native visibility changed terrain: lit="+lit+" bad="+bad+" mean="+error/(256*144*3));
                        }
                        // Viewpoints with fewer than 500 lit pixels pass but are not counted, so
                        // at least one view must show enough terrain.
                        if(lit<500) continue;
                        checked++;
                        StellarAscent.LOGGER.info("NATIVE OCCLUSION GPU PARITY PASSED: {} lit pixels, {} edge differences; {} reachable versus {} meshed sections",
                            lit,bad,kept,all);
                        // Checked on every counted view, so a scene without translucent sections
                        // fails here.
                        if(NativeTerrainBatches.translucentSections==0)
                            throw new IllegalStateException("No transparent terrain batches exercised");
                        StellarAscent.LOGGER.info("NATIVE TRANSPARENCY GPU PARITY PASSED: {} native face-sorted sections in {} ordered multi-draw calls",
                            NativeTerrainBatches.translucentSections,NativeTerrainBatches.translucentDraws);
                        if(NativeTerrainBatches.sectionsDrawn>0)
                            StellarAscent.LOGGER.info("NATIVE TERRAIN BATCH GPU PARITY PASSED: {} sections in {} multi-draw calls, {} in-place uploads, {} arena builds",
                                NativeTerrainBatches.sectionsDrawn,NativeTerrainBatches.draws,NativeTerrainBatches.updates,
                                NativeTerrainBatches.rebuilds);
                    }
                }
            }
            if(checked==0) throw new IllegalStateException("No visible native terrain in parity camera");
        }finally{
            control.stellarAscent$referenceVisibility(false);
            RenderSystem.setProjectionMatrix(previousProjection,sorting);
            target.destroyBuffers(); mc.getMainRenderTarget().bindWrite(true);
            RenderSystem.enableDepthTest(); RenderSystem.depthMask(true);
        }
    }

    private static void draw(TextureTarget target,VanillaChunkedSubLevelRenderData data,NativeOcclusionReference control,
                             List<Draw> draws,Matrix4f projection,boolean reference){
        // Visibility mode is set before clearing, so each screenshot reflects only that mode's
        // sections.
        control.stellarAscent$referenceVisibility(reference);
        // The opaque black clear is what makes empty pixels compare as zero.
        target.setClearColor(0,0,0,1); target.clear(Minecraft.ON_OSX); target.bindWrite(true);
        for(var draw:draws){
            draw.layer.setupRenderState();
            RenderSystem.setShader(()->draw.shader);
            RenderSystem.enableDepthTest(); RenderSystem.depthMask(true);
            RenderSystem.setShaderColor(1,1,1,1);
            // Uniforms use the shared projection argument rather than the draw's stored one.
            draw.shader.setDefaultUniforms(VertexFormat.Mode.QUADS,draw.model,projection,Minecraft.getInstance().getWindow());
            draw.shader.apply();
            data.renderChunkedSubLevel(draw.layer,draw.shader,draw.model,draw.x,draw.y,draw.z);
            // Unbinding and clearing after each layer keeps one pass's buffer and state from
            // leaking into the next.
            VertexBuffer.unbind();
            draw.shader.clear(); draw.layer.clearRenderState();
        }
    }

    private NativeOcclusionValidation(){}
}
