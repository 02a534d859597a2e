// Plain stand-in for the host mod qouteall.imm_ptl.core.portal.PortalPlaceholderBlock: only what this project calls.
package qouteall.imm_ptl.core.portal;

import net.minecraft.world.level.block.Block;

/** The block that fills a lit portal's frame. */
public class PortalPlaceholderBlock extends Block {
    public PortalPlaceholderBlock(Properties properties) { super(properties); }
}
