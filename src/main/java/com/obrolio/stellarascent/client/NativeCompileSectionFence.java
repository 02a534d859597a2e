/*
 * Gives a render section access to its own compile epoch barrier.
 */
package com.obrolio.stellarascent.client;

public interface NativeCompileSectionFence {
    CompileEpochBarrier stellarAscent$compileEpochs();
}
