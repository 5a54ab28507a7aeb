/*
 * Parses comma-separated $GPLOC position reports into a parameter map and fills metaInfo with the
 * device serial and type. parseEvent dispatches on the prefix, and parseGPLOC reads each field
 * from a fixed token position. It converts coordinates to signed milliarcseconds, expands input
 * and analog fields, and turns date plus time into epoch milliseconds through the thread's own
 * formatter. After empty values are dropped, the map is copied as strings and handed to
 * GPSPosition.createNMEArecord to build RMC and GGA sentences, which are stored back in the same
 * map.
 */
package dormerel

import de.proveo.event.util.efm.groovy.EventParser
import de.proveo.util.geo.GPSPosition

import java.text.DateFormat
import java.text.SimpleDateFormat

public class DormeRelEventParser implements EventParser{

	/**
	 * The date token is placed before the time token, so the joined text matches ddMMyy followed
	 * by HHmmss.SSS and a zone. Each thread has its own, as a DateFormat must not be shared.
	 */
	final static ThreadLocal<DateFormat> dateFormat = ThreadLocal.withInitial { new SimpleDateFormat("ddMMyyHHmmss.SSS zzz") }

	@Override
	public void parseEvent(Object event, Map parsedEventParameters, Map metaInfo) {
		String eventStr = event
		if (eventStr.startsWith("\$GPLOC")) {
			parseGPLOC(eventStr,parsedEventParameters, metaInfo)
			// hwsn comes from the imei that parseGPLOC has just stored, so it must run after
			// parsing; events without the $GPLOC prefix leave both maps untouched.
			metaInfo.put("hwsn",parsedEventParameters.get("imei"))
			metaInfo.put("hwType","erco&gener")
		}
	}

	public void parseGPLOC(String eventStr, Map parsedEventParameters, Map metaInfo) {
		// Keeping empty tokens holds every field at its fixed index even when values between
		// commas are blank.
		String [] tokens = org.apache.commons.lang.StringUtils.splitByWholeSeparatorPreserveAllTokens(eventStr, ",")
		// A prefix match such as "$GPLOCX" passes parseEvent but fails this exact match and
		// throws.
		if (tokens[0].equals("\$GPLOC")) {
			parsedEventParameters.put("imei",tokens[1])
			parsedEventParameters.put("navigationReceiverWarning",tokens[2])
			parsedEventParameters.put("fixIndicator",Integer.parseInt(tokens[3]))
			String time = tokens[4]
			String lat = tokens[5]
			String latIndi = tokens[6]
			parsedEventParameters.put("latitude",getPositionAngle(lat, latIndi))
			String lon = tokens[7]
			String lonIndi = tokens[8]
			parsedEventParameters.put("longitude",getPositionAngle(lon, lonIndi))
			if (!tokens[9].isEmpty())
				parsedEventParameters.put("sats",Integer.parseInt(tokens[9]))
			if (!tokens[10].isEmpty())
				parsedEventParameters.put("hdop",Double.parseDouble(tokens[10]))
			if (!tokens[11].isEmpty())
				parsedEventParameters.put("altitude",parseDouble(tokens[11]))
			if (!tokens[12].isEmpty())
				parsedEventParameters.put("course",parseDouble(tokens[12]))
			if (!tokens[13].isEmpty())
				parsedEventParameters.put("speed",Double.parseDouble(tokens[13]))
			if (!tokens[14].isEmpty()) {
				parsedEventParameters.put("geoid",Double.parseDouble(tokens[14]))
			}
			parseInputs(parsedEventParameters, tokens[15])
			parsedEventParameters.put("distance",Double.parseDouble(tokens[16]))
			parsedEventParameters.put("iButton",tokens[17])
			parseAnalogInputs(parsedEventParameters, tokens[18], tokens[19])
			// The last token holds the date, then '*', then the checksum.
			String [] lastTwoFields = org.apache.commons.lang.StringUtils.splitByWholeSeparatorPreserveAllTokens(tokens[20], "*")
			String date = lastTwoFields[0]
			String checksum = lastTwoFields[1]
			parsedEventParameters.put("timestamp", getTimestamp(date+time+" UTC"))
			parsedEventParameters.put("time", parsedEventParameters.get("timestamp"))
      // This must run before convertToString, which calls toString on every value and would fail
      // on a null.
      filterEmptyValues(parsedEventParameters)
			//generate RMC and GGA info
			String rmc = GPSPosition.createNMEArecord("RMC",convertToString(parsedEventParameters))
			String gga = GPSPosition.createNMEArecord("GGA",convertToString(parsedEventParameters))
			parsedEventParameters.put("rmc", rmc)
			parsedEventParameters.put("gga", gga)
		} else {
			throw new IllegalArgumentException("not a GPLOC record")
		}
	}

	Map convertToString(Map map) {
		Map result = new HashMap()
		for (mapEntry in map.entrySet()) {
			result.put(mapEntry.getKey(), mapEntry.getValue().toString())
		}
		return result
	}

	public void parseInputs(Map parsedEventParameters, String inputs) {
		for (int i = 0; i < inputs.length(); i++) {
			// The rightmost character maps to in0, so "0101" gives in0 true, in1 false, in2 true,
			// in3 false.
			Boolean value = inputs[inputs.length()-i-1] == "1"
			parsedEventParameters.put("in"+i, value)
		}
	}

	public void parseAnalogInputs(Map parsedEventParameters, String statusFlags, String value) {
		for (int i = 0; i < 4; i++) {
			String key = null
			switch (i) {
				case 0:
					key = "gps.antenna.power"
					break
				case 1:
					key = "an0"
					break
				case 2:
					key = "an1"
					break
				case 3:
					key = "powersupply"
					break
			}
			// statusFlags needs at least 4 characters, and value needs 16 digits split into four
			// 4-digit decimal numbers.
			String flag = statusFlags.substring(i,i+1)
			parsedEventParameters.put(key+".status",flag)
			parsedEventParameters.put(key,Integer.parseInt(value.substring(i*4,(i+1)*4)))
		}
	}

	public int getPositionAngle(String angleStr, String indicator) {
		// The value is read as degrees followed by minutes with two integer digits, so "4807.038"
		// gives 48 degrees and 7.038 minutes. That becomes 422280 plus 172800000, which is
		// 173222280 milliarcseconds. The method returns 0 when there is no dot or fewer than two
		// digits come before it.
		Integer separatorIndex = angleStr.indexOf(".")
		def minutesIndex = separatorIndex-2
		if (minutesIndex < 0) {
			return 0
		}
		String degrees = angleStr.substring(0,minutesIndex)
		String minutes = angleStr.substring(minutesIndex)
		Long angle = (Double.parseDouble(minutes) * 60.0 * 1000.0)
		angle += (Integer.parseInt(degrees) * 60 * 60 * 1000)
		if (indicator.equals("S") || indicator.equals("W"))
			angle *= -1
		return angle
	}

	void filterEmptyValues(Map map) {
		Iterator iter = map.entrySet().iterator()
		while (iter.hasNext()) {
			Map.Entry entry = iter.next()
			// Both null values and values whose text is empty, such as a blank iButton, are
			// removed.
			if (entry.getValue() == null || entry.getValue().toString().isEmpty()) {
				iter.remove()
			}
		}
	}

	public long getTimestamp(String timestamp) throws Exception{
		timestamp+=" UTC"
		return dateFormat.get().parse(timestamp).getTime()
	}

	double parseDouble(String str) {
		return Double.parseDouble(str)
	}
}
