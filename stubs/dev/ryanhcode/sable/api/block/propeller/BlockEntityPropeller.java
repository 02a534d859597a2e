// Plain stand-in for the host mod dev.ryanhcode.sable.api.block.propeller.BlockEntityPropeller: only what this project calls.
package dev.ryanhcode.sable.api.block.propeller;

public class BlockEntityPropeller {
}
