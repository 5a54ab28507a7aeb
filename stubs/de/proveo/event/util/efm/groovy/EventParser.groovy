/*
 * Stand-in for the host platform's interface that every device parser implements.
 */
package de.proveo.event.util.efm.groovy

interface EventParser {
	void parseEvent(Object event, Map parsedEventParameters, Map metaInfo)
}
