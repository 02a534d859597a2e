// Plain stand-in for the host mod foundry.veil.ext.DebugVertexBufferExt: only what this project calls.
package foundry.veil.ext;

/** What Veil adds to every vertex buffer: a debug name. */
public interface DebugVertexBufferExt {
    void veil$setName(String name);
}
