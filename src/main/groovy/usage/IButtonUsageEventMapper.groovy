/*
 * Turns one iButton usage record into at most one property set that reports a user login or logout
 * on the first EFM unit. createEFMevents adds the general parameters and reads that unit's use
 * cache. A NO_IBUTTON key emits a logout naming the user held in the cache. Any other key emits a
 * login only when no cache exists or the key differs from the cached user's key, which getUserKey
 * and isUserChanged look up through the use facade.
 */
package usage

import de.proveo.eventbase.EventConstants
import de.proveo.event.util.efm.EFMEventUtil
import de.proveo.wwt.datamodel.use.UseCache
import de.proveo.wwt.datamodel.use.user.UseUser
import de.proveo.wwt.logic.ejb.dataIn.event.mapper.EventMapper
import de.proveo.wwt.logic.ejb.dataIn.event.mapper.FacadeWrapper

/**
 * Mapper für Usage-Events (iButton-Datensätze für Nutzungsdaten).
 */
class IButtonUsageEventMapper implements EventMapper {

	/**
	 * Marker key that signals a logout; it is compared with equals.
	 */
	private final static String NO_IBUTTON = "000000000000"
	
	@Override
	public List<Object> createEFMevents(Map eventParameters, Map metainfo, FacadeWrapper facadeWrapper) {
		List<Object> facts = []
		String ibutton = eventParameters.get("iButton")
		// Falls die Anzahl der Eventparameter gleich 1 ist, dann ist das Event leer und
		// es wird kein EFM-Event erzeugt.
		if (eventParameters.size() > 1 && ibutton != null) {
			// Needs at least one unit id, because only the first one selects the cache.
			List<Long> efmUnitIds = metainfo.get("efm.unitIds")
			def props = new Properties()
			EFMEventUtil.addGeneralParameters(props, efmUnitIds, (Long) eventParameters.get("timestamp"))
			UseCache useCache = facadeWrapper.useFacade.getCache(efmUnitIds.get(0))
			
			if (NO_IBUTTON.equals(ibutton)) {
				// Abmeldung: der bisher angemeldete Nutzer wird aus dem Cache ermittelt
				if (useCache != null) {
					String key = getUserKey(useCache, facadeWrapper)
					props.setProperty(EventConstants.ATTRIBUTE_USE_USER, key)
					props.setProperty(EventConstants.ATTRIBUTE_USE_LOGIN, "0")
					facts.add(props)
				}
			} else if (useCache == null || isUserChanged(ibutton, useCache, facadeWrapper)) {
				props.setProperty(EventConstants.ATTRIBUTE_USE_USER, ibutton)
				props.setProperty(EventConstants.ATTRIBUTE_USE_LOGIN, "1")
				facts.add(props)
			}
		}
		// The list is empty when the record is empty, the key is missing or nothing changed.
		return facts
	}
	
	String getUserKey(UseCache useCache, FacadeWrapper facadeWrapper) {
		Long userId = useCache.useUserId
		UseUser user = facadeWrapper.useFacade.getUser(userId)
		return user.keyId
	}
	
	boolean isUserChanged(String newKey, UseCache useCache, FacadeWrapper facadeWrapper) {
		String oldKey = getUserKey(useCache, facadeWrapper)
		// For example, cached "A" and new "B" give true, which leads to a login for "B".
		return !newKey.equals(oldKey)
	}
	
}
