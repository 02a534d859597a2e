// Plain stand-in for the host mod com.simibubi.create.AllDataComponents: only what this project calls.
package com.simibubi.create;

public class AllDataComponents {
}
