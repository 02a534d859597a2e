/*
 * Builds a row-major ARGB icon, indexed y*SIZE+x, for a generated food item, fully determined by
 * the seed, the fruit flag and the palette. A SplittableRandom seeded from the seed and flag picks
 * one of eight silhouettes, a phase and a stretch factor. Each pixel inside the silhouette is
 * shaded from its distance metric, its position and per-pixel hash noise, fruit get a stem and a
 * leaf, and a final pass darkens edge pixels. Pixels outside stay 0, fully transparent.
 */
package com.obrolio.stellarascent.world.discovery;

import com.obrolio.stellarascent.universe.ProceduralUniverse;

import java.util.SplittableRandom;

/** Procedurally generated 48x48 food item texture. */
public final class FoodPattern {
    public static final int SIZE = 48;
    /**
     * A palette of 0 selects a default base colour per fruit flag; any other value is used
     * directly as RGB.
     */
    public static int[] pixels(long seed, boolean fruit, int palette) {
        SplittableRandom r = new SplittableRandom(ProceduralUniverse.mix(seed ^ (fruit ? 8318274309003309685L : 8318274309003765089L)));
        // Because a pixel is inside only while shape < 1, a larger lengthen shrinks the
        // silhouette: a raw metric of 0.9 times 1.2 gives 1.08, which falls outside.
        int kind = r.nextInt(8); double phase=r.nextDouble(6.28), lengthen=r.nextDouble(0.85, 1.2);
        int[] p = new int[SIZE*SIZE]; int base=palette==0?(fruit?0xB873BA:0xBA5768):palette;
        for(int y=0;y<SIZE;y++)for(int x=0;x<SIZE;x++){
            // Normalised coordinates put the unit boundary about 18 pixels across and 17 down from
            // near the centre, so x = 41.5 gives nx = 1.0.
            double nx=(x-23.5)/18.0, ny=(y-24.5)/17.0; double shape = fruit ? switch(kind){
                // Case 3 is a superellipse of fourth powers, case 4 takes the minimum of three
                // ellipses to form a cluster, and case 5 divides by a five-lobed radius.
                case 0->Math.hypot(nx*(1.0+0.17*Math.cos(4.0*ny)),ny); case 1->Math.hypot(nx/(0.75+0.30*ny),ny); case 2->Math.hypot(nx*1.15,ny*0.91); case 3->Math.pow(Math.abs(nx),4)+Math.pow(Math.abs(ny),4); case 4->Math.min(Math.hypot((nx+0.32)*1.4,(ny+0.25)*1.5),Math.min(Math.hypot((nx-0.35)*1.5,ny*1.5),Math.hypot(nx*1.4,(ny-0.50)*1.7))); case 5->Math.hypot(nx,ny)/(1.0+0.11*Math.cos(Math.atan2(ny,nx)*5.0)); case 6->Math.hypot(nx*1.45,(ny+0.15*Math.sin(nx*3.0))*0.91); default->Math.hypot(nx*0.86,ny*1.27);} : switch(kind){
                // In case 0, phase rotates the three lobes, so the same kind still varies between
                // seeds.
                case 0->Math.hypot(nx*0.85,ny*1.30)/(1+0.12*Math.sin(3*Math.atan2(ny,nx)+phase)); case 1->Math.hypot(nx/(0.78+0.18*ny),ny*0.98); case 2->Math.hypot((nx+0.15*Math.sin(3*ny))*1.4,ny*0.88); case 3->Math.pow(Math.abs(nx*0.9),4)+Math.pow(Math.abs(ny*1.4),4); case 4->Math.hypot(nx,ny)/(1+0.18*Math.sin(2*Math.atan2(ny,nx))); case 5->Math.hypot(nx*0.85,(ny+0.24*Math.sin(2*nx))*1.6); case 6->Math.min(Math.hypot((nx+0.25)*1.4,ny*1.15),Math.hypot((nx-0.45)*2.0,(ny+0.25)*2.0)); default->Math.hypot(nx*1.05,ny*1.20)/(1+0.12*Math.cos(4*Math.atan2(ny,nx)));
            }; shape *= lengthen;
            // Stem and leaf are tested before the silhouette, so they are drawn even outside the
            // body and are never shaded.
            boolean stem = fruit && y>=3 && y<=11 && Math.abs(x-(24+(y-9)*0.25))<1.8, leaf = fruit && Math.pow((x-31)/7.0,2)+Math.pow((y-9)/3.0,2)<1; if(stem||leaf){ p[y*SIZE+x]=stem?0xFF786239:0xFF578957; continue; }
            // With shape 0, nx and ny near 0 and noise 0.5, shade is 1.0; it falls toward the rim
            // and toward the right and bottom, and noise moves it by at most ±0.06.
            if(shape>=1) continue; double noise=(ProceduralUniverse.mix(seed^x*0x243DL^y*0x9161L)&255)/255.0; double shade=0.73+0.27*(1-shape)-nx*0.12-ny*0.13+(noise-0.5)*0.12; int col=base;
            // Kinds 3 and 5 get grain stripes, while other fruit get rare pale specks; every fruit
            // gets a darkened rim past 0.88 and an upper-left highlight.
            if(fruit){ if(kind==3||kind==5){double grain=Math.sin(14*nx+Math.sin(3*ny)+phase); if(grain>0.70)shade*=0.76;} else if(noise>0.95)col=mix(base,0xFFEDC4,0.42); if(shape>0.88)shade*=0.72; if(nx<-0.3&&ny<-0.3&&shape<0.85)shade+=0.16;}
            else { double vein=Math.abs(Math.sin(11*nx+4*ny+2*Math.sin(5*ny+phase))); if(shape>0.83||vein<0.11)col=mix(base,0xF2CDB1,shape>0.83?0.70:0.57); if(kind==1&&Math.hypot(nx+0.07,ny+0.24)<0.21)col=0xE3D8B8; if(Math.sin(9*nx+36*ny)>0.72)shade*=0.91;}
            // Forcing opaque alpha keeps every filled pixel nonzero, even a black one, which the
            // edge pass relies on to tell filled pixels from empty ones.
            p[y*SIZE+x]=0xFF000000|shade(col,shade);
        }
        // darken the edge pixels of the silhouette
        int[] out=p.clone(); for(int y=1;y<SIZE-1;y++)for(int x=1;x<SIZE-1;x++){ int i=y*SIZE+x; if(out[i]!=0&&(out[i-1]==0||out[i+1]==0||out[i-SIZE]==0||out[i+SIZE]==0))p[i]=0xFF000000|shade(out[i]&0xFFFFFF,0.64); }
        // The edge pass compares neighbours in the unmodified clone so that darkened pixels don't
        // spread, and it skips the image's outer rows and columns so that neighbour indices stay
        // in bounds.
        return p;
    }
    /**
     * shade clamps each channel because s can exceed 1 after the highlight; mix interpolates
     * linearly per channel, where t = 0 gives a and t = 1 gives b; neither sets alpha.
     */
    private static int shade(int c,double s){ return Math.clamp((int)(((c>>16)&255)*s),0,255)<<16 | Math.clamp((int)(((c>>8)&255)*s),0,255)<<8 | Math.clamp((int)((c&255)*s),0,255);}    private static int mix(int a,int b,double t){return ((int)(((a>>16)&255)*(1-t)+((b>>16)&255)*t))<<16|((int)(((a>>8)&255)*(1-t)+((b>>8)&255)*t))<<8|(int)((a&255)*(1-t)+(b&255)*t);}    private FoodPattern(){}
}
