// Plain stand-in for the host mod org.antarcticgardens.cna.content.electricity.wire.WireType: only what this project calls.
package org.antarcticgardens.cna.content.electricity.wire;

public class WireType {
}
