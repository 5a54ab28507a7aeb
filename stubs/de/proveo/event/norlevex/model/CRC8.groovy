/*
 * Stand-in for the host platform's class: the 1-Wire (Dallas/Maxim) CRC-8, polynomial x^8 + x^5 + x^4 + 1.
 */
package de.proveo.event.norlevex.model

class CRC8 {
	static int compute(byte[] data, int offset, int length) {
		int crc = 0
		for (int i = offset; i < offset + length; i++) {
			crc ^= data[i] & 0xFF
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 1) ? (crc >> 1) ^ 0x8C : crc >> 1
		}
		return crc
	}
}
