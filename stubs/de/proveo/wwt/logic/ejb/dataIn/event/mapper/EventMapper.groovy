/*
 * Stand-in for the host platform's interface that every event mapper implements.
 */
package de.proveo.wwt.logic.ejb.dataIn.event.mapper

interface EventMapper {
	List createEFMevents(Map eventParameters, Map metainfo, FacadeWrapper facadeWrapper)
}
