// Plain stand-in for the host mod com.simibubi.create.content.redstone.link.RedstoneLinkBlock: only what this project calls.
package com.simibubi.create.content.redstone.link;

public class RedstoneLinkBlock {
    public static class RECEIVER {}
}
