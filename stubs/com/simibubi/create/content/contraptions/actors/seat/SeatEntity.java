// Plain stand-in for the host mod com.simibubi.create.content.contraptions.actors.seat.SeatEntity: only what this project calls.
package com.simibubi.create.content.contraptions.actors.seat;

public class SeatEntity {
}
