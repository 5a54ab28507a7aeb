package norlevex

import de.proveo.eventbase.EventConstants
import de.proveo.event.util.efm.EFMEventUtil
import de.proveo.wwt.logic.ejb.dataIn.event.mapper.EventMapper
import de.proveo.wwt.logic.ejb.dataIn.event.mapper.FacadeWrapper

import java.text.MessageFormat

/**
 * This implements translation from raw data into EFM events.
 * AN1 is the fuel level measurement.
 */
class NorleVexAnalogFuelLevelMapping implements EventMapper {


	/**
	 * Measurement type code set on every liter event that createEvent builds.
	 */
	private static final int MEASUREMENT_TYPE = 310
	/**
	 * Tank capacity in liters: the full-scale value for the voltage conversion and the divisor for
	 * the fill fraction.
	 */
	private static final float MAX_LITERS = 460

	/**
	 * Used to format the Float value to a String for the measurement value with exactly two digits after the decimal point.
	 */
	private static final ThreadLocal<MessageFormat> twoDigitsFormat = ThreadLocal.withInitial { new MessageFormat('{0,number,#0.00}', Locale.US) }

	/**
	 * Maps the AN1 reading linearly from the 0.4508–3.895 V range onto 0–460 liters. Example:
	 * value1 = 2 gives delta 1.5492, times 460 / 3.4442 ≈ 133.56, so about 206.91 l. Readings
	 * below the minimum give negative liters; a record without AN1 gives null.
	 */
	Float calculateLiquidLevelLiterAnalog(Double value1, Double value2) {
		if (value1 == null) {
			return null
		}
		//Min: 0,4508V Max: 3,895V Contents: 460l
		Double minimum = 0.4508 //voltage
		Double maximum = 3.895 //voltage
		Float measurement = value1
		def delta = measurement - minimum

		//Contents / (Max. Voltage - Min. Voltage) * Delta (Measurement - Zero) [Analog]
		Float literValue = MAX_LITERS / (maximum - minimum) * delta

		return literValue
	}

	Float calculateFuelLevelPercentage(float fuelLiters) {
		// Returns a fraction from 0 to 1, not a percent: 206.91 l gives about 0.45.
		return fuelLiters / MAX_LITERS
	}

	@Override
	List createEFMevents(Map eventParameters, Map metainfo, FacadeWrapper facadeWrapper) {
		def events = new ArrayList()
		// A null list returns null, not an empty list; an empty list still yields events.
		List<Long> efmUnitIds = metainfo.get("efm.unitIds")
		//no efm unit ids - no events
		if (efmUnitIds == null) {
			return null
		}

		def recordIndex = 0
		Boolean recordAvailable = true
		// Records are keyed by a zero-based index prefix ("0.timestamp", "1.timestamp", …). The
		// loop stops at the first index without a timestamp, so records after a gap are never
		// read.
		while (recordAvailable) {
			recordAvailable = eventParameters.containsKey(recordIndex + ".timestamp")
			if (recordAvailable) {
				Double AN1 = getAN(eventParameters, recordIndex, 1) //one-based
				Double AN2 = getAN(eventParameters, recordIndex, 2) //one-based

				Float liquidLevelLiters = calculateLiquidLevelLiterAnalog(AN1, AN2)
				Properties event = createEvent(efmUnitIds, eventParameters, recordIndex, MEASUREMENT_TYPE, liquidLevelLiters)
				if (event != null) {
					events.add(event)
				}
				// The status event is added only when a liter value exists, so each record adds at
				// most one measurement event and one status event.
				if (liquidLevelLiters != null) {
					Float fuelLevelPercentage = calculateFuelLevelPercentage(liquidLevelLiters)
					Properties eventFuelLevelStatus = createEventFuelLevelStatus(efmUnitIds, eventParameters, recordIndex, fuelLevelPercentage)
					if (eventFuelLevelStatus != null) {
						events.add(eventFuelLevelStatus)
					}
				}
				recordIndex++
			}
		}
		return events
	}

	Properties createEventFuelLevelStatus(List<Long> efmUnitIds, Map eventParameters, int recordIndex, Float liquidLevelPercentage) {
		if (liquidLevelPercentage == null) {
			return null
		}
		Properties event = new Properties()
		EFMEventUtil.addGeneralParameters(event, efmUnitIds, (Long) eventParameters.get(recordIndex + ".timestamp"))
		// The state model is fixed, and every state id that getFuelStatus returns lies in
		// 2030–2039.
		event.setProperty(EventConstants.ATTRIBUTE_STATEMODEL, "2030")

		event.setProperty(EventConstants.ATTRIBUTE_STATEID, Integer.toString(getFuelStatus(liquidLevelPercentage)))
		return event
	}

	/**
	 * Picks one state per 10% band, with lower bounds inclusive: 0.45 falls below 0.50 and gives
	 * 2034. Negative fractions give 2030, and anything from 0.90 up, including over 1, gives 2039.
	 */
	int getFuelStatus(Float percentage) {
		Integer fuelStatus
		if (percentage < 0.10) {
			fuelStatus = 2030
		} else if (percentage < 0.20) {
			fuelStatus = 2031
		} else if (percentage < 0.30) {
			fuelStatus = 2032
		} else if (percentage < 0.40) {
			fuelStatus = 2033
		} else if (percentage < 0.50) {
			fuelStatus = 2034
		} else if (percentage < 0.60) {
			fuelStatus = 2035
		} else if (percentage < 0.70) {
			fuelStatus = 2036
		} else if (percentage < 0.80) {
			fuelStatus = 2037
		} else if (percentage < 0.90) {
			fuelStatus = 2038
		} else {
			fuelStatus = 2039
		}
		return fuelStatus
	}

	Double getAN(Map eventParameters, int recordIndex, int number) {
		// The cast expects the voltage, a Double, or null under keys like "0.an1".
		return (Double) eventParameters.get(recordIndex + ".an" + number)
	}


	Properties createEvent(List<Long> efmUnitIds, Map eventParameters, int recordIndex, int measurementType, Float liquidLevelLiters) {
		if (liquidLevelLiters == null) {
			return null
		}
		Properties event = new Properties()
		// The event uses the timestamp of the same record index.
		EFMEventUtil.addGeneralParameters(event, efmUnitIds, (Long) eventParameters.get(recordIndex + ".timestamp"))
		event.setProperty(EventConstants.ATTRIBUTE_MEASUREMENT_TYPE, Integer.toString(measurementType))
		Object[] values = new Object[1]
		values[0] = liquidLevelLiters
		// Formats with US locale and exactly two decimals, so 206.908 becomes "206.91".
		String mValueStr = twoDigitsFormat.get().format(values)
		event.setProperty(EventConstants.ATTRIBUTE_MEASUREMENT_VALUE, mValueStr)
		return event
	}
}
