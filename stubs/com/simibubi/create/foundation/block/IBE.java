// Plain stand-in for the host mod com.simibubi.create.foundation.block.IBE: only what this project calls.
package com.simibubi.create.foundation.block;

public interface IBE<T> {
}
