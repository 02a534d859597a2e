// Plain stand-in for Mojang's com.mojang.logging.LogUtils: only what this project calls.
package com.mojang.logging;

public class LogUtils {
}
