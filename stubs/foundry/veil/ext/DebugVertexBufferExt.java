// Plain stand-in for the host mod foundry.veil.ext.DebugVertexBufferExt: only what this project calls.
package foundry.veil.ext;

public class DebugVertexBufferExt {
}
