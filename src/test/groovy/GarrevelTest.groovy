/*
 * Checks Garrevel text messages of the form "garrevel <IMEI part> <message code> <data>" run
 * through a Host with unit id 42. Codes 23 and 33 are parsed, while 13 and 43 give no params. The
 * mapper turns a full report into position, state and measurement events, and code 31 without data
 * into a heartbeat.
 */
import host.Host
import org.junit.Test

import static org.junit.Assert.*

class GarrevelTest {
	// The two time tokens are NOON, and 114833 and 481173 are the longitude and latitude. The last
	// two fields come out as an1 512 and an2 256.
	static final String DATA = "1,20261224120000,info,20261224120000,114833,481173,3,12.5,90,8,1.2,,545,1000,26201,10,01,512,256"

	Host host = new Host([42L])

	@Test
	void fullReportGivesPositionStatesAndMeasurementsAndOtherwiseAHeartbeat() {
		// That gives five events: a position, two states and two measurements, and the last
		// measurement repeats the position's gga.
		List events = host.run("garrevel 12345 33 " + DATA).results.GarrevelGenerEventMapper
		assertEquals(5, events.size())
		assertEquals([Messages.NOON * 1000 + "", "1"], [events[0].timestamp, events[0]["geo.trusted"]])
		assertEquals(events[0]["geo.gga"], events[4]["geo.gga"])
		assertEquals([["2010", "2012"], ["2050", "2054"]], events[1..2].collect { [it["state.model"], it["state.id"]] })
		assertEquals([["99", "512"], ["100", "256"]], events[3..4].collect { [it["measurement.type"], it["measurement.value"]] })

		Map run = host.run("garrevel 12345 31")
		// Without data the heartbeat takes its timestamp from the receive time in metainfo.
		assertEquals([[unitIds: "42", timestamp: run.metainfo."efm.receiveTime" + ""]], run.results.GarrevelGenerEventMapper)
	}

	@Test
	void parserReadsLoggingAndEventDataOnly() {
		for (String code : ["23", "33"]) {
			Map run = host.run("garrevel 12345 " + code + " " + DATA)
			Map params = run.params
			assertEquals(Messages.NOON * 1000, params.timestamp)
			assertEquals([true, false, false, true], [params.in1, params.in2, params.out1, params.out2])
			assertEquals([512, 256, "1000", "26201"], [params.an1, params.an2, params.milage, params.mccMNC])
			// 481173 and 114833 in 1/10000 degree are 173222280 and 41339880 milliarcseconds
			assertTrue(params.rmc.startsWith('$GPRMC,120000.000,A,4807.0380,N,01128.9980,E,12.5,90,241226'))
			assertTrue(params.gga.startsWith('$GPGGA,120000.000,4807.0380,N,01128.9980,E,1,8,1.2,545,'))
			// The IMEI part 12345 is extended to the full hwsn shown.
			assertEquals([hwsn: "35702300712345", hwType: "garrevel"], run.metainfo.subMap(["hwsn", "hwType"]))
		}
		assertEquals([:], host.run("garrevel 12345 13 " + DATA).params)
		assertEquals([:], host.run("garrevel 12345 43 " + DATA).params)
	}

	@Test
	void shortDataGivesNoParameters() {
		// Only three fields is too short for a report, so nothing is parsed.
		assertEquals([:], host.run("garrevel 12345 33 1,20261224120000,info").params)
	}
}
