/*
 * Stand-in for the host platform's class: reads texts, BCD digits and byte blocks in byte order
 * from the data of a little-endian parser.
 */
package de.proveo.event.util.raw

class ByteArrayBigEndianParser {
	final ByteArrayLittleEndianParser parser

	ByteArrayBigEndianParser(ByteArrayLittleEndianParser parser) {
		this.parser = parser
	}

	/** ASCII text of the given length, up to the first zero byte, trimmed. */
	String getString(int offset, int length) {
		byte[] bytes = getByteArray(offset, 0, length)
		int end = 0
		while (end < bytes.length && bytes[end] != 0)
			end++
		return new String(bytes, 0, end, "US-ASCII").trim()
	}

	/** Digits from nibble bit / 4 of the byte at offset on, the high nibble of each byte first. */
	String getBCD(int offset, int bit, int digits) {
		return parser.readBCD(offset, bit, digits, true)
	}

	byte[] getByteArray(int offset, int bit, int length) {
		if (offset + length > parser.data.length)
			throw new ArrayIndexOutOfBoundsException(offset + length)
		return Arrays.copyOfRange(parser.data, offset, offset + length)
	}
}
