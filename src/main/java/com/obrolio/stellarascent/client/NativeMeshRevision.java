/*
 * Static journals of render sections ordered by increasing revision numbers. Mesh changes,
 * readiness completions and uploads each record the section, and each journal exposes a current
 * value plus the sections recorded between two values. moved bumps a separate origin counter and
 * records into both the readiness and change journals, so readers polling either one see relocated
 * sections.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.mixin.NativeCompiledLayersAccess;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

public final class NativeMeshRevision {
    private static final RevisionJournal<SectionRenderDispatcher.RenderSection> REVISION=new RevisionJournal<>(8192);

    public static void moved(SectionRenderDispatcher.RenderSection section){ ORIGINS.incrementAndGet(); completed(section); changed(section); }
    public static long origins(){ return ORIGINS.get(); }

    /**
     * Counts moves only; it is not a journal, so it keeps no list of sections.
     */
    private static final AtomicLong ORIGINS=new AtomicLong();
    private static final RevisionJournal<SectionRenderDispatcher.RenderSection> READINESS=new RevisionJournal<>(8192);
    public static void completed(SectionRenderDispatcher.RenderSection section){ READINESS.add(section); }
    public static long readiness(){ return READINESS.value(); }
    public static List<SectionRenderDispatcher.RenderSection> readinessUpdates(long previous,long through){ return READINESS.after(previous,through); }
    private static final RevisionJournal<SectionRenderDispatcher.RenderSection> UPLOADS=new RevisionJournal<>(4096);
    public static void uploaded(SectionRenderDispatcher.RenderSection section){ UPLOADS.add(section); }
    public static long uploads(){ return UPLOADS.value(); }
    /** Sections uploaded between the two revisions. */
    static List<SectionRenderDispatcher.RenderSection> updates(long previous,long through){ return UPLOADS.after(previous,through); }

    /** True when both compiled sections share layers, renderable block entities and connectivity. */
    public static boolean sameVisibility(SectionRenderDispatcher.CompiledSection a,SectionRenderDispatcher.CompiledSection b){
        // Identity is checked first, so two nulls count as equal, while a single null never
        // matches.
        if(a==b) return true;
        if(a==null||b==null) return false;
        // Layers are compared with equals on the accessor result, block entities with list
        // equality and connectivity by its packed bits, so a difference in any of the three
        // reports changed visibility.
        return ((NativeCompiledLayersAccess)a).stellarAscent$layers().equals(((NativeCompiledLayersAccess)b).stellarAscent$layers())
            &&a.getRenderableBlockEntities().equals(b.getRenderableBlockEntities())
            &&CompiledSectionConnectivity.bits(a)==CompiledSectionConnectivity.bits(b);
    }
    public static void changed(SectionRenderDispatcher.RenderSection section){ REVISION.add(section); }
    public static long value(){ return REVISION.value(); }
    public static List<SectionRenderDispatcher.RenderSection> meshUpdates(long previous,long through){ return REVISION.after(previous,through); }
    private NativeMeshRevision(){}
}
