/*
 * Stand-in for the host platform's current-state facade: the current state of each unit and state model, in memory.
 */
package de.proveo.wwt.logic.ejb.state

class CurrentStateFacadeLocal {
	final Map<String, CurrentStateFacadeStruct> states = [:]

	CurrentStateFacadeStruct getCurrentState(unitId, model) {
		states.get(unitId + "/" + model)
	}

	void store(unitId, model, Integer stateId) {
		states.put(unitId + "/" + model, new CurrentStateFacadeStruct(stateId: stateId))
	}
}
