// Plain stand-in for the host mod com.simibubi.create.AllBlocks: only what this project calls.
package com.simibubi.create;

public class AllBlocks {
}
