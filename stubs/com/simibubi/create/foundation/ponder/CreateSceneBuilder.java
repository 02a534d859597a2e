// Plain stand-in for the host mod com.simibubi.create.foundation.ponder.CreateSceneBuilder: only what this project calls.
package com.simibubi.create.foundation.ponder;

public class CreateSceneBuilder {
}
