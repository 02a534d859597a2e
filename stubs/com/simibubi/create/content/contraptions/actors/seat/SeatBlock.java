// Plain stand-in for the host mod com.simibubi.create.content.contraptions.actors.seat.SeatBlock: only what this project calls.
package com.simibubi.create.content.contraptions.actors.seat;

public class SeatBlock {
}
