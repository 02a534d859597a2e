/*
 * Builds asteroid voxels as the intersection of half-spaces taken from a unit shape scaled by the
 * radius. cell classifies one block: 0 outside, 10 antimatter, 11 netherite, otherwise a vein
 * material. section fills a 16-cube with the same classification. It solves each column's inside
 * span once, so it skips the per-block plane loop, and it can be cancelled between x slices.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.universe.AntimatterDistribution;
import com.obrolio.stellarascent.universe.AsteroidShape;
import com.obrolio.stellarascent.universe.ImpactMaterial;
import com.obrolio.stellarascent.universe.NetheriteDistribution;

import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/** One source of truth for every 16^3 mining page on an asteroid. */
public final class PagedAsteroidTerrain {
    private final long seed; private final double radius; private final ImpactMaterial material; private final NetheriteDistribution netherite; private final double[][] planes;
    public PagedAsteroidTerrain(long seed, double radius, ImpactMaterial material) {
        if (!Double.isFinite(radius) || radius < 1 || radius > 4_398_046_511_104D || material == null) throw new IllegalArgumentException("Invalid mining body");
        this.seed=seed; this.radius=radius; this.material=material; netherite=new NetheriteDistribution(seed, radius, material);
        var facets=AsteroidShape.create(seed,1); planes=new double[facets.size()][4];
        // Each row holds a normal and the offset n·a scaled by the radius, so a point p is inside
        // the plane when n·p ≤ offset.
        for(int i=0;i<planes.length;i++){var f=facets.get(i); var n=f.normal(); planes[i]=new double[]{n.x,n.y,n.z,n.dot(f.a())*radius};}
    }
    public double radius(){return radius;} public double blockScale(){return 1;}
    public byte cell(long x,long y,long z){
        // The test uses block centres, so block 0 is tested at 0.5.
        validateBlock(x);validateBlock(y);validateBlock(z); double px=x+.5,py=y+.5,pz=z+.5; for(double[] p:planes) if(p[0]*px+p[1]*py+p[2]*pz>p[3]) return 0;
        if(AntimatterDistribution.asteroidCell(seed,(int)x,(int)y,(int)z,(int)Math.ceil(radius))) return 10;
        if(netherite.cell(x,y,z)) return 11; return vein(x,y,z);
    }
    public byte[] section(long chunkX,long chunkY,long chunkZ,BooleanSupplier cancelled){
        long x0=Math.multiplyExact(chunkX,16),y0=Math.multiplyExact(chunkY,16),z0=Math.multiplyExact(chunkZ,16);
        validateBlock(x0);validateBlock(y0);validateBlock(z0);validateBlock(x0+15);validateBlock(y0+15);validateBlock(z0+15);
        // A section lying wholly beyond ±radius on any axis is left all zero, which is the outside
        // value.
        var cells=new byte[4096]; if(x0>radius||x0+16<-radius||y0>radius||y0+16<-radius||z0>radius||z0+16<-radius)return cells;
        // Cancellation is checked once per x slice, so at most 256 columns run after a request is
        // dropped.
        for(int x=0;x<16;x++){ if(cancelled.getAsBoolean()||Thread.currentThread().isInterrupted()) throw new CancellationException("Mining request superseded"); for(int z=0;z<16;z++){
            // Each plane bounds y for this column: n.y·y ≤ rest. A positive n.y caps high and a
            // negative n.y raises low. A near-horizontal plane with rest<0 excludes the whole
            // column by forcing high below low.
            double low=y0+.5,high=y0+15.5; for(double[] p:planes){
                double rest=p[3]-p[0]*(x0+x+.5)-p[2]*(z0+z+.5);
                if(Math.abs(p[1])<1e-12){if(rest<0){high=low-1;break;}}
                else if(p[1]>0) high=Math.min(high,rest/p[1]); else low=Math.max(low,rest/p[1]);
            }
            // The span is turned into centre indices. With y0=0 and low=3.2, ceil(2.7)=3, and
            // centre 3.5 is the first block inside.
            if(high<low)continue; int first=(int)Math.max(0,Math.ceil(low-y0-.5)),last=(int)Math.min(15,Math.floor(high-y0-.5));
            // Blocks outside the span keep the default 0, matching cell.
            for(int y=first;y<=last;y++){long bx=x0+x,by=y0+y,bz=z0+z; cells[PageKey.index(x,y,z)]=AntimatterDistribution.asteroidCell(seed,(int)bx,(int)by,(int)bz,(int)Math.ceil(radius))?(byte)10:netherite.cell(bx,by,bz)?(byte)11:vein(bx,by,bz);}
        }}
        return cells;
    }
    private byte vein(long x,long y,long z){
        // floorDiv by 3 gives each 3×3×3 block group one shared key, so veins come in clumps.
        long key=seed^(Math.floorDiv(x,3)*-7046029254386353131L)^(Math.floorDiv(y,3)*-4417276706812531889L)^(Math.floorDiv(z,3)*1609587929392839161L);
        // Adding 1 keeps material codes clear of 0, the outside value.
        return (byte)(material.sample(key).ordinal()+1);
    }
    private static void validateBlock(long value){if(value<-4_398_046_511_104L||value>4_398_046_511_104L)throw new IllegalArgumentException("Mining coordinate outside exact range");}
}
