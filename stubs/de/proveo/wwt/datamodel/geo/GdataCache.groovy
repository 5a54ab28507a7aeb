/*
 * Stand-in for the host platform's class: the last position stored for a unit.
 */
package de.proveo.wwt.datamodel.geo

class GdataCache {
	Boolean trusted
	String rmcRec
	String ggaRec
}
