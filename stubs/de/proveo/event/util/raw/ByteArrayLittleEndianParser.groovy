/*
 * Stand-in for the host platform's class: reads little-endian values, bit fields and BCD digits
 * from raw device bytes. Offsets count from the first byte, bits from the least significant bit.
 */
package de.proveo.event.util.raw

class ByteArrayLittleEndianParser {
	final byte[] data

	ByteArrayLittleEndianParser(byte[] data) {
		this.data = data
	}

	int getUnsignedByte(int offset) {
		return data[offset] & 0xFF
	}

	long getUnsignedBytesAsLong(int offset, int count) {
		return ByteUtil.getUnsingedIntegerLSB(data, offset, count)
	}

	int getUnsignedBytes(int offset, int count) {
		return (int) getUnsignedBytesAsLong(offset, count)
	}

	int getSignedBytes(int offset, int count) {
		return signed(getUnsignedBytesAsLong(offset, count), count * 8)
	}

	/** The count bits from bit on; the field may run on into the following bytes. */
	int getUnsignedBits(int offset, int bit, int count) {
		long value = getUnsignedBytesAsLong(offset, (bit + count + 7).intdiv(8))
		return (int) ((value >> bit) & ((1L << count) - 1))
	}

	int getSignedBits(int offset, int bit, int count) {
		return signed(getUnsignedBits(offset, bit, count), count)
	}

	boolean isSet(int offset, int bit) {
		return ByteUtil.isBitSet(data[offset], bit)
	}

	/** Digits from nibble bit / 4 of the byte at offset on, the low nibble of each byte first. */
	String getBCD(int offset, int bit, int digits) {
		return readBCD(offset, bit, digits, false)
	}

	protected String readBCD(int offset, int bit, int digits, boolean highNibbleFirst) {
		StringBuilder text = new StringBuilder()
		for (int nibble = bit.intdiv(4); text.length() < digits; nibble++) {
			int value = data[offset + nibble.intdiv(2)] & 0xFF
			boolean high = (nibble % 2 == 1) != highNibbleFirst
			text.append(Integer.toHexString(high ? value >> 4 : value & 0x0F).toUpperCase())
		}
		return text.toString()
	}

	private static int signed(long value, int bits) {
		return (int) ((value << (64 - bits)) >> (64 - bits))
	}
}
