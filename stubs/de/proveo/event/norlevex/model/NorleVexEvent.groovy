/*
 * Stand-in for the host platform's class: a message received from a NorleVex device.
 */
package de.proveo.event.norlevex.model

class NorleVexEvent {
	long serialNumber
	byte[] data
}
