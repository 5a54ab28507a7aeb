/*
 * Stand-in for the host platform's class: the current state of one unit in one state model.
 */
package de.proveo.wwt.logic.ejb.state

class CurrentStateFacadeStruct {
	Integer stateId
}
