/*
 * Stand-in for the host platform's class: a message received from a DraleTo device.
 */
package de.proveo.event.draleTo.model

class DraleToEvent {
	String serialNumber
	byte[] data
}
