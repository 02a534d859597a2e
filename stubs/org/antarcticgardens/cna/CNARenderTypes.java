// Plain stand-in for the host mod org.antarcticgardens.cna.CNARenderTypes: only what this project calls.
package org.antarcticgardens.cna;

public class CNARenderTypes {
}
