// Plain stand-in for Mojang's com.mojang.serialization.codecs.RecordCodecBuilder: only what this project calls.
package com.mojang.serialization.codecs;

public class RecordCodecBuilder {
}
