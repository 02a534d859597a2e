// Plain stand-in for the host mod com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity: only what this project calls.
package com.simibubi.create.content.kinetics.motor;

public class CreativeMotorBlockEntity {
}
