/*
 * Stand-in for the host platform's class: builds $GPRMC and $GPGGA sentences from position fields,
 * reads them back, and gives the great-circle distance between two positions.
 */
package de.proveo.util.geo

import java.text.SimpleDateFormat

class GPSPosition {
	private static final double EARTH_RADIUS = 6371000.0d
	private static final double MAS_PER_DEGREE = 3600000.0d

	/** Signed milliarcseconds, null where the sentence gives no valid fix. */
	final Long latitude
	final Long longitude

	GPSPosition(String rmc, String gga) {
		String[] fields = rmc?.split(",", -1)
		if (fields != null && fields.length > 6 && fields[2] == "A") {
			latitude = readAngle(fields[3], fields[4], 2)
			longitude = readAngle(fields[5], fields[6], 3)
		}
	}

	/**
	 * Fields: time (epoch ms), latitude and longitude (signed milliarcseconds), speed (knots),
	 * trackMadeGood or course (degrees), sats, hdop, altitude (m).
	 */
	static String createNMEArecord(String type, Map<String, String> fields) {
		Date time = new Date(Long.parseLong(fields.get("time")))
		String position = writeAngle(Long.parseLong(fields.get("latitude")), "N", "S", 2) + "," +
				writeAngle(Long.parseLong(fields.get("longitude")), "E", "W", 3)
		String body
		if (type == "RMC") {
			String course = fields.get("trackMadeGood") ?: fields.get("course")
			body = "GPRMC," + format("HHmmss.SSS", time) + ",A," + position + "," + (fields.get("speed") ?: "") + "," +
					(course ?: "") + "," + format("ddMMyy", time) + ",,"
		} else if (type == "GGA") {
			body = "GPGGA," + format("HHmmss.SSS", time) + "," + position + ",1," + (fields.get("sats") ?: "") + "," +
					(fields.get("hdop") ?: "") + "," + (fields.get("altitude") ?: "") + ",M,,M,,"
		} else {
			throw new IllegalArgumentException("unknown NMEA record type: " + type)
		}
		int checksum = 0
		for (char c : body.toCharArray())
			checksum ^= c
		return "\$" + body + "*" + String.format("%02X", checksum)
	}

	/** Metres between the two positions, or -1 where either has no fix. */
	static double getDistance(GPSPosition a, GPSPosition b) {
		if (a?.latitude == null || b?.latitude == null)
			return -1
		double lat1 = Math.toRadians(a.latitude / MAS_PER_DEGREE)
		double lat2 = Math.toRadians(b.latitude / MAS_PER_DEGREE)
		double dLat = lat2 - lat1
		double dLon = Math.toRadians((b.longitude - a.longitude) / MAS_PER_DEGREE)
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2)
		return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(h))
	}

	private static String format(String pattern, Date time) {
		SimpleDateFormat format = new SimpleDateFormat(pattern)
		format.setTimeZone(TimeZone.getTimeZone("UTC"))
		return format.format(time)
	}

	/** ddmm.mmmm (or dddmm.mmmm) and the hemisphere letter. */
	private static String writeAngle(long mas, String positive, String negative, int degreeDigits) {
		long value = Math.abs(mas)
		long degrees = value.intdiv(3600000L)
		double minutes = (value - degrees * 3600000L) / 60000.0d
		return String.format(Locale.US, "%0" + degreeDigits + "d%07.4f", degrees, minutes) + "," + (mas < 0 ? negative : positive)
	}

	private static Long readAngle(String value, String hemisphere, int degreeDigits) {
		long degrees = Long.parseLong(value.substring(0, degreeDigits))
		double minutes = Double.parseDouble(value.substring(degreeDigits))
		long mas = Math.round(degrees * 3600000L + minutes * 60000.0d)
		return hemisphere == "S" || hemisphere == "W" ? -mas : mas
	}
}
