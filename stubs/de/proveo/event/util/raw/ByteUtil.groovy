/*
 * Stand-in for the host platform's class: reads unsigned values and bits from raw device bytes.
 */
package de.proveo.event.util.raw

class ByteUtil {
	static int getInteger(byte value) {
		return value & 0xFF
	}

	/** Reads count bytes from offset on, least significant byte first. */
	static Long getUnsingedIntegerLSB(byte[] data, int offset, int count) {
		long value = 0
		for (int i = offset + count - 1; i >= offset; i--)
			value = (value << 8) | (data[i] & 0xFF)
		return value
	}

	static int getIntegerLSB(byte[] data, int offset, int count) {
		return (int) getUnsingedIntegerLSB(data, offset, count)
	}

	static boolean isBitSet(Number value, int bit) {
		return ((value.longValue() >> bit) & 1) == 1
	}

	static String toHexString(byte[] data) {
		return data.encodeHex().toString().toUpperCase()
	}
}
