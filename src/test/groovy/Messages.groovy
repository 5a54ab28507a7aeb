/*
 * Builds device messages for the tests, as lines for the start.
 */
class Messages {
	/** 2026-12-24 12:00:00 UTC */
	static final long NOON = 1798113600L

	static List<Integer> le(long value, int count) {
		(0..<count).collect { (int) ((value >> (8 * it)) & 0xFF) }
	}

	static List<Integer> text(String text, int length) {
		text.bytes.toList().collect { it as int } + [0] * (length - text.length())
	}

	static String line(String family, serial, List<Integer> bytes) {
		family + " " + serial + " " + bytes.collect { String.format("%02X", it & 0xFF) }.join()
	}

	/** The 36-byte DraleTo basic frame: 48.1173 N 11.5166 E, 90 degrees, 12.5 kn, 545.4 m, 8 satellites. */
	static List<Integer> draleTo(int type, long seconds, Map fields = [:]) {
		Map f = [ms: 0, course: 9000, alt: 5454, dist: 1000, an1: 819, din: 0, status: 0] + fields
		le(type, 1) + [3] + le(f.ms, 2) + le(seconds, 4) + le(288703800, 4) + le(69100000, 4) + le(f.course, 2) +
				le(12500 | ((f.alt & 0x3FFFFL) << 18), 5) + le(f.dist, 4) + le(150 | (200 << 12), 3) +
				[8 | (1 << 4) | (1 << 7)] + le(f.an1, 3) + [f.din, f.status]
	}

	static String draleToLine(List<Integer> bytes) {
		line("draleTo", "359000000000002", bytes)
	}

	static String debugLine(long seconds, int msgType, String msg) {
		draleToLine(draleTo(5, seconds) + [msgType] + text(msg, 40))
	}

	/** NorleVex record time of 2026-12-24 at the given hour and minute, in seconds since 2009 counted with 31-day months. */
	static long norleVexTime(int hour, int minute) {
		17 * 32140800L + 11 * 2678400L + 23 * 86400L + hour * 3600L + minute * 60L
	}

	/** A basic GPS record at 11.5166 E with the HDOP code 1 (trusted). */
	static List<Integer> basicRecord(long time, long latitude, int inputs) {
		le(time, 4) + le(latitude.intdiv(3), 4) + le(13820000 | (1 << 29), 4) + [inputs, 4, 2, 0]
	}

	static List<Integer> additionalRecord(long time, int type, List<Integer> payload, int inputs = 1) {
		le(time | (1L << 31), 4) + [type] + payload + [inputs, 4, 2, 0]
	}

	/** AN1 2.45 V, supply 11.9 V */
	static final List<Integer> ANALOG = le(250 | (700 << 10), 3) + [180] + le(100, 3)
	/** 20 kn, heading 90, 545 m, 8 satellites */
	static final List<Integer> MOTION = le(200 | (90 << 15), 3) + [0] + le(545 | (8 << 15) | (2 << 19), 3)

	static List<Integer> lls(int lls1, int lls2) {
		le(lls1 | (lls2 << 12), 3) + [3] + le(0, 3)
	}

	/** Measurement type and value, or state model and state id, of each event. */
	static List values(List events) {
		events.collect { [it["measurement.type"] ?: it["state.model"], it["measurement.value"] ?: it["state.id"]] }
	}
}
