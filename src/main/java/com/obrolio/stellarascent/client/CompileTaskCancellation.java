/*
 * Exposes whether a compile task has been cancelled.
 */
package com.obrolio.stellarascent.client;

public interface CompileTaskCancellation {
    boolean stellarAscent$cancelled();
}
