/*
 * Accessors for a section's captured mesh bytes, index bytes and buffer ids, with Indices checking
 * that its byte array fits a quad mesh and copying it out as ints.
 */
package com.obrolio.stellarascent.client;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public interface NativeMeshBytes{
    Snapshot stellarAscent$meshBytes();
    Indices stellarAscent$meshIndices();
    int stellarAscent$indexBufferId();
    int stellarAscent$vertexBufferId();
    VertexFormat.Mode stellarAscent$drawMode();

    record Snapshot(byte[] vertices,int count){}

    record Indices(byte[] bytes,VertexFormat.IndexType type){
        public boolean matches(Snapshot mesh){
            // Quads use six indices per four vertices, so 8 vertices need 12 indices: 24 bytes for
            // SHORT or 48 for INT.
            return mesh!=null&&matchesCount(mesh.count()/4*6)&&mesh.count()%4==0;
        }

        private boolean matchesCount(int count){
            return count>=0&&((long)count*(type==VertexFormat.IndexType.SHORT?2:4))==bytes.length;
        }

        public boolean copyTo(IntBuffer out,int count){
            if(!matchesCount(count)||out.remaining()<count) return false;
            var data=ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
            // Shorts are read unsigned, so 0xFFFF becomes 65535 rather than -1.
            if(type==VertexFormat.IndexType.SHORT)
                for(int i=0;i<count;i++) out.put(Short.toUnsignedInt(data.getShort()));
            else for(int i=0;i<count;i++) out.put(data.getInt());
            return true;
        }
    }
}
