/*
 * Stand-in for the host platform's class: the last value stored for a unit and measurement type.
 */
package de.proveo.wwt.datamodel.measurement

class MeasurementCache {
	Double value
}
