// Plain stand-in for the host mod com.simibubi.create.content.redstone.link.IRedstoneLinkable: only what this project calls.
package com.simibubi.create.content.redstone.link;

public interface IRedstoneLinkable {
}
