/*
 * Stand-in for the host platform's class: the names of the EFM event properties that the mappers set.
 */
package de.proveo.eventbase

class EventConstants {
	static final String ATTRIBUTE_GEO_TRUSTED = "geo.trusted"
	static final String ATTRIBUTE_GEO_RMC = "geo.rmc"
	static final String ATTRIBUTE_GEO_GGA = "geo.gga"
	static final String ATTRIBUTE_GEO_REASON = "geo.reason"
	static final String ATTRIBUTE_MEASUREMENT_TYPE = "measurement.type"
	static final String ATTRIBUTE_MEASUREMENT_VALUE = "measurement.value"
	static final String ATTRIBUTE_NOTIFY_MESSAGEID = "notify.messageId"
	static final String ATTRIBUTE_NOTIFY_ENTRYFLAG = "notify.entryFlag"
	static final String ATTRIBUTE_SCANMANMESSAGE_TYPE = "scanmanMessage.type"
	static final String ATTRIBUTE_SCANMANMESSAGE_INFO = "scanmanMessage.info"
	static final String ATTRIBUTE_STATEMODEL = "state.model"
	static final String ATTRIBUTE_STATEID = "state.id"
	static final String ATTRIBUTE_USE_USER = "use.user"
	static final String ATTRIBUTE_USE_LOGIN = "use.login"
	static final String NO_DEVICE_INFORMATION = "noDeviceInformation"
}
