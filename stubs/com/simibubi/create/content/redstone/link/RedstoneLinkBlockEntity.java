// Plain stand-in for the host mod com.simibubi.create.content.redstone.link.RedstoneLinkBlockEntity: only what this project calls.
package com.simibubi.create.content.redstone.link;

public class RedstoneLinkBlockEntity {
}
