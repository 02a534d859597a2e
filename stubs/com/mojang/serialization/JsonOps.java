// Plain stand-in for Mojang's com.mojang.serialization.JsonOps: only what this project calls.
package com.mojang.serialization;

public class JsonOps {
}
