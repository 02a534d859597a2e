/*
 * A render-data owner implements this hook so that the water-order check can run.
 */
package com.obrolio.stellarascent.client;

public interface NativeWaterOrderView {
    void stellarAscent$validateWaterOrder();
}
