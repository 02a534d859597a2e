// Plain stand-in for Mojang's com.mojang.datafixers.util.Pair: only what this project calls.
package com.mojang.datafixers.util;

public class Pair<T, U> {
}
