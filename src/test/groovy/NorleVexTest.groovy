/*
 * Checks the NorleVex binary parser and its mappers on records built by Messages. There are basic
 * GPS records and additional records marked by bit 31 of the time. Parsed keys carry the record
 * index as a prefix, such as "0.timestamp". One test per mapper family runs records through a Host
 * with unit id 42. Later runs in the same test see earlier results or facade values, such as a
 * stored fuel measurement.
 */
import host.Host
import org.junit.Test

import static Messages.*
import static org.junit.Assert.*

class NorleVexTest {
	// The latitude is in milliarcseconds, and basicRecord stores a third of it.
	static final long LATITUDE = 173222280
	static final long NOON_MS = NOON * 1000

	Host host = new Host([42L])

	static String norleVex(List<Integer> records) {
		// The serial 4711 becomes the hwsn.
		line("norlevex", 4711, records)
	}

	static List<Properties> having(List events, String key) {
		// This keeps only the events that carry the given key.
		events.findAll { it[key] != null }
	}

	@Test
	void parserReadsBasicAndAdditionalRecords() {
		long time = norleVexTime(12, 0)
		List oneWire = [0x02, 0x1C, 0xB8, 0x01, 0x00, 0x00, 0x00]
		// Input byte 0x21 sets bits 0 and 5, which are read as in0 and in5.
		Map run = host.run(norleVex(basicRecord(time, LATITUDE, 0x21) + additionalRecord(time + 60, 4, MOTION) +
				additionalRecord(time + 120, 6, oneWire)))
		Map params = run.params
		assertEquals([NOON_MS, NOON_MS + 60000, NOON_MS + 120000], [params."0.timestamp", params."1.timestamp", params."2.timestamp"])
		assertEquals([173222280, 41460000, true], [params."0.latitude", params."0.longitude", params."0.trusted"])
		// The asserted HDOP is e^2 / 10, about 0.739.
		assertEquals(Math.exp(2) / 10, params."0.hdop", 0.0001)
		assertEquals([true, false, true], [params."0.in0", params."0.in1", params."0.in5"])
		assertNull(params."0.norlevex.recordType")
		assertEquals([4, 20.0d, 90, 545.0d, 8], [params."1.norlevex.recordType", params."1.speed", params."1.heading", params."1.height", params."1.satellites"])
		// 02 1C B8 01 00 00 00 has the 1-Wire CRC A2
		assertEquals("021CB801000000A2", params."2.onewire")
		assertEquals([hwsn: "4711", hwType: "norlevex"], run.metainfo.subMap(["hwsn", "hwType"]))
	}

	@Test
	void parserSkipsBadRecords() {
		long time = norleVexTime(12, 0)
		// Bit 30 in the first time makes its 16 bytes unusable, so record 0 has no timestamp. The
		// unknown type 0x0A keeps its type but no inputs. The trailing 3 bytes are too few for a
		// record.
		Map params = host.run(norleVex(le(time | (1L << 30), 4) + [0] * 12 + additionalRecord(time, 0x0A, [0] * 7) +
				additionalRecord(time, 1, ANALOG) + [1, 2, 3])).params
		assertNull(params."0.timestamp")
		assertEquals([10, null], [params."1.norlevex.recordType", params."1.in0"])
		assertEquals(2.45d, params."2.an1", 0.0001)
		assertEquals(11.9d, params."2.powersupply.voltage", 0.0001)
		assertNull(params."3.timestamp")
		assertEquals([:], host.run(norleVex([1, 2, 3])).params)
	}

	@Test
	void mapperSendsPositionsStatesMeasurementsAndKeepAlivesOnChange() {
		long time = norleVexTime(12, 0)
		List events = host.run(norleVex(basicRecord(time, LATITUDE, 1) + additionalRecord(time, 1, ANALOG) +
				additionalRecord(time, 4, MOTION))).results.NorleVexEventMapper
		assertEquals(["1"], having(events, "geo.rmc")*.getProperty("geo.trusted"))
		assertEquals(["2012", "2012", "2012"], having(events, "state.model").findAll { it["state.model"] == "2010" }*.getProperty("state.id"))
		assertEquals(["2054", "2054", "2052"], having(events, "state.model").findAll { it["state.model"] == "2050" }*.getProperty("state.id"))
		assertEquals([["5000", "5010"]], having(events, "state.model").findAll { it["state.model"] == "5000" }.collect { [it["state.model"], it["state.id"]] })
		assertEquals([["12", "11.90"]], having(events, "measurement.type").collect { [it["measurement.type"], it["measurement.value"]] })
		// There is one keep-alive for each of the three records.
		assertEquals(3, events.count { it.keySet() == ["unitIds", "timestamp"] as Set })

		// 5 minutes on, 4.6 m away with the engine running: no position, no motor event, no keep-alive
		events = host.run(norleVex(basicRecord(norleVexTime(12, 5), LATITUDE + 150, 1))).results.NorleVexEventMapper
		assertEquals([["2050", "2054"]], events.collect { [it["state.model"], it["state.id"]] })

		// 20 minutes on, 900 m away with the engine off
		events = host.run(norleVex(basicRecord(norleVexTime(12, 20), LATITUDE + 30000, 0))).results.NorleVexEventMapper
		assertEquals(1, having(events, "geo.rmc").size())
		// Only the engine state changes, to off.
		assertEquals(["2011"], having(events, "state.id")*.getProperty("state.id"))
		assertEquals([(NOON_MS + 1200000).toString()], events.findAll { it.keySet() == ["unitIds", "timestamp"] as Set }*.getProperty("timestamp"))
	}

	@Test
	void mapperWithoutUnitIdsGivesTheZeroConfEventOfTheEarliestRecord() {
		// With no unit ids, each record would give a zero-conf event, but only one comes back. It
		// uses the earlier record's time, even though that record is listed second.
		Map run = new Host(null).run(norleVex(basicRecord(norleVexTime(12, 1), LATITUDE, 1) + basicRecord(norleVexTime(12, 0), LATITUDE, 1)))
		assertEquals([[timestamp: NOON_MS + "", hwsn: "4711", hwType: "norlevex"]], run.results.NorleVexEventMapper)
	}

	@Test
	void llsFuelLevelGivesLitersAndFillStatus() {
		long time = norleVexTime(12, 0)
		Map results = host.run(norleVex(additionalRecord(time, 8, lls(544, 650)))).results
		List expected = [["310", "350.00"], ["2030", "2035"]]
		// Both mappers agree while no earlier measurement exists.
		for (String mapper : ["NorleVexLLSFuelLevelMappingSVO", "NorleVexLLSFuelLevelMappingSVOwithThreshold"])
			assertEquals(expected, values(results[mapper]))
		// two sensors: 350 l + 420 l of 700 l + 800 l
		assertEquals([["310", "770.00"], ["2030", "2035"]], values(results.MaxLiters1and2Test))

		host.facadeWrapper.measurementFacade.store(42L, 310, 350.0d)
		results = host.run(norleVex(additionalRecord(time, 8, lls(550, 650)))).results
		// With 350.0 stored, the reading 550 gives 353.96. The threshold variant sends nothing for
		// that 3.96 l change.
		assertEquals("353.96", results.NorleVexLLSFuelLevelMappingSVO[0]["measurement.value"])
		assertEquals([], results.NorleVexLLSFuelLevelMappingSVOwithThreshold)
	}

	@Test
	void llsReadingAboveTheTableGivesNoEvents() {
		// The raw value 1100 lies above the table, so no event is sent.
		Map results = host.run(norleVex(additionalRecord(norleVexTime(12, 0), 8, lls(1100, 0)))).results
		assertEquals([], results.NorleVexLLSFuelLevelMappingSVO)
	}

	@Test
	void analogFuelLevelGivesLitersAndFillStatus() {
		List events = host.run(norleVex(additionalRecord(norleVexTime(12, 0), 1, ANALOG))).results.NorleVexAnalogFuelLevelMapping
		// 2.45 V of 0.4508 V to 3.895 V for 460 l
		assertEquals([["310", "267.01"], ["2030", "2035"]], values(events))

		// a GPS record beside the analog record gives nothing of its own
		events = host.run(norleVex(basicRecord(norleVexTime(12, 0), LATITUDE, 1) + additionalRecord(norleVexTime(12, 1), 1, ANALOG))).results.NorleVexAnalogFuelLevelMapping
		assertEquals([["310", "267.01"], ["2030", "2035"]], values(events))
		// Both events take the analog record's time, 12:01, not the time of the GPS record.
		assertEquals([(NOON_MS + 60000).toString()] * 2, events*.getProperty("timestamp"))
	}
}
