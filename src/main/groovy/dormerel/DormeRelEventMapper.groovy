/*
 * Turns one parsed device report into a list of event property sets. A base entry holds the unit
 * ids, the report timestamp, a trusted-geo flag and the RMC/GGA sentences. Clones of that base
 * then each add one state or measurement. A final entry carries the receive time. Each clone
 * copies the base before adding keys, so its additions stay out of the base and the other entries.
 */
package dormerel

import de.proveo.wwt.logic.ejb.dataIn.event.mapper.EventMapper
import de.proveo.wwt.logic.ejb.dataIn.event.mapper.FacadeWrapper
import de.proveo.event.util.efm.EFMEventUtil
import de.proveo.eventbase.EventConstants
import java.text.MessageFormat

public class DormeRelEventMapper implements EventMapper {

	/**
	 * Locale.US keeps a decimal point whatever the server locale. For example, 12.5 becomes
	 * "12.500". Each thread has its own, as a MessageFormat must not be shared.
	 */
	private static final ThreadLocal<MessageFormat> threeDigitsFormat = ThreadLocal.withInitial { new MessageFormat('{0,number,#0.000}', Locale.US) }

	@Override
	public List createEFMevents(Map eventParameters, Map metainfo, FacadeWrapper facadeWrapper) {
		List events = new ArrayList()

		List efmUnitIds = metainfo.get("efm.unitIds")

		// A report with at most one parameter produces an empty list.
		if (eventParameters.size() > 1) {
			Properties generalParams = new Properties()
			EFMEventUtil.addGeneralParameters(generalParams, efmUnitIds, (Long) eventParameters.get("timestamp"))
			generalParams.setProperty(EventConstants.ATTRIBUTE_GEO_TRUSTED, "1" )
			generalParams.setProperty(EventConstants.ATTRIBUTE_GEO_RMC, (String) eventParameters.get("rmc"))
			generalParams.setProperty(EventConstants.ATTRIBUTE_GEO_GGA, (String) eventParameters.get("gga"))

			events.add(generalParams)

			Properties event = generalParams.clone()
			event.setProperty(EventConstants.ATTRIBUTE_STATEMODEL, "2010")
			// A true in1 maps to state 2012, and anything else maps to 2011.
			event.setProperty(EventConstants.ATTRIBUTE_STATEID, eventParameters.get("in1").equals(Boolean.TRUE) ? "2012" : "2011")
			
			events.add(event)

			event = generalParams.clone()
			event.setProperty(EventConstants.ATTRIBUTE_STATEMODEL, "2050")
			// Here true maps to the higher code 2053, the reverse of in1's ordering.
			event.setProperty(EventConstants.ATTRIBUTE_STATEID, eventParameters.get("in2").equals(Boolean.TRUE) ? "2053" : "2054")
			
			events.add(event)

			event = generalParams.clone()
			event.setProperty(EventConstants.ATTRIBUTE_MEASUREMENT_TYPE, "99")
			event.setProperty(EventConstants.ATTRIBUTE_MEASUREMENT_VALUE, eventParameters.get("an0").toString())
			
			events.add(event)

			event = generalParams.clone()
			event.setProperty(EventConstants.ATTRIBUTE_MEASUREMENT_TYPE, "100")
			event.setProperty(EventConstants.ATTRIBUTE_MEASUREMENT_VALUE, eventParameters.get("an1").toString())
			
			events.add(event)

			event = generalParams.clone()
			event.setProperty(EventConstants.ATTRIBUTE_MEASUREMENT_TYPE, "26")
			// MessageFormat expects its arguments as an array
			Object[] params = new Object[1]
			params[0] = eventParameters.get("distance")
			String formatedDistance = threeDigitsFormat.get().format(params)
			event.setProperty(EventConstants.ATTRIBUTE_MEASUREMENT_VALUE, formatedDistance)
			
			events.add(event)

			// This entry is built fresh rather than cloned, so it has no geo data.
			Properties receiveParams = new Properties()
			EFMEventUtil.addGeneralParameters(receiveParams, efmUnitIds, (Long) metainfo.get("efm.receiveTime"))
			events.add(receiveParams)
		}

		return events
	}
}
