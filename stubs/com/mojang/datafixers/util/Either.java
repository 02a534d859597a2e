// Plain stand-in for Mojang's com.mojang.datafixers.util.Either: only what this project calls.
package com.mojang.datafixers.util;

import java.util.Optional;

/** One of two values: a left or a right. */
public final class Either<L, R> {
    private final L left;
    private final R right;

    private Either(L left, R right) { this.left = left; this.right = right; }

    public static <L, R> Either<L, R> left(L value) { return new Either<>(value, null); }
    public static <L, R> Either<L, R> right(R value) { return new Either<>(null, value); }
    public Optional<L> left() { return Optional.ofNullable(left); }
    public Optional<R> right() { return Optional.ofNullable(right); }
}
