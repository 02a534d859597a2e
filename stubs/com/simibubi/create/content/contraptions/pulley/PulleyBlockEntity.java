// Plain stand-in for the host mod com.simibubi.create.content.contraptions.pulley.PulleyBlockEntity: only what this project calls.
package com.simibubi.create.content.contraptions.pulley;

public class PulleyBlockEntity {
}
