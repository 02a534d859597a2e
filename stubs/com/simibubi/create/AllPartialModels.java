// Plain stand-in for the host mod com.simibubi.create.AllPartialModels: only what this project calls.
package com.simibubi.create;

public class AllPartialModels {
}
