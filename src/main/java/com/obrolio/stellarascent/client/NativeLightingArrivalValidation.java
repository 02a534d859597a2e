/*
 * A client-tick state machine that waits for the huge-world body to settle, picks a witness
 * section, and then advances through stages as NativeTerrainLighting counters and the section's
 * mesh-completion count change. tick must be called once per client tick. It returns true only
 * after the final stage has held for 31 further ticks, and it throws after 1800 calls. Stage data
 * lives in static fields that are never reset to stage 0.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import java.util.Comparator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.SectionPos;
import net.minecraft.world.phys.Vec3;

/**
 * In-world witness that a section which compiles and uploads before its lighting metadata arrives is later
 * replaced by a lit upload. The body is renamed to a pending remote identity while lighting for the witness
 * section is withheld, and restored once the unlit mesh has been published.
 */
final class NativeLightingArrivalValidation {
    /**
     * Counts every call, including those that return early, so the 1800-call timeout also covers
     * time spent waiting for the player or the body.
     */
    private static int ticks;
    private static int stage;
    /**
     * Reused twice: first as the settle countdown before a section is chosen, then as the
     * countdown after the pass in stage 3.
     */
    private static int settled;
    private static SectionRenderDispatcher.RenderSection section;
    /**
     * Mesh-completion counts taken before the test and at the unlit publication, plus the packed
     * origin of the witness section.
     */
    private static long before,unlit,address;
    private static String name;

    static boolean tick(Minecraft mc){
        if(++ticks>1800) throw new IllegalStateException("Native lighting arrival fixture timed out at "+stage);
        if(mc.player==null||!ClientHugeWorld.local()||ClientUniverse.entering()) return false;
        ClientSubLevel body=ClientHugeWorld.body();
        if(body==null||!(body.getRenderData() instanceof VanillaChunkedSubLevelRenderData data)) return false;

        if(stage==0){
            // Only ticks where the checks above hold count toward the 100-tick settle.
            if(++settled<100) return false;
            // Moves the player position into the body's local frame so its distance can be
            // compared with section origins.
            Vec3 eye=body.logicalPose().transformPositionInverse(mc.player.position());
            // Nearest section to the player that has something to render.
            section=data.allRenderSections().stream().filter(s->!s.getCompiled().hasNoRenderableLayers())
                .min(Comparator.comparingDouble(s->s.getOrigin().distToCenterSqr(eye))).orElse(null);
            if(section==null) return false;
            address=SectionPos.asLong(section.getOrigin());
            before=((NativeSectionReadiness)section).stellarAscent$meshCompletions();
            name=body.getName();
            body.setName("remote identity pending");
            NativeTerrainLighting.delayLightingForValidation(section);
            // Marks the witness for rebuild, so a compile runs while its lighting is still
            // withheld.
            section.setDirty(false);
            stage=1;
            return false;
        }

        if(stage==1){
            // Render sections can be reassigned to new origins, so a stored packed origin that no
            // longer matches ends the run.
            if(SectionPos.asLong(section.getOrigin())!=address) throw new IllegalStateException("Witness section recycled");
            var counts=NativeTerrainLighting.arrivalValidation();
            long completed=((NativeSectionReadiness)section).stellarAscent$meshCompletions();
            // counts[0] must report a delayed arrival, and the completion count must have moved
            // past the stage-0 value, before lighting is released.
            if(counts[0]>0&&completed>before){
                unlit=completed;
                body.setName(name);
                NativeTerrainLighting.releaseLightingForValidation();
                stage=2;
                StellarAscent.LOGGER.info("NATIVE LIGHTING ARRIVAL WITNESS: delayed-metadata native mesh published at {} completion={}",
                    section.getOrigin(),unlit);
            }
            return false;
        }

        if(stage==2){
            var counts=NativeTerrainLighting.arrivalValidation();
            long completed=((NativeSectionReadiness)section).stellarAscent$meshCompletions();
            // Passes only once a completion newer than the unlit one exists and the replacement
            // mesh still has renderable layers.
            if(counts[1]>0&&counts[2]>0&&completed>unlit&&!section.getCompiled().hasNoRenderableLayers()){
                NativeTerrainLighting.endArrivalValidation();
                stage=3;
                settled=0;
                StellarAscent.LOGGER.info("NATIVE LIGHTING ARRIVAL PASSED: actual delayed native compile/upload followed by automatic lit replacement; outside sky={} block=0; completions {} -> {} -> {}; deferred repairs={}; no manual renderer reload",
                    counts[3],before,unlit,completed,counts[2]);
            }
            return false;
        }

        // Returns true on the 31st tick after the pass.
        return stage==3&&++settled>30;
    }

    private NativeLightingArrivalValidation(){}
}
