// Plain stand-in for the host mod com.simibubi.create.content.contraptions.glue.SuperGlueEntity: only what this project calls.
package com.simibubi.create.content.contraptions.glue;

public class SuperGlueEntity {
}
