/*
 * Converts one device report into a list of EFM event Properties. A report with more than one
 * parameter yields a position event plus four clones of it, each carrying one input state or
 * analog measurement. Any smaller report yields only a base event.
 */
package dormerel

import de.proveo.wwt.logic.ejb.dataIn.event.mapper.EventMapper
import de.proveo.wwt.logic.ejb.dataIn.event.mapper.FacadeWrapper
import de.proveo.eventbase.EventConstants
import de.proveo.event.util.efm.EFMEventUtil

/**
 * This event mapper turns telematics device reports into EFM events.
 */
public class GarrevelGenerEventMapper implements EventMapper{
	@Override
	public List createEFMevents(Map eventParameters, Map metainfo,
		FacadeWrapper facadeWrapper) {
	

		List events=new ArrayList()
		// The same unit id list is passed into every event built below.
		List efmUnitIds=metainfo.get("efm.unitIds")

		if(eventParameters.size()>1){
		// Full report: position event plus state and measurement events
 			Properties generalParams=new Properties()
			EFMEventUtil.addGeneralParameters(generalParams, efmUnitIds, (Long)eventParameters.get("timestamp"))
 
			generalParams.setProperty(EventConstants.ATTRIBUTE_GEO_TRUSTED,"1")
			generalParams.setProperty(EventConstants.ATTRIBUTE_GEO_RMC, (String)eventParameters.get("rmc"))
			generalParams.setProperty(EventConstants.ATTRIBUTE_GEO_GGA, (String)eventParameters.get("gga"))

			events.add(generalParams)
 
			// Each clone copies the general and geo attributes of generalParams, so changes to a
			// clone leave generalParams and the other events untouched.
			Properties event=generalParams.clone()
			event.setProperty(EventConstants.ATTRIBUTE_STATEMODEL,"2010")
			// A missing "in1" throws NullPointerException; any value other than Boolean.TRUE,
			// including the string "true", selects state 2011.
			boolean in1val=eventParameters.get("in1").equals(Boolean.TRUE)
			event.setProperty(EventConstants.ATTRIBUTE_STATEID, in1val?"2012":"2011") 
			events.add(event)

			event=generalParams.clone()
			event.setProperty(EventConstants.ATTRIBUTE_STATEMODEL,"2050")
			boolean in2val=eventParameters.get("in2").equals(Boolean.TRUE)
			event.setProperty(EventConstants.ATTRIBUTE_STATEID, in2val?"2053":"2054")
			events.add(event)
 
			event=generalParams.clone()
			event.setProperty (EventConstants.ATTRIBUTE_MEASUREMENT_TYPE, "99")
			// A missing "an1" also throws NullPointerException rather than skipping the
			// measurement.
			event.setProperty(EventConstants.ATTRIBUTE_MEASUREMENT_VALUE, eventParameters.get("an1").toString())
			events.add(event)

			event=generalParams.clone()
			event.setProperty (EventConstants.ATTRIBUTE_MEASUREMENT_TYPE, "100")
			event.setProperty(EventConstants.ATTRIBUTE_MEASUREMENT_VALUE, eventParameters.get("an2").toString())
			events.add(event)
 		}else{
			Properties generalParams=new Properties()
			// This is a heartbeat, only update connection time, but no info
			EFMEventUtil.addGeneralParameters(generalParams, efmUnitIds, (Long)metainfo.get("efm.receiveTime"))
			events.add(generalParams)
		}
		return events
	}
}
