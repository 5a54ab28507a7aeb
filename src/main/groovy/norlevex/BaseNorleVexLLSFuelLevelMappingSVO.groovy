/*
 * Maps telegram records to fuel-level events by turning two probe readings into liters through
 * lookup tables. createEFMevents walks the records in index order and keeps only records of the
 * expected record type. For each, calculateLiquidLevelLiterLLS converts both readings with
 * getLLSLiters and sums the results. isUpdateNecessary compares the sum with the cached
 * measurement, and only then are two events added: a measurement event with the liters and a
 * status event for the share of the combined table maximum. Here every table getter returns null,
 * so no liters are found and no events are produced unless those getters are overridden.
 */
package norlevex

import de.proveo.wwt.datamodel.measurement.MeasurementCache
import de.proveo.wwt.logic.ejb.dataIn.event.mapper.EventMapper
import de.proveo.wwt.logic.ejb.dataIn.event.mapper.FacadeWrapper
import de.proveo.event.util.efm.EFMEventUtil
import de.proveo.eventbase.EventConstants

import java.text.MessageFormat

import org.apache.commons.logging.Log

/**
 * Event-Mapping
 * Virtueller Sensor Tankanzeiger. Aus zwei Tankanzeigen wird eine zusammengesetzte Tankanzeige ermittelt
 */
public class BaseNorleVexLLSFuelLevelMappingSVO implements EventMapper {
	
	
	/* -----------------------------------------------------------------
	 * private definitions
	 * ----------------------------------------------------------------- */
	
	private final Log log
	

	/* -----------------------------------------------------------------
	 * constructors/finalizer
	 * ----------------------------------------------------------------- */
	public BaseNorleVexLLSFuelLevelMappingSVO(Log log) {
		this.log = log
	}
	
	/*
	 * Wie stark muss die Flüssigkeitsmenge sich mindestens ändern, damit ein Event
	 * generiert wird (in Litern)
	 */
	
	/**
	 * @TODO konfigurierbar machen 
	 */
	public float getLiterEventThreshold() {
		// A threshold of zero makes isUpdateNecessary require a strictly positive change, while a
		// negative value skips the cache lookup entirely.
		return 0.0f
	}
	
	/**
	 * Event-Eigenschaft, die den Messwert enthält. 
	 * Die Default-Implementation liefert 310 (PVO-Brennstofftank-Wert) 
	 */
	public int getMeasurementEventType() {
		// Used both as the type of the emitted measurement event and as the key for the cache
		// lookup in isUpdateNecessary.
		return 310
	}
	
	/**
	 * Locale.US fixes the decimal point and the pattern has no grouping, so 1234.5 is formatted as
	 * "1234.50".
	 */
	static final private ThreadLocal<MessageFormat> twoDigitsFormat = ThreadLocal.withInitial { new MessageFormat("{0,number,#0.00}", Locale.US) }
	
	/**
	 * @TODO konfigurierbar machen
	 * @return maximaler Inhalt der Brennstofftanks in Litern (letzte Einträge der Litertabellen)
	 */
	Float getMaxLiters() {
		Float maxLiters = null
		ArrayList<Integer> lLS1Liters = getLLS1Liters()
		ArrayList<Integer> lLS2Liters = getLLS2Liters()
		if( lLS1Liters != null ) {
			if( lLS2Liters != null ) {
				// The last entry of each liter table is taken as that tank's capacity, so tables
				// ending in 500 and 800 give 1300. The result is null only when both tables are
				// null, and an empty table makes get(size - 1) throw.
				maxLiters = lLS1Liters.get(lLS1Liters.size() - 1) + lLS2Liters.get(lLS2Liters.size() - 1)
			}
			else {
				maxLiters = lLS1Liters.get(lLS1Liters.size() - 1)
			}
		}
		else if( lLS2Liters != null ) {
			maxLiters = lLS2Liters.get(lLS2Liters.size() - 1)
		}
		return maxLiters
	}


	/**
	 * ID des Satzes im Telegramm, der verarbeitet wird. Andere Sätze werden ignoriert<br>
	 * Der Standard ist Satzart 8 (U8)
	 * @return Satzartnummer
	 */
	Integer getExpectedRecordType() {
		/*
		 * @TODO localize via GetVariableData
		 */
		return 8
	}
	
	/*
	 * Peilungen der linken Tanks: Cröge 1 und Rohrleitung
	 */
	ArrayList<Integer> getLLS1Values() {
		return null
	}

	/*
	 * Literangaben zu den Peilungen für die linken Tanks.
	 */
	ArrayList<Integer> getLLS1Liters() {
		return null
	}

	/*
	 * Peilungen der rechten Tanks: Cröge 2 und Cröge 3
	 */
	ArrayList<Integer> getLLS2Values() {
		return null
	}

	/*
	 * Literangaben zu den Peilungen für die rechten Tanks.
	 */
	ArrayList<Integer> getLLS2Liters() {
		return null
	}
	
	/**
	 * Aus LLS Peilsonden Peilungen den Tank-Inhalt bestimmen.<br>
	 * Bei diesem Verfahren werden zwei Tanks simuliert:<br>
	 * LLS 1: Croege 1 und Jonnysaft-Tank<br>
	 * LLS 2: Croege 2 und Croege 3<br>
	 * Die Literwerte beider Tanks werden addiert.
	 * @param lls1 Peilung der Hecksonde
	 * @param lls2 Peilung der Mittschiffsonde
	 * @return eine Fuelllstand in Litern. Die Einheit ergibt sich aus den Einheiten der Werte-Listen
	 */
	Float  calculateLiquidLevelLiterLLS(Integer lls1, Boolean lls1Valid, Integer lls2, Boolean lls2Valid) {
		if(log.isTraceEnabled()) log.trace("calculateLiquidLevelLiterLLS() " +lls1 +" " +lls2)
		/*
		 * Liter der Tanks LLS 1 und LLS 2
		 */
		Float lls1Liters = getLLSLiters(lls1, lls1Valid, getLLS1Values(), getLLS1Liters())
		// Each reading is converted on its own and yields null if it is invalid, has no table, or
		// lies above its table.
		Float lls2Liters = getLLSLiters(lls2, lls2Valid, getLLS2Values(), getLLS2Liters())
		
		/*
		 * Gesamtliter
		 */
		def totalMeasurementLiters = lls1Liters
		// The total is null only when both tanks are null, otherwise the known tank counts alone,
		// e.g. 120.0 and null give 120.0.
		if(totalMeasurementLiters == null) {
			totalMeasurementLiters = lls2Liters
		}
		else if(lls2Liters != null) {
			totalMeasurementLiters = totalMeasurementLiters + lls2Liters
		}
			
		if(log.isTraceEnabled()) log.trace("calculateLiquidLevelLiterLLS() " +lls1 +" " +lls2  + " Liters: " +lls1Liters +" " +lls2Liters +" Total: " +totalMeasurementLiters)
		return totalMeasurementLiters
	}
	
	/**
	 * Piecewise linear interpolation that expects llsValues in ascending order, with llsLiters
	 * giving the liters for the reading at the same index.
	 */
	Float getLLSLiters(Integer lls, Boolean llsValid, ArrayList<Integer> llsValues, ArrayList<Integer> llsLiters) {
		/*
		 * Ungültige Peilung
		 */
		if(!Boolean.TRUE.equals(llsValid)) {	
			// A missing or false ".valid" flag counts as invalid.
			return null
		}
	
		if(llsValues == null || llsLiters == null) {
			return null
		}
		/*
		 * Peil- und Litertabelle muessen gleich lang sein
		 */
		if( llsValues.size() != llsLiters.size() ) {
			// This exception is not caught here, so it ends the whole createEFMevents call.
			throw new Exception("sensor table and liters table doesn't have the wrong size")
		}
		
		// Readings at or below zero mean an empty tank, without consulting the table.
		if(lls <= 0) {
			return 0.0f
		}
		else {
			/*
			 * Flüssigkeitsstand zwischen zwei LLS-Messwerte
			 */
			for( int tableIdx = 1; tableIdx <= llsValues.size()-1; tableIdx++ ) {
				/*
				 * auf die naechste Tabellengrenze erhoehen
				 */
				Integer value1 = llsValues[tableIdx]
				// The first table entry at or above the reading closes the interval, and the entry
				// before it opens the interval.
				if( lls <= value1 ) {
					Float liters = llsLiters[tableIdx-1]
					Integer litersBase = llsLiters[tableIdx] - llsLiters[tableIdx-1]
					Integer value2 = llsValues[tableIdx-1]
					// Groovy's "/" on two Integers yields a BigDecimal, so nothing is truncated.
					// Two adjacent equal liter entries make litersBase zero and the division
					// throws.
					Float factor = (value1 - value2) / litersBase
					// With values [0,100,200], liters [0,50,150] and a reading of 150, the
					// interval is index 1 to 2 and the factor is 100/100 = 1, so the result is 50
					// + 50/1 = 100 liters.
					return liters + (lls - value2)/factor
				}
			}
		}
		/*
		 * Peilung liegt oberhalb der Tabelle
		 */
		return null
	}
	
	/**
	 * liefert den Kraftstoff als Anteil am maximalen Tankinhalt
	 * @TODO check this !
	 */
	Float calculateFuelLevelPercentage(float fuelLiters) {
		// The result is a fraction, not a percentage: 650 of 1300 liters gives 0.5. It is only
		// called with non-null liters, which needs a liter table, so getMaxLiters is not null
		// there.
		return fuelLiters  / getMaxLiters()
	}
	
	/**
	 * @TODO macht das ueberhaupt Sinn?
	 * Prueft am alten Messwert der selben Maschine, ob die Aenderung ein bestimmtes Mass ueberschreitet
	 */
	boolean isUpdateNecessary(Float newValue, List<Long> efmUnitIds, FacadeWrapper facadeWrapper) {
		if(getLiterEventThreshold() < 0) {
			return true
		}
		else{
			// Only the first unit id is used for the lookup, and an empty list throws here.
			MeasurementCache measurementCache = facadeWrapper.getMeasurementFacade().getMeasurementCacheByUnitAndType(efmUnitIds.get(0), getMeasurementEventType())
			if(measurementCache == null) {
				// With no cached value, the update goes ahead even for null liters. The event
				// builders then return null, so nothing is added.
				return true
			}
			else{
				/*
				 * ohne gueltigen Messwert gibt es nichts zu vergleichen
				 */
				if(newValue == null) {
					return false
				}
				Float diff = Math.abs(measurementCache.getValue() - newValue.floatValue())
				// The comparison is strict, so with the default threshold of 0 an unchanged value
				// such as 100.0 against a cached 100.0 emits nothing.
				return diff > getLiterEventThreshold()
			}
		}
	}

	public List createEFMevents(Map eventParameters, Map metainfo, FacadeWrapper facadeWrapper) {
		def unitEvents = new ArrayList<Properties>()
		/*
		 * Liste der zugehoerigen Unit-IDs. Davon muss die erste gefuellt sein, sonst lohnt sich
		 * die Mappingmuehe nicht
		 */
		List<Long> efmUnitIds = metainfo.get("efm.unitIds")
		// A missing unit list returns null rather than an empty list.
		if( efmUnitIds == null ) { return null }
		
		/*
		 * Ein EFM-Event wird pro Telegrammsatz eingetragen. In dieser Variablen steht welcher Satz gerade verarbeitet wird,
		 * begonnen bei 0.
		 */
		int recordIndex = 0
		Boolean recordAvailable = true
		
		while(recordAvailable) {
			/*
			 * die maximalen Sätze/Relevanten Sätze entspricht nicht unbedingt der von den Werte-Maps vorgebeben sind
			 */
			recordAvailable = eventParameters.containsKey(recordIndex + ".timestamp")
			if( recordAvailable ) {
				/*
				 * Satzartnummern werden bei einzelnen Maschinen verwendet, um das Format der Sätze bestimmen zu
				 * können.
				 */
				Integer recordType = (Integer) eventParameters.get(recordIndex + ".norlevex.recordType")
				
				// Keeping the expected value on the left means a missing record type simply fails
				// to match. Skipped records still advance the index.
				if( getExpectedRecordType().equals(recordType) ) {
					Integer lls1Value = getLLS(eventParameters, recordIndex, 1)
					Integer lls2Value = getLLS(eventParameters, recordIndex, 2)
					
					Boolean lls1Valid = (Boolean) eventParameters.get(recordIndex + ".lls1.valid")
					Boolean lls2Valid = (Boolean) eventParameters.get(recordIndex + ".lls2.valid")
					
					/*
					 * Gesamtliter aller 'virtuellen' Tanks aus den Umrechnungstabellen
					 */
					Float fuelLiters = calculateLiquidLevelLiterLLS(lls1Value, lls1Valid, lls2Value, lls2Valid)
					if(log.isTraceEnabled()) log.trace("createEFMevents() " +fuelLiters +" liters")
					
					// Nothing here updates the cache, so each record of a telegram is compared
					// with the stored value rather than with the previous record.
					if(isUpdateNecessary(fuelLiters, efmUnitIds, facadeWrapper)) {
						Properties unitEvent = createEvent(efmUnitIds, eventParameters, recordIndex, getMeasurementEventType(), fuelLiters)
						if( unitEvent != null) {
							unitEvents.add( unitEvent )
						}

						// The status event needs a known liter value, so records without one
						// produce at most nothing here.
						if(fuelLiters != null) {
							Float fuelPercentage = calculateFuelLevelPercentage(fuelLiters)
							if(log.isTraceEnabled()) log.trace("createEFMevents() " +fuelPercentage +" %")
							
							/*
							 * Status-Satz zum Fuellstand generieren
							 */
							Properties eventFuelLevelStatus = createEventFuelLevelStatus(efmUnitIds, eventParameters, recordIndex, fuelPercentage)
							if(eventFuelLevelStatus != null) {
								unitEvents.add( eventFuelLevelStatus )
							}							
						}
					}
				}
				/*
				 * nächste Zeile betrachten
				 */
				recordIndex++
			}
		} // Ende der Schleife über alle Zeilen im Telegramm
		
		return unitEvents
	}
	
	/*
	 * Statusmeldung generieren (Zustandsmodell 2030, Zustaende 2030-2039).
	 */
	Properties createEventFuelLevelStatus(List<Long> efmUnitIds, Map eventParameters, int recordIndex, Float liquidLevelPercentage) {
		if(liquidLevelPercentage == null) {
			return null
		}
		Properties event = new Properties()
		// Uses the same timestamp key that the loop tests, so the value is present for every
		// record processed.
		EFMEventUtil.addGeneralParameters(event, efmUnitIds, (Long) eventParameters.get(recordIndex + ".timestamp"))
		event.setProperty(EventConstants.ATTRIBUTE_STATEMODEL, "2030")
		event.setProperty(EventConstants.ATTRIBUTE_STATEID, Integer.toString(getFuelStatus(liquidLevelPercentage)))
		
		return event
	}
	
	/*
	 * liefert den Zustand für einen Prozentanteil
	 * @return ein Status 2030-2039
	 */
	int getFuelStatus(Float percentage) {
		// Each tenth of the fraction maps to one state. For example, 0.5 is not below 0.50 but is
		// below 0.60, giving 2035. Negative values give 2030, and anything at or above 0.9,
		// including values over 1.0, gives 2039.
		Integer fuelStatus = null
		if( percentage < 0.10 ){
			fuelStatus = 2030
		}
		else if( percentage < 0.20 ){
			fuelStatus = 2031
		}
		else if( percentage < 0.30 ){
			fuelStatus = 2032
		}
		else if( percentage < 0.40 ){
			fuelStatus = 2033
		}
		else if(percentage < 0.50){
			fuelStatus = 2034
		}
		else if(percentage < 0.60){
			fuelStatus = 2035
		}
		else if(percentage < 0.70){
			fuelStatus = 2036
		}
		else if(percentage < 0.80){
			fuelStatus = 2037
		}
		else if(percentage < 0.90){
			fuelStatus = 2038
		}
		else{
			fuelStatus = 2039
		}
		
		return fuelStatus
	}
	
	/*
	 * @TODO ggf. in private definitons auslagern
	 */
	Integer getLLS(Map eventParameters, int recordIndex, int number) {
		// The key has the form "<index>.lls<number>", e.g. "0.lls1", and the value is coerced to
		// the declared Integer return type.
		return eventParameters.get(recordIndex + ".lls" + number)
	}
	
	/**
	 * Event erzeugen 
	 */
	Properties createEvent(List<Long> efmUnitIds, Map eventParameters, int recordIndex, int measurementType, Float liquidLevelLiters) {
		if(liquidLevelLiters == null) {
			return null
		}
		Properties event = new Properties()
		EFMEventUtil.addGeneralParameters(event, efmUnitIds, (Long) eventParameters.get(recordIndex + ".timestamp"))
		event.setProperty(EventConstants.ATTRIBUTE_MEASUREMENT_TYPE, Integer.toString(measurementType))
		// MessageFormat.format takes an argument array, so the single value is wrapped in an
		// Object[].
		String mValueStr = twoDigitsFormat.get().format([liquidLevelLiters] as Object[])
		event.setProperty(EventConstants.ATTRIBUTE_MEASUREMENT_VALUE, mValueStr)
		return event

	}
}
