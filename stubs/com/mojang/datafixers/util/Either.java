// Plain stand-in for Mojang's com.mojang.datafixers.util.Either: only what this project calls.
package com.mojang.datafixers.util;

public class Either<T, U> {
}
