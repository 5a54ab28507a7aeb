/*
 * Turns a GarrevelEvent into meta info and parsed parameters. parseEvent always records the hardware
 * serial and type, then uses the upper nibble of the message code to choose a handler. Logging and
 * event data both go through parseEventDataEvent, which splits the comma-separated payload into
 * fixed positions and hands the position fields to parsePositionEvent, which builds RMC and GGA
 * NMEA records. Exceptions are printed and swallowed, so callers keep whatever entries were
 * written before a failure.
 */
package garrevel

import de.proveo.event.garrevel.model.GarrevelEvent
import de.proveo.event.garrevel.parser.GarrevelParserUtil
import de.proveo.event.util.efm.groovy.EventParser
import de.proveo.util.geo.GPSPosition
import org.apache.commons.lang.StringUtils

class GarrevelEventParser implements EventParser {

	private static final String IMEI_PREFIX = '357023007'
	// converts positions given in 1/10000 degree to milliseconds of arc
	static final long MSEC_FACTOR = 60 * 60 * 1000 / 10000

	@Override
	public void parseEvent(Object event, Map parsedEventParameters,
			Map metaInfo) {

		try {
			GarrevelEvent garrevelEvent = (GarrevelEvent) event

			// The serial is the fixed prefix followed by the IMEI part carried in the event's id
			// sequence.
			metaInfo.put('hwsn', IMEI_PREFIX + garrevelEvent.getIdSequence().getPartOfIMEI())
			metaInfo.put("hwType", "garrevel")

			// upper nibble of the message code
			Integer msgCodeContentPart = (garrevelEvent.getMsgCode() & 0xF0) >> 4
			// Example: msgCode 0x23 gives 2 and is parsed as logging data. Codes 0, 1 and 4 to 15
			// only produce the meta info.
			switch (msgCodeContentPart) {
				case 0:
				case 1:
				case 4..15:
					break

				case 2:
					parseLoggingDataEvent(garrevelEvent, parsedEventParameters, metaInfo)
					break

				case 3:
					parseEventDataEvent(garrevelEvent, parsedEventParameters, metaInfo)
					break

				default:
					throw new IllegalArgumentException("unkown msgCodeContentPart: " + msgCodeContentPart)
			}

		} catch (Exception ex) {
			// Entries put into either map before the exception stay there.
			ex.printStackTrace()
		}
		return
	}

	void parseLoggingDataEvent(GarrevelEvent event, Map parsedEventParameters, Map metaInfo) {
		// Logging data uses the same field layout as event data.
		parseEventDataEvent(event, parsedEventParameters, metaInfo)
	}

	void parseEventDataEvent(GarrevelEvent garrevelEvent, Map parsedEventParameters, Map metaInfo) {

		if (garrevelEvent.getData() == null) return

		// Preserving empty tokens keeps every field at its fixed index. At least 19 tokens are
		// needed, or the index error ends up in the catch in parseEvent.
		String[] tokens = StringUtils.splitByWholeSeparatorPreserveAllTokens(garrevelEvent.getData(), ",")

		String eventCause = tokens[0]
		String eventTimestamp = tokens[1]
		String eventInfo = tokens[2]
		parsePositionEvent(parsedEventParameters, tokens)
		String milage = tokens[13]
		String mccMNC = tokens[14]
		String digitalInput = tokens[15]
		String digitalOutput = tokens[16]
		String analogueInput1 = tokens[17]
		String analogueInput2 = tokens[18]

		parsedEventParameters.put("garrevelEvent", garrevelEvent)
		parsedEventParameters.put("eventCause", eventCause)
		parsedEventParameters.put("timestamp", GarrevelParserUtil.getTimestamp(eventTimestamp))
		parsedEventParameters.put("eventInfo", eventInfo)
		parsedEventParameters.put("milage", milage)
		parsedEventParameters.put("mccMNC", mccMNC)

		// The first character is channel 1 and the second is channel 2, so "10" gives in1 true and
		// in2 false.
		parsedEventParameters.put("in1", digitalInput.substring(0,1).equals("1"))
		parsedEventParameters.put("in2", digitalInput.substring(1,2).equals("1"))
		parsedEventParameters.put("out1", digitalOutput.substring(0,1).equals("1"))
		parsedEventParameters.put("out2", digitalOutput.substring(1,2).equals("1"))
		parsedEventParameters.put("an1", Integer.parseInt(analogueInput1))
		parsedEventParameters.put("an2", Integer.parseInt(analogueInput2))
	}

	void parsePositionEvent(Map eventParameters, String... tokens) {
		// Holds string values under the keys read by GPSPosition.createNMEArecord.
		def fields = new HashMap()

		String gpsTimestamp = tokens[3]
		Long timestamp = GarrevelParserUtil.getTimestamp(gpsTimestamp)
		fields.put('time', Long.toString(timestamp))

		String longitude = tokens[4]
		Long msec = getMsec(longitude)
		fields.put('longitude', Long.toString(msec))

		String latitude = tokens[5]
		msec = getMsec(latitude)
		fields.put('latitude', Long.toString(msec))

		String fixType = tokens[6]
		fields.put('fixType', fixType)

		String speed = tokens[7]
		fields.put('speed', speed)

		String course = tokens[8]
		fields.put('course', course)

		String satellites = tokens[9]
		fields.put('sats', satellites)

		String hdop = tokens[10]
		// An empty hdop or vdop is left out of the map rather than stored as an empty string.
		if (!hdop.isEmpty())
		fields.put('hdop', hdop)

		String vdop = tokens[11]
		if (!vdop.isEmpty())
		fields.put('vdop', vdop)

		String height = tokens[12]
		fields.put('altitude', height)

		String rmc = GPSPosition.createNMEArecord('RMC', fields)
		String gga = GPSPosition.createNMEArecord('GGA', fields)

		eventParameters.put('rmc', rmc)
		eventParameters.put('gga', gga)
	}

	/**
	 * MSEC_FACTOR evaluates to 360, so 1234567 (123.4567 degrees) becomes 444444120 milliseconds
	 * of arc.
	 */
	long getMsec(String position) {
		Long l = Long.parseLong(position)
		return l * MSEC_FACTOR
	}
}
