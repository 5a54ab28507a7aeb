/*
 * Converts a batch of numbered device record parameters (keys such as "0.timestamp" or
 * "1.latitude") into a list of Properties events. createEFMevents first regroups the parameters by
 * timestamp and stores the result back into the same map under "timestampBasedMap", where
 * createPositionEvent later reads it, so that step must come before any record is mapped. If there
 * are no unit ids, the batch yields one zero-conf event. Otherwise records 0, 1, 2 and so on are
 * mapped in turn into position, motor and operation status, voltage and speed-band events, each
 * followed by an optional keep-alive. Current-state, last-position and keep-alive lookups through
 * the facades suppress events that would repeat what is already stored.
 */
package norlevex

import de.proveo.util.geo.GPSPosition
import de.proveo.wwt.datamodel.geo.GdataCache
import de.proveo.wwt.logic.ejb.dataIn.event.mapper.EventMapper
import de.proveo.wwt.logic.ejb.dataIn.event.mapper.FacadeWrapper
import de.proveo.wwt.logic.ejb.state.CurrentStateFacadeLocal
import de.proveo.wwt.logic.ejb.state.CurrentStateFacadeStruct
import de.proveo.event.util.efm.EFMEventUtil
import de.proveo.eventbase.EventConstants

import java.text.MessageFormat

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

class NorleVexEventMapper implements EventMapper {

	private static final Log log = LogFactory.getLog(NorleVexEventMapper)

	/**
	 * Locale.US forces a '.' decimal separator, and the pattern gives two decimals, so 12.3456
	 * becomes "12.35" and 7 becomes "7.00". Each thread has its own, as
	 * a MessageFormat must not be shared.
	 */
	protected static final ThreadLocal<MessageFormat> twoDigitsFormat = ThreadLocal.withInitial { new MessageFormat("{0,number,#0.00}", Locale.US) }
	
	/**
	 * Read in createEFMeventsFromRecords; while false, a failing record aborts the whole batch
	 * instead of being logged and skipped.
	 */
	private static final boolean 	IGNORE_MAPPING_ERROR         	= false
	/**
	 * Compared against the raw ".speed" parameter, in the same unit that createMotionMeasurements
	 * converts from knots.
	 */
	private static final double	    DRIVE_MODE_SPEED_THRESHOLD   	= 2.7
	/**
	 * 900000 ms, compared in isNewKeepAliveNecessary.
	 */
	private static final int    	KEEP_ALIVE_EVENT_INTERVAL		= 15*60*1000	// 15 Minutes

	public NorleVexEventMapper() {
	}

	public List createEFMevents(Map eventParameters, Map metainfo, FacadeWrapper facadeWrapper) throws Exception {
		List events = new ArrayList()
		List efmUnitIds =  metainfo.get('efm.unitIds')
		// The regrouping is built before any record is read and is put into the caller's map,
		// because createPositionEvent has only eventParameters to find it in.
		Map timestampBasedMap = buildTimestampMap(eventParameters)
		eventParameters.put("timestampBasedMap", timestampBasedMap)
		try {
			if (efmUnitIds == null) {
				// Zero-conf path: with no unit ids, no record is mapped and only this single event
				// is returned.
				Long firstTimestamp = findFirstTimestamp(timestampBasedMap)
				Properties zeroConfEvent = new Properties()
				EFMEventUtil.addZeroConfParameters(zeroConfEvent,firstTimestamp,metainfo)
				events.add(zeroConfEvent)
			} else {
				int index = 0
				Boolean recordAvailable = Boolean.TRUE
				// Scans indexes upward and stops at the first index without a timestamp, so with
				// records 0, 1 and 3 only 0 and 1 are mapped.
				while (recordAvailable) {
					recordAvailable = eventParameters.containsKey(index + ".timestamp")
					if (recordAvailable) {
						events.addAll(createEFMeventsFromRecords(index, eventParameters, metainfo, facadeWrapper))
						// The keep-alive check uses this record's own timestamp, so it runs once
						// per record.
						Properties keepAliveEvent = createKeepAliveEvent((Long) eventParameters.get(index + ".timestamp"), metainfo, facadeWrapper)
						if (keepAliveEvent != null)
							events.add(keepAliveEvent)
						index++
					}
				}
			}
		} catch (Exception ex) {
			// Logged and rethrown unchanged, so the caller still receives the failure and no
			// partial list.
			log.error("createEFMevents()", ex)
			throw ex
		}
		return events
	}

	/**
	 * Asks the keep-alive facade for the first unit id's last keep-alive time and returns an event
	 * carrying only the general parameters, or null when none is due.
	 */
	public Properties createKeepAliveEvent(long firstTimestamp, Map metainfo, FacadeWrapper facadeWrapper) {
		List efmUnitIds =  metainfo.get('efm.unitIds')
		Long lastKeepAlive = facadeWrapper.getKeepAliveOutFacade().getLastKeepAliveTimestamp(efmUnitIds.get(0))
		if (isNewKeepAliveNecessary(lastKeepAlive, firstTimestamp)) {
			Properties keepAliveEvent = new Properties()
			EFMEventUtil.addGeneralParameters(keepAliveEvent,efmUnitIds,firstTimestamp)
			return keepAliveEvent
		}
		return null
	}

	/**
	 * A unit with no keep-alive on record always gets one. Otherwise the gap must strictly exceed
	 * the interval: last 1000000 and event 1900000 give 900000, which is false, while 1900001
	 * gives true.
	 */
	public boolean isNewKeepAliveNecessary(Long lastKeepAlive, long eventTimestamp) {
		if (lastKeepAlive == null)
			return Boolean.TRUE
		Long diff = eventTimestamp - lastKeepAlive.longValue()
		return (diff > KEEP_ALIVE_EVENT_INTERVAL)
	}

	/**
	 * Takes the smallest key of the timestamp map, the earliest record time; an empty map makes
	 * keys.get(0) throw.
	 */
	public long findFirstTimestamp(Map eventParameters) {
		ArrayList keys = new ArrayList(eventParameters.keySet())
		Collections.sort(keys)
		return keys.get(0)
	}

	/**
	 * Events for one record are appended in a fixed order: position, then status, then the
	 * measurements that depend on record type. The last step is skipped when the record has no
	 * type.
	 */
	public List createEFMeventsFromRecords(final int recordIndex, Map eventParameters, Map metainfo, FacadeWrapper facadeWrapper) {
		try {
			List events = new ArrayList()
			Properties geoEvent = createPositionEvent(recordIndex, eventParameters, metainfo, facadeWrapper)
			if (geoEvent != null) 
				events.add(geoEvent)
			createStatusEvents(recordIndex, events, eventParameters, metainfo, facadeWrapper.getCurrentStateFacade())
			if (eventParameters.containsKey( recordIndex + ".norlevex.recordType")) {
				createAnalogMeasurments(recordIndex, events, eventParameters, metainfo)
				createMotionMeasurements(recordIndex, events, eventParameters, metainfo)
			}
			return events
		} catch (Exception ex) {
			// With the flag false, the exception propagates through createEFMevents and fails the
			// whole batch.
			if (IGNORE_MAPPING_ERROR) {
				log.error("createEFMeventsFromRecords", ex)
				return Collections.EMPTY_LIST
			} else {
				throw ex
			}
		}
	}

		
	/**
	 * Record type 8 reads sensors lls1 to lls4 as measurement types 80 to 83, and type 9 reads
	 * lls5 to lls8 as types 90 to 93. Any other type returns without adding events.
	 */
	void createLLSSensorMeasurement(final int recordIndex, List efmEvents, Map eventParameters, Map metainfo) {
		Integer recordType = eventParameters.get( recordIndex + ".norlevex.recordType")
		Integer firstSensorNumber = null
		switch (recordType) {
		case 8:
			firstSensorNumber = 1
			break
		case 9:
			firstSensorNumber = 5
			break
		default:
			return
		}
		List efmUnitIds =  metainfo.get("efm.unitIds")
		Properties generalEvent = new Properties()
		EFMEventUtil.addGeneralParameters(generalEvent, efmUnitIds, (Long) eventParameters.get( recordIndex + ".timestamp"))
		Integer mType = recordType * 10
		Number  mValue = eventParameters.get(recordIndex + ".lls" + firstSensorNumber)
		// Each measurement is a clone of the general event, so the four events share the unit ids
		// and timestamp but not the measurement fields.
		Properties mEvent = generalEvent.clone()
		mEvent.setProperty(EventConstants.ATTRIBUTE_MEASUREMENT_TYPE, Integer.toString(mType))
		mEvent.setProperty(EventConstants.ATTRIBUTE_MEASUREMENT_VALUE, mValue)
		efmEvents.add(mEvent)
		mType = recordType * 10 + 1
		mValue = eventParameters.get(recordIndex + ".lls" + (firstSensorNumber+1))
		mEvent = generalEvent.clone()
		mEvent.setProperty(EventConstants.ATTRIBUTE_MEASUREMENT_TYPE, Integer.toString(mType))
		mEvent.setProperty(EventConstants.ATTRIBUTE_MEASUREMENT_VALUE, mValue)
		efmEvents.add(mEvent)
		mType = recordType * 10 + 2
		mValue = eventParameters.get(recordIndex + ".lls" + (firstSensorNumber+2))
		mEvent = generalEvent.clone()
		mEvent.setProperty(EventConstants.ATTRIBUTE_MEASUREMENT_TYPE, Integer.toString(mType))
		mEvent.setProperty(EventConstants.ATTRIBUTE_MEASUREMENT_VALUE, mValue)
		efmEvents.add(mEvent)
		mType = recordType * 10 + 3
		mValue = eventParameters.get(recordIndex + ".lls" + (firstSensorNumber+3))
		mEvent = generalEvent.clone()
		mEvent.setProperty(EventConstants.ATTRIBUTE_MEASUREMENT_TYPE, Integer.toString(mType))
		mEvent.setProperty(EventConstants.ATTRIBUTE_MEASUREMENT_VALUE, mValue)
		efmEvents.add(mEvent)
	}
	
	/**
	 * Types 2, 3, 5 and 7 each emit two measurements from consecutive counters. For type 5,
	 * counter5 becomes type 50 and counter6 becomes type 51. Other types add nothing.
	 */
	void createCounterMeasurements(final int recordIndex, List efmEvents, Map eventParameters, Map metainfo) {
		Integer recordType = eventParameters.get( recordIndex + ".norlevex.recordType")
		switch (recordType) {
			case 2:
			case 3:
			case 5:
			case 7:
				List efmUnitIds =  metainfo.get("efm.unitIds")
				Properties generalEvent = new Properties()
				EFMEventUtil.addGeneralParameters(generalEvent, efmUnitIds, (Long) eventParameters.get( recordIndex + ".timestamp"))
				Integer mType = recordType * 10
				Number  mValue = eventParameters.get(recordIndex + ".counter" +  recordType)
				Properties mEvent = generalEvent.clone()
				mEvent.setProperty(EventConstants.ATTRIBUTE_MEASUREMENT_TYPE, Integer.toString(mType))
				mEvent.setProperty(EventConstants.ATTRIBUTE_MEASUREMENT_VALUE, mValue)
				efmEvents.add(mEvent)
				mType = recordType * 10 + 1
				mValue = eventParameters.get(recordIndex + ".counter" + (recordType+1))
				mEvent = generalEvent.clone()
				mEvent.setProperty(EventConstants.ATTRIBUTE_MEASUREMENT_TYPE, Integer.toString(mType))
				mEvent.setProperty(EventConstants.ATTRIBUTE_MEASUREMENT_VALUE, mValue)
				efmEvents.add(mEvent)
		}
	}
	

	/**
	 * Only record type 6 produces a message, of message type 5, carrying the raw ".onewire" value.
	 * The record type must be present, because equals is called on it.
	 */
	void createOneWireMessage(int recordIndex, List efmEvents, Map eventParameters, Map metainfo) {
		if (eventParameters.get( recordIndex + ".norlevex.recordType").equals(6)) {
			List efmUnitIds =  metainfo.get("efm.unitIds")
			Properties event = new Properties()
			EFMEventUtil.addGeneralParameters(event, efmUnitIds, (Long) eventParameters.get( recordIndex + ".timestamp"))
			event.setProperty(EventConstants.ATTRIBUTE_SCANMANMESSAGE_TYPE, 5)
			event.setProperty(EventConstants.ATTRIBUTE_SCANMANMESSAGE_INFO, eventParameters.get(recordIndex + ".onewire"))
			efmEvents.add(event)
		}
	}

	/**
	 * Picks a state in model 5000 from the speed in km/h: below 30 gives 5001, 30 up to below 40
	 * gives 5010, and 40 or more gives 5040. The passed event is changed and appended.
	 */
	void createOverspeedStatusEvent(double speed, List efmEvents, Properties event) {
		Integer status = null
		if (speed < 30.0)
			status = 5001
		else if (speed < 40.0)
			status = 5010
		else
			status = 5040

		event.setProperty(EventConstants.ATTRIBUTE_STATEMODEL, "5000")
		event.setProperty(EventConstants.ATTRIBUTE_STATEID, Integer.toString(status))
		efmEvents.add(event)
	}
	
	/**
	 * Type 4 records only. For example, 20 knots times 1.852 is 37.04 km/h, which falls in the
	 * 5010 band.
	 */
	void createMotionMeasurements(int recordIndex, List efmEvents, Map eventParameters, Map metainfo) {
		if (eventParameters.get( recordIndex + ".norlevex.recordType").equals(4)) {
			List efmUnitIds =  metainfo.get("efm.unitIds")
			Properties generalEvent = new Properties()
			EFMEventUtil.addGeneralParameters(generalEvent, efmUnitIds, (Long) eventParameters.get( recordIndex + ".timestamp"))
			Double  speed = eventParameters.get(recordIndex + ".speed")
			// knots to km/h
			def speedKmh = speed * 1.852
			createOverspeedStatusEvent(speedKmh, efmEvents, generalEvent.clone())
		}
	}
	
	/**
	 * Type 1 records carry the supply voltage as measurement type 12, formatted with two decimals,
	 * so 12.3456 is sent as "12.35".
	 */
	void createAnalogMeasurments(final int recordIndex, List efmEvents, Map eventParameters, Map metainfo) {
		if (eventParameters.get(recordIndex + ".norlevex.recordType").equals(1)) {
			List efmUnitIds =  metainfo.get("efm.unitIds")
			Properties generalEvent = new Properties()
			EFMEventUtil.addGeneralParameters(generalEvent, efmUnitIds, (Long) eventParameters.get(recordIndex + ".timestamp"))
			Integer mType = 12
			Number  mValue = eventParameters.get(recordIndex + ".powersupply.voltage")
			Properties mEvent = generalEvent.clone()
			Object[] formatArgs = new Object[1]
			formatArgs[0] = mValue
			String mValueStr = twoDigitsFormat.get().format(formatArgs)
			mEvent.setProperty(EventConstants.ATTRIBUTE_MEASUREMENT_TYPE, Integer.toString(mType))
			mEvent.setProperty(EventConstants.ATTRIBUTE_MEASUREMENT_VALUE, mValueStr)
			efmEvents.add(mEvent)
		}
	}
	
	/**
	 * An unknown current state always allows an update. A changed state is accepted only for 2013
	 * to 2011, 2011 to 2012 and 2012 to 2011, and an unchanged state never is. 2013 to 2012 is
	 * handled separately by createStatusEvents.
	 */
	boolean isStatusUpdateNecessary(CurrentStateFacadeStruct currentState, int newStatus) {
		if (currentState == null)
			return Boolean.TRUE
		if (currentState.getStateId() != newStatus) {
			if (currentState.getStateId() == 2013 && newStatus == 2011)
				return Boolean.TRUE
			if (currentState.getStateId() == 2011 && newStatus == 2012)
				return Boolean.TRUE
			if (currentState.getStateId() == 2012 && newStatus == 2011)
				return Boolean.TRUE
		}
		return Boolean.FALSE
	}

	/**
	 * The engine counts as running only when "in0" is Boolean.TRUE, and the key must exist,
	 * because equals is called on its value.
	 */
	boolean isEngineRunning(int recordIndex, Map eventParameters) {
		return eventParameters.get(recordIndex + ".in0").equals(Boolean.TRUE)
	}

	/**
	 * Used only in trace messages, so a missing state prints as "null".
	 */
	String toStringStateId(CurrentStateFacadeStruct currentStateStruct) {
		if (currentStateStruct == null)
			return "null"
		return currentStateStruct.getStateId()
	}
	
	/**
	 * Emits a motor event in model 2010 (2012 running, 2011 off) and an operation event in model
	 * 2050. Both are compared against the unit's stored states before they are added.
	 */
	void createStatusEvents(int recordIndex, List efmEvents, Map eventParameters, Map metainfo, CurrentStateFacadeLocal currentStateFacade) {
		List efmUnitIds =  metainfo.get("efm.unitIds")
		Properties generalEvent = new Properties()
		EFMEventUtil.addGeneralParameters(generalEvent, efmUnitIds, (Long) eventParameters.get(recordIndex + ".timestamp"))
		Properties motorStatusEvent = null
		Integer stateModel = 2010
		Integer motorStatus = isEngineRunning(recordIndex, eventParameters) ? 2012 : 2011
		// State model 2010 is queried for the first unit id only. Later lookups and events use the
		// same unit.
		CurrentStateFacadeStruct currentMotorState = currentStateFacade.getCurrentState(efmUnitIds.get(0), stateModel)
		if (log.isTraceEnabled())
			log.trace("untid: " + efmUnitIds + " currentMotorState:" + toStringStateId(currentMotorState) + " newMotorStatus=" + motorStatus)
		if (isStatusUpdateNecessary(currentMotorState, motorStatus)) {
			motorStatusEvent = generalEvent.clone()
			motorStatusEvent.setProperty(EventConstants.ATTRIBUTE_STATEMODEL, Integer.toString(stateModel))
			motorStatusEvent.setProperty(EventConstants.ATTRIBUTE_STATEID, Integer.toString(motorStatus))
		}
		stateModel = 2050
		CurrentStateFacadeStruct currentOperationState = currentStateFacade.getCurrentState(efmUnitIds.get(0), stateModel)
		Integer operationStatus = null 
		// Operation status: "in5" set gives 2053. Otherwise the speed must exceed 2.7 with the
		// engine not off to give 2052, and everything else gives 2054.
		if (eventParameters.get(recordIndex + ".in5").equals(Boolean.TRUE))
			operationStatus = 2053
		else {
			Double speed = eventParameters.get(recordIndex + ".speed")
			if (speed != null && speed > DRIVE_MODE_SPEED_THRESHOLD && motorStatus != 2011)
				operationStatus = 2052
			else 
				operationStatus = 2054
		}
		log.trace("untid: " + efmUnitIds + " currentOperationState:" + toStringStateId(currentOperationState) + " newOperationStatus: " + operationStatus)
		if (operationStatus == 2053 || operationStatus == 2052) {
			log.trace("untid: " + efmUnitIds +  " operationStatus: " + operationStatus + " currentMotorState: " + toStringStateId(currentMotorState))
			// When the unit is busy and still stored as 2013 while in0 reports running, a 2012
			// motor event is forced, because isStatusUpdateNecessary rejects the 2013 to 2012
			// change.
			if (currentMotorState != null && currentMotorState.getStateId() == 2013 && isEngineRunning(recordIndex, eventParameters)) {
				log.trace("untid: " + efmUnitIds + " switch to runs necessarily")
				motorStatusEvent = generalEvent.clone()
				motorStatusEvent.setProperty(EventConstants.ATTRIBUTE_STATEMODEL, Integer.toString(2010))
				motorStatusEvent.setProperty(EventConstants.ATTRIBUTE_STATEID, Integer.toString(2012))
			}
		}
		// The motor event goes into the list before the operation event.
		if (motorStatusEvent != null)
			efmEvents.add(motorStatusEvent)
		// Unlike the motor state, any change of the operation state is emitted, with no transition
		// filter.
		if (currentOperationState == null || currentOperationState.getStateId() != operationStatus) {
			Properties operationStatusEvent = generalEvent.clone()
			operationStatusEvent.setProperty(EventConstants.ATTRIBUTE_STATEMODEL, Integer.toString(stateModel))
			operationStatusEvent.setProperty(EventConstants.ATTRIBUTE_STATEID, Integer.toString(operationStatus))
			efmEvents.add(operationStatusEvent)
		}
	}

	/**
	 * Returns null when the record has no latitude. It looks up the record's merged parameters
	 * through its timestamp in the regrouped map. A missing "trusted" value counts as false under
	 * Groovy truth, which produces an event marked untrusted with no NMEA data.
	 */
	public Properties createPositionEvent(final int recordIndex, final Map<String,Object> eventParameters, final Map<String,Object> metainfo, final FacadeWrapper facadeWrapper) {
		if (!eventParameters.containsKey(recordIndex + ".latitude"))
			return null
		List efmUnitIds =  metainfo.get("efm.unitIds")
		Long timestamp = eventParameters.get(recordIndex + ".timestamp")
		Map timestampBasedMap = eventParameters.get("timestampBasedMap")
		Map params = timestampBasedMap.get(timestamp)
		Properties event = new Properties()
		EFMEventUtil.addGeneralParameters(event, efmUnitIds, timestamp)
		Boolean trusted = (Boolean) params.get("trusted")
		if (trusted) {
			event.setProperty(EventConstants.ATTRIBUTE_GEO_TRUSTED, "1")
			// Writes N.rmc and N.gga into eventParameters, which the next lines read back, so this
			// call must come first.
			generatePositionRecords(recordIndex, params, eventParameters)
			event.setProperty(EventConstants.ATTRIBUTE_GEO_RMC, (String) eventParameters.get(recordIndex + ".rmc"))
			event.setProperty(EventConstants.ATTRIBUTE_GEO_GGA, (String) eventParameters.get(recordIndex + ".gga"))
			def gpsPosition = new GPSPosition((String) eventParameters.get(recordIndex + ".rmc"), (String) eventParameters.get(recordIndex + ".gga"))
			// Returns null instead of an event when the new trusted fix is too close to the cached
			// one.
			if (!isPositionUpdateNecessary(recordIndex, eventParameters, efmUnitIds, gpsPosition, facadeWrapper))
				event = null
		} else {
			event.setProperty(EventConstants.ATTRIBUTE_GEO_TRUSTED, "0")
		}
		return event
	}

	/**
	 * Threshold in whatever unit GPSPosition.getDistance returns.
	 */
	double getMinimumDistanceDuringEngineRunning() {
		return 10
	}
	
	double getMinimumDistanceDuringEngineOff() {
		return 20
	}
	
	/**
	 * No cache, or an untrusted cached position, always allows an update, and so does a negative
	 * distance. Otherwise the distance must exceed 10 while the engine runs or 20 while it is off.
	 * A move of 15 passes with the engine on and fails with it off.
	 */
	boolean isPositionUpdateNecessary(int recordIndex, Map<String,Object> eventParameters, List<Long> efmUnitIds, GPSPosition newPosition, FacadeWrapper facadeWrapper) {
		GdataCache currentGdataCache = facadeWrapper.getGdataFacade().findCacheByUnitId(efmUnitIds.get(0))
		if (currentGdataCache == null || !currentGdataCache.getTrusted())
			return Boolean.TRUE
		GPSPosition lastPosition = new GPSPosition(currentGdataCache.getRmcRec(), currentGdataCache.getGgaRec())
		Double distance = GPSPosition.getDistance(newPosition, lastPosition)
		if (distance < 0)
			return Boolean.TRUE
		Double minDistance = null
		if (isEngineRunning(recordIndex, eventParameters))
			minDistance = getMinimumDistanceDuringEngineRunning()
		else
			minDistance = getMinimumDistanceDuringEngineOff()
		return distance > minDistance
	}

	void dumpObject(String desc, def obj) {
		System.err.println(desc + ":  Object: " + obj +  " Class: " + obj.getClass() + " toString: " + obj.toString() )
	}
	
	/**
	 * Builds the NMEA field map from the timestamp-grouped parameters. timestamp, longitude and
	 * latitude are required and are read outside any try, so a missing one throws to the caller.
	 * Optional fields are added only when present, with speed and height formatted to two
	 * decimals.
	 */
	protected void generatePositionRecords(final int recordIndex, final Map<String,Object> params, final Map<String,Object> eventParameters) {
		HashMap recordMap = new HashMap<String,String>()
		
		recordMap.put("time", params.get("timestamp").toString())
		recordMap.put("longitude", params.get("longitude").toString())
		recordMap.put("latitude", params.get("latitude").toString())
		if (params.get("hdop") != null)
			recordMap.put("hdop", params.get("hdop").toString())
		if (params.get("speed") != null) {
			Object[] formatArgs = new Object[1]
			formatArgs[0] = params.get("speed")
			String mValueStr = twoDigitsFormat.get().format(formatArgs)
			recordMap.put("speed", mValueStr)
		}
		if (params.get("heading") != null)
			recordMap.put("trackMadeGood", params.get("heading").toString())
		if (params.get("height") != null) {
			Object[] formatArgs = new Object[1]
			formatArgs[0] = params.get("height")
			String mValueStr = twoDigitsFormat.get().format(formatArgs)
			recordMap.put("altitude", mValueStr)
		}
		if (params.get("satellites") != null)
			recordMap.put("sats", params.get("satellites").toString())
		// Each sentence has its own try, so a failed RMC still lets GGA be built. A failed
		// sentence leaves its key unset in eventParameters.
		try {
			String rmc = GPSPosition.createNMEArecord("RMC", recordMap)
			eventParameters.put(recordIndex + ".rmc", rmc)
		} catch (Exception ex) {
			log.error("generatePositionRecords() rmc",ex)
		}
		try {
			String gga = GPSPosition.createNMEArecord("GGA", recordMap)
			eventParameters.put(recordIndex + ".gga", gga)
		} catch (Exception ex) {
			log.error("generatePositionRecords() gga",ex)
		}
	}

	/**
	 * Pass one splits each key at its first '.', so "3.norlevex.recordType" becomes record 3 and
	 * parameter "norlevex.recordType". The stored "timestampBasedMap" key is skipped. Pass two
	 * re-keys the records by timestamp.
	 */
	public Map buildTimestampMap(final Map<String,Object> eventParameters) {
		HashMap<Integer,Map> recordsByNumber = new HashMap()
		Iterator recordParamIterator = eventParameters.keySet().iterator()
		while (recordParamIterator.hasNext()) {
			String recordNumber_paramName = recordParamIterator.next()
			if (!"timestampBasedMap".equals(recordNumber_paramName)) {
				Integer index = recordNumber_paramName.indexOf('.')
				Integer recordNumber = Integer.parseInt(recordNumber_paramName.substring(0, index))
				String recordParamName = recordNumber_paramName.substring(index+1)
				Map paramsMap = recordsByNumber.get(recordNumber)
				if (paramsMap == null) {
					paramsMap = new HashMap()
					recordsByNumber.put(recordNumber, paramsMap)
				}
				paramsMap.put(recordParamName, eventParameters.get(recordNumber_paramName))
			}
		}
		HashMap timestampMap = new HashMap<Long, Map>()
		Iterator recordMapIterator = recordsByNumber.values().iterator()
		while (recordMapIterator.hasNext()) {
			Map recordParams = recordMapIterator.next()
			Long timestamp = (Long) recordParams.get("timestamp")
			Map existingRecordParams = timestampMap.get(timestamp)
			// Records that share a timestamp are merged into one map. putAll copies the
			// earlier-iterated record over the current one, so its values win on conflicting keys,
			// and HashMap iteration order decides which record is earlier.
			if (existingRecordParams != null) {
				// merge
				recordParams.putAll(existingRecordParams)
			}
			timestampMap.put(timestamp, recordParams)
		}
		return timestampMap
	}
	

	
}
