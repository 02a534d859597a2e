// Plain stand-in for the host mod dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension: only what this project calls.
package dev.ryanhcode.sable.mixinterface.clip_overwrite;

public class ClipContextExtension {
}
