/*
 * Maps page voxel indices into native patch block coordinates through an integer origin plus a 3×3
 * integer matrix. Its columns are the page face's u, height and v axes expressed in the patch.
 * direction applies the matrix, and inverseDirection applies its transpose.
 */
package com.obrolio.stellarascent.world.huge;

import org.joml.Vector3d;

/** Native-sub-level voxel transform. */
public final class PatchVoxelTransform {
    private final int ox,oy,oz,xx,xy,xz,yx,yy,yz,zx,zy,zz;
    public PatchVoxelTransform(CubeSurface.Patch patch, PageKey page){
        if(page.body()!=patch.surface().body()) throw new IllegalArgumentException("Page belongs to another body");
        // Pages on the patch's own face use the patch's block mapping directly; others go through
        // body space, starting from the centre of the first voxel.
        Vector3d origin=page.face()==patch.face()?patch.blockInScene(page.minU(),page.minV(),page.minHeight()):
            patch.fromBody(page.face().toBody(page.minU()+.5,patch.surface().halfExtent()+page.minHeight()+.5,page.minV()+.5));
        ox=coordinate(origin.x);oy=coordinate(origin.y);oz=coordinate(origin.z);
        // Axis components are truncated to int, so they are expected to be -1, 0 or 1.
        var x=patch.directionFromBody(page.face().toBody(1,0,0));xx=(int)x.x;xy=(int)x.y;xz=(int)x.z;
        var y=patch.directionFromBody(page.face().toBody(0,1,0));yx=(int)y.x;yy=(int)y.y;yz=(int)y.z;
        var z=patch.directionFromBody(page.face().toBody(0,0,1));zx=(int)z.x;zy=(int)z.y;zz=(int)z.z;
    }
    /**
     * Origins beyond ±4096 are rejected; floor keeps negative values on the lower block.
     */
    private static int coordinate(double n){if(n<-4096||n>4096)throw new IllegalArgumentException("Page outside native patch");return (int)Math.floor(n);}
    public int x(int x,int y,int z){return ox+xx*x+yx*y+zx*z;} public int y(int x,int y,int z){return oy+xy*x+yy*y+zy*z;} public int z(int x,int y,int z){return oz+xz*x+yz*y+zz*z;}
    public Vector3d direction(double x,double y,double z){return new Vector3d(xx*x+yx*y+zx*z,xy*x+yy*y+zy*z,xz*x+yz*y+zz*z);}
    /**
     * The transpose inverts the matrix when its columns are unit axis vectors.
     */
    public Vector3d inverseDirection(double x,double y,double z){return new Vector3d(xx*x+xy*y+xz*z,yx*x+yy*y+yz*z,zx*x+zy*y+zz*z);}
    /**
     * With 0/±1 axis columns, an all-ones diagonal means the identity.
     */
    public boolean upright(){return xx==1&&yy==1&&zz==1;}
}
