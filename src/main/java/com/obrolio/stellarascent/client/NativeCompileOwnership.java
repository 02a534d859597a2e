/*
 * Lets a render section expose and register the compile task it currently owns; urgency defaults
 * to false.
 */
package com.obrolio.stellarascent.client;

public interface NativeCompileOwnership {
    CompileTaskCancellation stellarAscent$currentCompileTask();
    void stellarAscent$registerCompileTask(CompileTaskCancellation task);
    default boolean stellarAscent$currentCompileUrgent() { return false; }
}
