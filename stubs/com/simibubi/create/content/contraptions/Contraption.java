// Plain stand-in for the host mod com.simibubi.create.content.contraptions.Contraption: only what this project calls.
package com.simibubi.create.content.contraptions;

public class Contraption {
}
