/*
 * Checks the DormeRel parser and its two event mappers by running text lines through a Host that
 * holds unit id 42, then reading the parsed params, the metainfo and the event list of each
 * mapper. LOGIN and LOGOUT are the same location report with a different time, hemisphere, speed,
 * input field, mileage and key. JUnit 4 builds a fresh instance for each test method, so any host
 * state a test relies on comes only from that test's own earlier runs. One test calls the parser
 * directly from four threads.
 */
import dormerel.DormeRelEventParser
import host.Host
import org.junit.Test

import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import static org.junit.Assert.*

class DormeRelTest {
	// 4807.038 S is 48 degrees 7.038 minutes, so (48 * 60 + 7.038) * 60 * 1000 gives 173222280,
	// negated for south as asserted below. The "dormerel " prefix is 9 characters, which is why
	// direct parser calls use substring(9).
	static final String LOGIN = 'dormerel $GPLOC,356000000000001,A,1,120000.000,4807.038,S,01131.000,W,8,1.2,545.4,90.0,12.5,47.0,0110,1234.5,0A1B2C3D4E5F,1111,0001012001240330,241226*5C'
	// Ten minutes after LOGIN, in the northern and eastern hemispheres, with speed 0.0, input
	// field 0001 and an all-zero key. The asserts expect the state ids and the iButton logout to
	// flip.
	static final String LOGOUT = 'dormerel $GPLOC,356000000000001,A,1,121000.000,4807.538,N,01131.000,E,8,1.2,545.4,90.0,0.0,47.0,0001,1240.5,000000000000,1111,0001012001240330,241226*5C'

	Host host = new Host([42L])

	@Test
	void parserReadsTheLocationReport() {
		Map run = host.run(LOGIN)
		Map params = run.params
		assertEquals("356000000000001", params.imei)
		// The time field 120000.000 lands on NOON, and the parser gives the timestamp in
		// milliseconds.
		assertEquals(Messages.NOON * 1000, params.timestamp)
		assertEquals(-173222280, params.latitude)
		assertEquals(-41460000, params.longitude)
		// The field 0110 is read from the left as in0 to in3.
		assertEquals([false, true, true, false], [params.in0, params.in1, params.in2, params.in3])
		// 0001012001240330 splits into the four-digit groups 0001, 0120, 0124 and 0330.
		assertEquals([1, 120, 124, 330], [params."gps.antenna.power", params.an0, params.an1, params.powersupply])
		assertTrue(params.rmc.startsWith('$GPRMC,120000.000,A,4807.0380,S,01131.0000,W,12.5,90.0,241226'))
		assertTrue(params.gga.startsWith('$GPGGA,120000.000,4807.0380,S,01131.0000,W,1,8,1.2,545.4'))
		assertEquals([hwsn: "356000000000001", hwType: "erco&gener"], run.metainfo.subMap(["hwsn", "hwType"]))
	}

	@Test
	void mapperGivesPositionStatesAndMeasurements() {
		List events = host.run(LOGIN).results.DormeRelEventMapper
		// There are seven events: one position, two states, three measurements and a last event
		// without an rmc.
		assertEquals(7, events.size())
		assertEquals("1", events[0]["geo.trusted"])
		assertEquals(["2010", "2012"], [events[1]["state.model"], events[1]["state.id"]])
		assertEquals(["2050", "2053"], [events[2]["state.model"], events[2]["state.id"]])
		// The mileage 1234.5 comes back with three decimals as measurement 26.
		assertEquals([["99", "120"], ["100", "124"], ["26", "1234.500"]], events[3..5].collect { [it["measurement.type"], it["measurement.value"]] })
		assertEquals(events[0]["geo.rmc"], events[5]["geo.rmc"])
		assertNull(events[6]["geo.rmc"])

		events = host.run(LOGOUT).results.DormeRelEventMapper
		// Against LOGIN's 2012 and 2053, LOGOUT gives 2011 and 2054.
		assertEquals(["2011", "2054"], [events[1]["state.id"], events[2]["state.id"]])
	}

	@Test
	void reportsParsedOnFourThreadsAtOnceKeepTheirOwnTime() {
		ExecutorService pool = Executors.newFixedThreadPool(4)
		// Task i puts the time 12MMSS with MM = i / 60 and SS = i % 60, so i = 125 gives
		// 120205.000, which is NOON + 125 s. Because invokeAll returns futures in task order, the
		// list can be compared by index.
		List times = pool.invokeAll((0..<2000).collect { int i ->
			{ ->
				Map params = [:]
				new DormeRelEventParser().parseEvent(LOGIN.substring(9).replace('120000.000', String.format('12%02d%02d.000', i.intdiv(60), i % 60)), params, [:])
				params.timestamp
			} as Callable
		})*.get()
		pool.shutdown()
		assertEquals((0..<2000).collect { Messages.NOON * 1000 + it * 1000 }, times)
	}

	@Test
	void iButtonLogsInOnANewKeyAndOutTheCachedUser() {
		List events = host.run(LOGIN).results.IButtonUsageEventMapper
		// The first LOGIN logs the key in, and a repeated LOGIN gives nothing. LOGOUT logs the
		// same key out once.
		assertEquals([["0A1B2C3D4E5F", "1"]], events.collect { [it["use.user"], it["use.login"]] })
		assertEquals([], host.run(LOGIN).results.IButtonUsageEventMapper)
		events = host.run(LOGOUT).results.IButtonUsageEventMapper
		assertEquals([["0A1B2C3D4E5F", "0"]], events.collect { [it["use.user"], it["use.login"]] })
		assertEquals([], host.run(LOGOUT).results.IButtonUsageEventMapper)
	}

	@Test
	void otherReportsGiveNoEvents() {
		// A GPRMC line is not a GPLOC report, so there are no params and every mapper list is
		// empty.
		Map run = host.run('dormerel $GPRMC,120000.000,A,4807.038,N,01131.000,E,12.5,90.0,241226,,*0C')
		assertEquals([:], run.params)
		assertEquals([DormeRelEventMapper: [], IButtonUsageEventMapper: []], run.results)
		// When the direct parser call meets an unknown sentence name, it throws instead of
		// returning.
		assertThrows(IllegalArgumentException) { new DormeRelEventParser().parseEvent(LOGIN.substring(9).replace('$GPLOC', '$GPLOCX'), [:], [:]) }
	}

}
