/*
 * Stand-in for the host platform's class: a message received from a Garrevel device.
 */
package de.proveo.event.garrevel.model

class GarrevelEvent {
	IdSequence idSequence
	int msgCode
	String data

	static class IdSequence {
		String partOfIMEI
	}
}
