/*
 * Checks the DraleTo binary parser and its mappers. Frames are built with the Messages helpers,
 * hex-encoded into host lines, and the test then reads params, metainfo and the events of each
 * mapper. The first byte picks the frame type: types 1 to 7 are covered, plus the unknown 0x2A.
 * Within one test method, frames run on the same Host in rising time, so mappers that compare
 * against earlier runs see a history. This applies to input states, keep-alive spacing, the
 * authentication repeat, and liquid-level change. The last test calls calculateVolume directly
 * with an overridden table.
 */
import draleTo.DraleToLiquidLevelMapping
import host.Host
import org.junit.Test

import static Messages.*
import static org.junit.Assert.*

class DraleToTest {
	// NOON is in seconds, and parsed timestamps are in milliseconds.
	static final long NOON_MS = NOON * 1000

	Host host = new Host([42L])

	static List pairs(List events, String first, String second) {
		events.collect { [it[first], it[second]] }
	}

	@Test
	void parserReadsTheBasicFrame() {
		// draleTo masks the altitude to 18 bits, so alt -25 is sent in two's complement.
		Map run = host.run(draleToLine(draleTo(1, NOON, [ms: 250, alt: -25, din: 0x21, status: 0x35])))
		Map params = run.params
		// The raw latitude 288703800 times 0.6 gives 173222280, and the raw longitude 69100000
		// times 0.6 gives 41460000.
		assertEquals([3, NOON_MS + 250, 173222280L, 41460000L], [params.triggerReason, params.timestamp, params."gps.latitude", params."gps.longitude"])
		// Course 9000 / 100 gives 90.0, speed 12500 / 1000 gives 12.5, and altitude -25 / 10 gives
		// -2.5.
		assertEquals([90.0d, 12.5d, -2.5d, 1000L], [params."gps.course", params."gps.speed", params."gps.altitude", params."gps.distance"])
		// Here 150 becomes HDOP 1.5 and 200 becomes PDOP 2.0. The byte 8 | 1 << 4 | 1 << 7 carries
		// 8 satellites, fix 1 and the trusted flag.
		assertEquals([1.5d, 2.0d, 8, 1, true], [params."gps.hdop", params."gps.pdop", params."gps.satellites", params."gps.fixIndicator", params."gps.trusted"])
		// The analog reading 819 reads as 2.0 V.
		assertEquals(2.0d, params."io.analog1", 0.001d)
		// The input byte 0x21 sets bits 0 and 5. Those come out as digitalIn0 and digitalOut0.
		assertEquals([true, false, true, false], [params."io.digitalIn0", params."io.digitalIn1", params."io.digitalOut0", params."io.digitalOut1"])
		// The status byte 0x35 sets bits 0, 2, 4 and 5. All six asserted values, including the
		// 2-bit battery condition, come from it.
		assertEquals([true, 2, false, true, true, false], [params."io.powerSupply", params."io.batteryCondition", params."io.batteryCharging",
				params."io.gpsAntenna", params."io.authStatus.auth", params."io.authStatus.use"])
		assertTrue(params.rmc.startsWith('$GPRMC,120000.250,A,4807.0380,N,01131.0000,E,12.5,90.0,241226'))
		assertTrue(params.gga.startsWith('$GPGGA,120000.250,4807.0380,N,01131.0000,E,1,8,1.5,-2.5,'))
		// An altitude of 12345 tenths becomes 1234.5 in the GGA.
		assertTrue(host.run(draleToLine(draleTo(1, NOON, [alt: 12345]))).params.gga.contains(',1.5,1234.5,M,'))
		assertEquals([hwsn: "359000000000002", hwType: "draleTo"], run.metainfo.subMap(["hwsn", "hwType"]))
	}

	@Test
	void parserReadsEachFrameType() {
		// A type 2 frame is the basic frame plus one start-status byte, so the rmc is still built.
		Map params = host.run(draleToLine(draleTo(2, NOON) + [0x03])).params
		assertEquals([3, true], [params."device.startStatus", params.containsKey("rmc")])

		params = host.run(draleToLine(deviceInfoFrame())).params
		assertEquals(["DT-100", "1.2.3 r456", "HW 2", "EHS6", "Cinterion", "02.000"], ["productName", "swVersion", "hwVersion",
				"modemType", "modemManufacturer", "modemSwVersion"].collect { params."device.$it" })
		// The trailing F nibble of each BCD number is dropped. The vehicle id comes back as hex of
		// all 64 bytes, "WDB123" followed by 58 zero bytes, rather than as text.
		assertEquals(["8949020000123456789", "262011234567890", "574442313233" + "00" * 58],
				[params."device.iccid", params."device.imsi", params."device.vehicleID"])

		// The extra bytes after the basic frame decode as follows. 0xFB reads signed as -5. 0x13
		// gives ber 3 in the low nibble and creg 1 in the high nibble. The IMSI BCD is read low
		// nibble first, so 62 02 reads "2620". 2000 | 1 << 12 gives 2000 with the absence bit set.
		params = host.run(draleToLine(draleTo(4, NOON) + [0xFB, 20, 0x13] + le(0x1234, 2) + le(0x5678, 2) +
				[0x62, 0x02, 0x11, 0x32, 0x54, 0x76, 0x98, 0xF0] + le(2000 | (1 << 12), 2) + le(3000, 2))).params
		assertEquals([-5, 20, 3, 1, 0x1234, 0x5678, "262011234567890", 2000, true, false, 3000], ["io.temp", "monitoring.csq.rssi",
				"monitoring.csq.ber", "monitoring.cregStatus", "monitoring.lac", "monitoring.cid", "monitoring.imsi",
				"monitoring.gpsAntenna.powerSupply", "monitoring.gpsAntenna.absence", "monitoring.gpsAntenna.shortCircuite",
				"monitoring.powerSupply.voltage"].collect { params[it] })

		params = host.run(debugLine(NOON, 5, "hello")).params
		assertEquals([5, "hello", true], [params."debug.msgType", params."debug.msg", params.containsKey("rmc")])

		// A type 6 frame has its own short header of milliseconds, seconds and message type with
		// no basic frame. That is why only the timestamp and debug keys appear.
		params = host.run(draleToLine([6] + le(250, 2) + le(NOON, 4) + [5] + text("hello", 40))).params
		assertEquals([timestamp: NOON_MS + 250, "debug.msgType": 5, "debug.msg": "hello"], params)

		params = host.run(draleToLine(draleTo(7, NOON) + text("USER1", 64))).params
		// The user id is the 64-byte field hex-encoded: "USER1" followed by 59 zero bytes.
		assertEquals("5553455231" + "00" * 59, params."auth.userID")

		// An unknown type gives no params, but the metainfo is still filled.
		Map run = host.run(draleToLine(draleTo(0x2A, NOON)))
		assertEquals([:], run.params)
		assertEquals("draleTo", run.metainfo.hwType)
	}

	// The text fields are 20, 42, 50, 40, 15 and 15 bytes, then a 10-byte ICCID, an 8-byte IMSI
	// and a 64-byte vehicle id.
	static List<Integer> deviceInfoFrame() {
		draleTo(3, NOON) + [0x03] + text("DT-100", 20) + text("1.2.3 r456", 42) + text("HW 2", 50) + text("EHS6", 40) +
				text("Cinterion", 15) + text("02.000", 15) + "8949020000123456789F".decodeHex().toList() +
				"262011234567890F".decodeHex().toList() + text("WDB123", 64)
	}

	@Test
	void parserKeepsWhatWasReadBeforeABadField() {
		// The 20 bytes cover type, trigger, milliseconds, seconds, latitude, longitude and course
		// (18 bytes) but only 2 of the 5 speed bytes. Parsing stops there and keeps what it has
		// already read.
		Map params = host.run(draleToLine(draleTo(1, NOON).subList(0, 20))).params
		assertEquals([3, NOON_MS, 90.0d], [params.triggerReason, params.timestamp, params."gps.course"])
		assertFalse(params.containsKey("gps.speed") || params.containsKey("rmc"))

		// A course of 36001 is rejected, which drops the course and everything after it, while the
		// latitude is kept.
		params = host.run(draleToLine(draleTo(1, NOON, [course: 36001]))).params
		assertEquals(173222280L, params."gps.latitude")
		assertFalse(params.containsKey("gps.course") || params.containsKey("rmc"))

		// A millisecond value of 1000 drops the timestamp and everything after it, leaving only
		// triggerReason.
		params = host.run(draleToLine(draleTo(1, NOON, [ms: 1000]))).params
		assertEquals([triggerReason: 3], params)
	}

	@Test
	void eventMapperSendsPositionDistanceAndStateChanges() {
		List events = host.run(draleToLine(draleTo(1, NOON, [din: 0x01]))).results.DraleToEventMapper
		assertEquals(["1", "3", "26", "1000"], ["geo.trusted", "geo.reason", "measurement.type", "measurement.value"].collect { events[0][it] })
		assertEquals([["2010", "2012"], ["2050", "2054"]], pairs(events[1..2], "state.model", "state.id"))

		// The ignition input is unchanged, so only the motion state event follows the distance
		// measurement.
		events = host.run(draleToLine(draleTo(1, NOON + 60, [dist: 12000, din: 0x05]))).results.DraleToEventMapper
		assertEquals("12000", events[0]["measurement.value"])
		assertEquals([["2050", "2053"]], pairs(events[1..-1], "state.model", "state.id"))

		events = host.run(draleToLine(draleTo(1, NOON + 120, [dist: 15000, din: 0x09]))).results.DraleToEventMapper
		// Even though the distance rose from 12000 to 15000, the first event carries no
		// measurement here.
		assertNull(events[0]["measurement.type"])
		assertEquals([["2050", "2052"]], pairs(events[1..-1], "state.model", "state.id"))

		events = host.run(draleToLine(draleTo(1, NOON + 180, [dist: 15000, din: 0x00]))).results.DraleToEventMapper
		assertEquals([["2010", "2011"], ["2050", "2054"]], pairs(events[1..-1], "state.model", "state.id"))
	}

	@Test
	void keepAliveEveryFiveMinutesWhileOnline() {
		// With 2112 stored, a keep-alive 300 s after the last one is withheld and one at 301 s is
		// sent. After 2111 is stored, one comes just 1 s later.
		host.facadeWrapper.currentStateFacade.store(42L, 2110, 2112)
		assertEquals([[unitIds: "42", timestamp: NOON_MS + ""]], host.run(draleToLine(draleTo(1, NOON))).results.DraleToKeepAliveEventMapper)
		assertNull(host.run(draleToLine(draleTo(1, NOON + 300))).results.DraleToKeepAliveEventMapper)
		assertEquals(1, host.run(draleToLine(draleTo(1, NOON + 301))).results.DraleToKeepAliveEventMapper.size())
		host.facadeWrapper.currentStateFacade.store(42L, 2110, 2111)
		assertEquals(1, host.run(draleToLine(draleTo(1, NOON + 302))).results.DraleToKeepAliveEventMapper.size())
	}

	@Test
	void messageMapperSendsWakeupSleepTaskAclAndDebugMessages() {
		List events = host.run(draleToLine(deviceInfoFrame())).results.DraleToMessageEventMapper
		assertEquals("25", events[0]["scanmanMessage.type"])
		assertEquals(["msg=SOFTWARE_RESET - Low-power mode was not activated", "arch=DT-100", "imei=359000000000002", "hwSN=359000000000002",
				"arch=DT-100 HW 2", "sw=1.2.3", "svn=r456", "modemT=Cinterion EHS6", "modemFW=02.000", "simcNo=8949020000123456789",
				"imsi=262011234567890", "vehicleId=574442313233" + "00" * 58], (1..12).collect { events[0]["scanmanMessage.info" + it] })

		// Start status 0x06 gives DOWNLOAD_SUCCESS, and the type is set under noDeviceInformation
		// instead of scanmanMessage.type.
		events = host.run(draleToLine(draleTo(2, NOON) + [0x06])).results.DraleToMessageEventMapper
		assertEquals(["25", "msg=DOWNLOAD_SUCCESS - Low-power mode was not activated"], [events[0]["noDeviceInformation"], events[0]["scanmanMessage.info1"]])

		// Debug type 56 gives a state event 2110/2111 followed by a message event of type 56.
		events = host.run(debugLine(NOON, 56, "")).results.DraleToMessageEventMapper
		assertEquals([["2110", "2111"], [null, null]], pairs(events, "state.model", "state.id"))
		assertEquals([null, "56"], events*.getProperty("scanmanMessage.type"))

		events = host.run(debugLine(NOON, 50, "4711")).results.DraleToMessageEventMapper
		host.run(debugLine(NOON, 51, "4712"))
		// Type 50 hands its id to the task execution facade, and type 51 hands its id to task
		// management.
		assertEquals([[4711L], [4712L]], [host.facadeWrapper.taskExecutionFacade.taskIds, host.facadeWrapper.taskManagementFacade.taskIds])
		assertEquals([["50", "Dota ACK 4711"]], pairs(events, "scanmanMessage.type", "scanmanMessage.info"))

		events = host.run(debugLine(NOON, 60, "T1")).results.DraleToMessageEventMapper
		// Type 60 gives a type 32 message followed by the ACL acknowledgement. Type 61 gives an
		// error instead.
		assertEquals([["32", "T1"], ["60", "ACL ACK T1"]], pairs(events, "scanmanMessage.type", "scanmanMessage.info"))
		events = host.run(debugLine(NOON, 61, "T1")).results.DraleToMessageEventMapper
		assertEquals(["32", "error", "T1"], ["scanmanMessage.type", "scanmanMessage.info1", "scanmanMessage.info2"].collect { events[0][it] })

		events = host.run(draleToLine([6] + le(0, 2) + le(NOON, 4) + [5] + text("hello", 40))).results.DraleToMessageEventMapper
		assertEquals([["5", "Debug hello"]], pairs(events, "scanmanMessage.type", "scanmanMessage.info"))
	}

	@Test
	void authenticationMapperSendsAccessDeniedLoginLogoutAndUnauthenticatedUsage() {
		List events = host.run(debugLine(NOON, 1, "USER1")).results.DraleToAuthenticationEventMapper
		assertEquals([["800", "1", "USER1"]], events.collect { [it["notify.messageId"], it["notify.entryFlag"], it["nuse.user"]] })

		// Status 0x60 logs the user in and 0x00 logs them out. The user is the hex of "U" followed
		// by 63 zero bytes.
		events = host.run(draleToLine(draleTo(7, NOON, [status: 0x60]) + text("U", 64))).results.DraleToAuthenticationEventMapper
		assertEquals([["55" + "00" * 63, "1"]], pairs(events, "use.user", "use.login"))
		events = host.run(draleToLine(draleTo(7, NOON, [status: 0x00]) + text("U", 64))).results.DraleToAuthenticationEventMapper
		assertEquals([["55" + "00" * 63, "0"]], pairs(events, "use.user", "use.login"))

		assertEquals([["554", "1"]], pairs(host.run(draleToLine(draleTo(1, NOON, [status: 0x40]))).results.DraleToAuthenticationEventMapper,
				"notify.messageId", "notify.entryFlag"))
		// Status 0x40 sends 554. A repeat 900 s later is withheld, and one at 901 s is sent.
		assertEquals([], host.run(draleToLine(draleTo(1, NOON + 900, [status: 0x40]))).results.DraleToAuthenticationEventMapper)
		assertEquals(1, host.run(draleToLine(draleTo(1, NOON + 901, [status: 0x40]))).results.DraleToAuthenticationEventMapper.size())
	}

	@Test
	void liquidLevelSendsVolumeAndFillStatusOnChange() {
		// 2.0 V lies between 1.31185 V (115 l) and 2.1729 V (230 l)
		List events = host.run(draleToLine(draleTo(1, NOON, [an1: 819]))).results.DraleToLiquidLevelMapping
		// The volume is 115 + (2.0 - 1.31185) / (2.1729 - 1.31185) * 115, which is 115 + 0.7992 *
		// 115 = 206.908.
		assertEquals([["310", "206.908"], ["2030", "2034"]], values(events))
		events = host.run(draleToLine(draleTo(1, NOON + 60, [an1: 0]))).results.DraleToLiquidLevelMapping
		// 0 V lies below the first raw entry and gives 0.000 with fill status 2030.
		assertEquals([["310", "0.000"], ["2030", "2030"]], values(events))
		// An unchanged reading gives no events.
		assertEquals([], host.run(draleToLine(draleTo(1, NOON + 90, [an1: 0]))).results.DraleToLiquidLevelMapping)
		// 5.0 V lies above the table
		assertEquals([], host.run(draleToLine(draleTo(1, NOON + 120, [an1: 2048]))).results.DraleToLiquidLevelMapping)
	}

	@Test
	void liquidLevelOfAFractionalVolumeTable() {
		// This anonymous subclass keeps the raw table and changes only the second volume.
		DraleToLiquidLevelMapping mapping = new DraleToLiquidLevelMapping() {
			ArrayList getVolumeValues() { [0f, 115.5f, 230f, 345f, 460f] }
		}
		// The input 1.31185 is exactly the second raw entry, so the result is that entry's volume,
		// and the .5 is kept.
		assertEquals(115.5f, mapping.calculateVolume(1.31185f), 0.001f)
	}
}
