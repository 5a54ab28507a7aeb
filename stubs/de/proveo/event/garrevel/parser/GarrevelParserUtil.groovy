/*
 * Stand-in for the host platform's class: reads the Garrevel date-time token.
 */
package de.proveo.event.garrevel.parser

import java.text.SimpleDateFormat

class GarrevelParserUtil {
	/** Reads yyyyMMddHHmmss in UTC and gives epoch milliseconds. */
	static Long getTimestamp(String token) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss")
		format.setTimeZone(TimeZone.getTimeZone("UTC"))
		format.setLenient(false)
		return format.parse(token).getTime()
	}
}
