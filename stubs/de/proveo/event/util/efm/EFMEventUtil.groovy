/*
 * Stand-in for the host platform's class: writes the general and zero-conf parameters of an EFM event.
 */
package de.proveo.event.util.efm

class EFMEventUtil {
	static final String UNIT_IDS = "unitIds"
	static final String TIMESTAMP = "timestamp"

	static void addGeneralParameters(Properties event, List unitIds, Long timestamp) {
		if (unitIds != null)
			event.setProperty(UNIT_IDS, unitIds.join(","))
		if (timestamp != null)
			event.setProperty(TIMESTAMP, timestamp.toString())
	}

	static void addZeroConfParameters(Properties event, Long timestamp, Map metainfo) {
		addGeneralParameters(event, null, timestamp)
		event.setProperty("hwsn", String.valueOf(metainfo.get("hwsn")))
		event.setProperty("hwType", String.valueOf(metainfo.get("hwType")))
	}
}
