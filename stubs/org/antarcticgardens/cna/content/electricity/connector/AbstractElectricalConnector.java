// Plain stand-in for the host mod org.antarcticgardens.cna.content.electricity.connector.AbstractElectricalConnector: only what this project calls.
package org.antarcticgardens.cna.content.electricity.connector;

public class AbstractElectricalConnector {
}
