/*
 * Maps parameters already extracted from an incoming event into a list of EFM event Properties: an
 * optional position event, which may carry a distance measurement, followed by optional engine and
 * operation state-model events. createEFMevents drives the flow, calling createPositionEvent and
 * then createStatusModelEvents on one shared list. The condition hooks and the distance type
 * return null here, so this class by itself emits only position events, and an overriding mapper
 * supplies the conditions. Stored states and cached measurements are read through the
 * FacadeWrapper for the first unit ID in the metainfo.
 */
package draleTo

import de.proveo.wwt.datamodel.measurement.MeasurementCache
import de.proveo.wwt.logic.ejb.dataIn.event.mapper.EventMapper
import de.proveo.wwt.logic.ejb.dataIn.event.mapper.FacadeWrapper
import de.proveo.wwt.logic.ejb.state.CurrentStateFacadeStruct
import de.proveo.eventbase.EventConstants
import de.proveo.event.util.efm.EFMEventUtil

/**
 * Common base class for DraleTo event mapper
 */

class BaseDraleToEventMapper implements EventMapper {

	// Engine state parameters
	protected final static int MOTOR_STATE_MODEL_ID = 2010
	/**
	 * Current engine states may be any of these three IDs, but evaluateEngineStatusModel only ever
	 * returns ON or OFF.
	 */
	protected final static int MOTOR_OFF_STATE_ID = 2011
	protected final static int MOTOR_ON_STATE_ID = 2012
	protected final static int MOTOR_RUNS_UNNECESSARY_STATE_ID = 2013

	// Operation state parameters
	protected final static int OPERATION_STATE_MODEL_ID = 2050
	/**
	 * STANDBY is recognised as a stored operation state, but evaluateOpeationStatusModel never
	 * returns it.
	 */
	protected final static int OPERATION_AVAILABLE_STATE_ID = 2054
	protected final static int OPERATION_WORK_STATE_ID = 2053
	protected final static int OPERATION_DRIVE_STATE_ID = 2052
	protected final static int OPERATION_STANDBY_STATE_ID = 2055

	/**
	 * Evaluates if the background device (engine, ECU) is on
	 * @return TRUE, if the device is running, FALSE, if the engine is on but the background device is off, null, if no information about engine state is available
	 */
	public Boolean isEngineOnCondition(Map eventParameters) {
		// A null here makes evaluateEngineStatusModel return null, so the engine state model is
		// left untouched.
		return null
	}

	/**
	 * Evaluates if vehicle is working
	 * @return TRUE, if the vehicle is working, FALSE, if not, null, if it is not necessary to change the state
	 */
	public Boolean isWorkCondition(Map eventParameters) {
		// Null here together with a null from isDriveCondition makes evaluateOpeationStatusModel
		// return null, so no operation event is emitted.
		return null
	}

	/**
	 * Evaluates if vehicle is driving
	 * @return TRUE, if the vehicle is driving, FALSE, if not, null, if it is not necessary to change the state
	 */
	public Boolean isDriveCondition(Map eventParameters) {
		return null
	}

	/**
	 * Gets measurement type for distance
	 * @return Type ID, or null, if no distance measurement shall be reported
	 */
	public Integer getDistanceMeasurementType() {
		// With a null type, createPositionEvent adds no measurement attributes and never calls
		// isDistanceUpdateNecessary.
		return null
	}

	/**
	 * Gets the threshold for distance value update. Reports about distance only if the difference to last known value is larger, than the threshold
	 * @return Threshold
	 */
	public Integer getDistanceMeasruementUpdateThreshold() {
		// isDistanceUpdateNecessary uses a strict greater-than, so a change of exactly 10000 is
		// not reported.
		return 10000
	}

	/**
	 * Create EFM events from parameters. Try to evaluate if there is a reason for an operation state change
	 * @param eventParameters Parameters, extracted from event data
	 * @param metainfo Information, extracted from event header
	 * @param facadeWrapper Facade wrapper object used for rule decision
	 * @return List of EFM event data. Return empty list, if no change is necessary
	 */
	public List createEFMevents( Map eventParameters, Map metainfo, FacadeWrapper facadeWrapper  )
	{
		List<Properties> ret = []

		// An empty parameter map yields an empty list without any facade lookups.
		if (eventParameters.isEmpty() == false) {
			createPositionEvent(ret, eventParameters, metainfo, facadeWrapper)

			// Runs after the position call, so any position event comes before the state events in
			// the returned list.
			createStatusModelEvents(ret,eventParameters, metainfo, facadeWrapper)

		}

		return ret
	}

	/**
	 * For given currently known engine state, new engine state parameters and information about engine state, decide if there is necessary to send a new state to process engine
	 * @param currentMotorState currently known engine state in the system
	 * @param motorOn current engine state, valid only, if there is no reason to set (work, drive) state of vehicle
	 * @return null, if state doesn't need to be changed, or state model value otherwise.
	 */
	public Integer evaluateEngineStatusModel( CurrentStateFacadeStruct currentMotorState, Boolean motorOn ) {


		// don't adjust state model if no information about engine state is available
		if (motorOn == null) {
			return null
		}

		// first time
		if (currentMotorState == null) {
			// No stored engine state yet, so the state is taken directly from motorOn.
			if ( motorOn ) {
				return MOTOR_ON_STATE_ID
			} else {
				return MOTOR_OFF_STATE_ID
			}
		}

		def stateID = currentMotorState.getStateId()
		// Groovy's in on a plain Integer tests equality, so this is the same as stateID ==
		// MOTOR_OFF_STATE_ID.
		if (stateID in MOTOR_OFF_STATE_ID) {
			if (motorOn==true) {
				return MOTOR_ON_STATE_ID
			}
		} else if (stateID in MOTOR_ON_STATE_ID || stateID in MOTOR_RUNS_UNNECESSARY_STATE_ID) {
			// ON and RUNS_UNNECESSARY both fall back to OFF when the engine is reported off. A
			// motorOn of true keeps either one unchanged.
			if (motorOn==false) {
				return MOTOR_OFF_STATE_ID
			}
		}

		// Also reached for a stored state outside the three engine IDs, which this method never
		// changes.
		return null
	}

	/**
	 * For given currently known operation state, new work and drive condition, decide if there is necessary to send a new state to process operation
	 * @param currentOperationState current operation state, known in the system
	 * @param workCondition information, if vehicle is working
	 * @param driveCondition information, if vehicle is driving
	 * @return null, if state doesn't need to be changed, or state model value otherwise.
	 */
	public Integer evaluateOpeationStatusModel( CurrentStateFacadeStruct currentOperationState, Boolean workCondition, Boolean driveCondition ) {

		// no information about work and drive state
		if (workCondition==null && driveCondition==null) {
			return null
		}

		// in case of half-known situation, set the missed parameter to "false"
		if (workCondition==null) {
			// Only one condition can still be null here. The else-if leaves driveCondition alone
			// when workCondition was the null one; for example, work=null and drive=true become
			// work=false and drive=true.
			workCondition = false
		} else if (driveCondition == null) {
			driveCondition=false
		}

		// first time
		if (currentOperationState==null) {
			// Work takes priority over drive when both are true.
			if (workCondition) {
				return OPERATION_WORK_STATE_ID
			} else if (driveCondition) {
				return OPERATION_DRIVE_STATE_ID
			} else {
				return OPERATION_AVAILABLE_STATE_ID
			}
		}

		// only possible state change - to work or to drive mode
		def stateID = currentOperationState.getStateId()
		// From AVAILABLE or STANDBY, two false conditions keep the current state.
		if (stateID in OPERATION_AVAILABLE_STATE_ID || stateID in OPERATION_STANDBY_STATE_ID) {
			if (workCondition==true) {
				return OPERATION_WORK_STATE_ID
			} else if (driveCondition == true) {
				return OPERATION_DRIVE_STATE_ID
			}
		} else if (stateID in OPERATION_WORK_STATE_ID) {
			// A stored WORK state stays WORK while workCondition is true, even if driving is also
			// reported. Example: stored WORK, work=false, drive=true gives DRIVE.
			if (workCondition==false && driveCondition == true) {
				return OPERATION_DRIVE_STATE_ID
			} else if (workCondition==false && driveCondition == false) {
				return OPERATION_AVAILABLE_STATE_ID
			}
		} else if (stateID in OPERATION_DRIVE_STATE_ID) {
			// Work overrides drive, so stored DRIVE with work=true and drive=true switches to
			// WORK.
			if (workCondition==true) {
				return OPERATION_WORK_STATE_ID
			} else if (workCondition==false && driveCondition == false) {
				return OPERATION_AVAILABLE_STATE_ID
			}
		}

		// Stored states other than the four operation IDs leave the state unchanged, as do
		// combinations that match no branch.
		return null
	}

	/**
	 * Evaluates if vehicle status model has change
	 * @param efmEvents List of EFM events, where a new status model event shall be adedd
	 * @param eventParameters Parameters, extracted from event data
	 * @param metainfo Information, extracted from event header
	 * @param facadeWrapper Facade wrapper object used for rule decision
	 */
	public void createStatusModelEvents(List<Properties> efmEvents, Map eventParameters, Map metainfo, FacadeWrapper facadeWrapper) {

		// The first ID is used for the state lookups, while the whole list is passed to
		// addGeneralParameters. The list must therefore hold at least one ID.
		List<Long> efmUnitIds = metainfo.get("efm.unitIds")

		// determine engine state
		Boolean motorOn = isEngineOnCondition(eventParameters)
		// Reads the stored engine state for the first unit; a null result is treated as a
		// first-time decision.
		CurrentStateFacadeStruct currentState = facadeWrapper.getCurrentStateFacade().getCurrentState(efmUnitIds.get(0), MOTOR_STATE_MODEL_ID)

		Integer newState = evaluateEngineStatusModel(currentState, motorOn)
		if (newState!=null) {
			Properties event = new Properties()
			// Each status event gets the event timestamp, cast to Long, as its time.
			EFMEventUtil.addGeneralParameters(event, efmUnitIds, (Long)eventParameters.get("timestamp"))
			event.setProperty(EventConstants.ATTRIBUTE_STATEMODEL, Integer.toString(MOTOR_STATE_MODEL_ID))
			event.setProperty(EventConstants.ATTRIBUTE_STATEID, Integer.toString(newState))

			efmEvents.add(event)
		}

		// now check, if operation state shall be changed

		Boolean workCondition = isWorkCondition(eventParameters)
		Boolean driveCondition = isDriveCondition(eventParameters)

		currentState = facadeWrapper.getCurrentStateFacade().getCurrentState(efmUnitIds.get(0), OPERATION_STATE_MODEL_ID)

		// This decision is independent of the engine decision above. One call can therefore add
		// zero, one or two state events.
		newState = evaluateOpeationStatusModel( currentState, workCondition, driveCondition )
		if (newState!=null) {
			Properties event = new Properties()
			EFMEventUtil.addGeneralParameters(event, efmUnitIds, (Long)eventParameters.get("timestamp"))
			event.setProperty(EventConstants.ATTRIBUTE_STATEMODEL, Integer.toString(OPERATION_STATE_MODEL_ID))
			event.setProperty(EventConstants.ATTRIBUTE_STATEID, Integer.toString(newState))

			efmEvents.add(event)
		}

	}


	/**
	 * Creates EFM POSITION and MEASUREMENT events, if information about position, or measurement value like distance is available
	 * @param efmEvents List of EFM events, where a new event shall be added, if necessary
	 * @param eventParameters Parameters, extracted from event data
	 * @param metainfo Information, extracted from event header
	 * @param facadeWrapper Facade wrapper object used for rule decision
	 * @return EFM position event, if such event was created, or NULL otherwise
	 */
	public Properties createPositionEvent(List<Properties> efmEvents, Map eventParameters, Map metainfo, FacadeWrapper facadeWrapper) {
		Properties event = null

		// position
		if (eventParameters.containsKey("rmc")) {

			List<Long> efmUnitIds = metainfo.get("efm.unitIds")
			event = new Properties()
			// The position event takes the same unit IDs and timestamp as the status events.
			EFMEventUtil.addGeneralParameters(event, efmUnitIds, (Long)eventParameters.get("timestamp"))

			event.setProperty(EventConstants.ATTRIBUTE_GEO_TRUSTED, "1")
			event.setProperty(EventConstants.ATTRIBUTE_GEO_RMC, (String)eventParameters.get("rmc"))
			event.setProperty(EventConstants.ATTRIBUTE_GEO_GGA, (String)eventParameters.get("gga"))

			event.setProperty(EventConstants.ATTRIBUTE_GEO_REASON, Integer.toString(eventParameters.get("triggerReason")))

			// Distance is attached only when a measurement type is configured, the key is present
			// and the threshold check passes. A distance without an rmc key is never reported,
			// because this block is reached only for position events.
			if (getDistanceMeasurementType()!=null && eventParameters.containsKey("gps.distance") && isDistanceUpdateNecessary( efmUnitIds, eventParameters.get("gps.distance"), facadeWrapper )) {
				event.setProperty(EventConstants.ATTRIBUTE_MEASUREMENT_TYPE, Integer.toString(getDistanceMeasurementType()))
				event.setProperty(EventConstants.ATTRIBUTE_MEASUREMENT_VALUE, Long.toString(eventParameters.get("gps.distance")))
			}

			efmEvents.add(event)
		}

		// Null when the parameters held no rmc key.
		return event
	}

	/**
	 * Evaluates, if it is necessary to send the passed distance value as new distance value for measurement type, configured in method getDistanceMeasurementType()
	 * This method calls method getDistanceMeasruementUpdateThreshold() also to determine, how much the distance has changed
	 * @param efmUnitIds Unit ID(s) to determine the current stored measurement value
	 * @param distance New distance
	 * @param facadeWrapper Facade wrapper for EFM calls
	 * @return true, if the new value shall be sent, or false otherwise
	 */
	boolean isDistanceUpdateNecessary(List<Long> efmUnitIds, Long distance, FacadeWrapper facadeWrapper) {

		// value not set
		if (distance==null) {
			// A missing distance is never sent.
			return false
		}

		// no threshold - send value always
		Integer threshold = getDistanceMeasruementUpdateThreshold()
		if (threshold==null) {
			// A null threshold disables the comparison, so every distance is sent.
			return true
		}

		// value not received so far
		MeasurementCache measurementCache = facadeWrapper.getMeasurementFacade().getMeasurementCacheByUnitAndType( efmUnitIds.get(0), getDistanceMeasurementType() )
		// No cached value yet for this unit and measurement type, so the first distance is always
		// sent.
		if (measurementCache==null) {
			return true
		}

		// Example with the default threshold: a cached 50000 and a new 61000 give a difference of
		// 11000, which exceeds 10000, so the result is true. A new 58000 gives 8000, so the result
		// is false.
		Long diff = Math.abs(measurementCache.getValue() - distance.longValue())
		return diff > threshold.intValue()
	}
}
