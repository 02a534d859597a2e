// Plain stand-in for the host mod org.antarcticgardens.cna.content.electricity.connector.ElectricalConnectorRenderer: only what this project calls.
package org.antarcticgardens.cna.content.electricity.connector;

public class ElectricalConnectorRenderer {
}
