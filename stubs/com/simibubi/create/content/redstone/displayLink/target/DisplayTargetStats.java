// Plain stand-in for the host mod com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats: only what this project calls.
package com.simibubi.create.content.redstone.displayLink.target;

/** How much a display target shows: rows, line width. */
public record DisplayTargetStats(int maxRows, int maxColumns) {
}
