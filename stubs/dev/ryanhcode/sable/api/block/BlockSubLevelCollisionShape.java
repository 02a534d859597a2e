// Plain stand-in for the host mod dev.ryanhcode.sable.api.block.BlockSubLevelCollisionShape: only what this project calls.
package dev.ryanhcode.sable.api.block;

public class BlockSubLevelCollisionShape {
}
