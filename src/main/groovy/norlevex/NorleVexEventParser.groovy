/*
 * Parses a raw TK CHEL event into flat per-record entries keyed "<recordIndex>.<name>" and stores
 * the hardware serial and type in the meta map. The payload is split into 16-byte little-endian
 * records, and each record goes through parseRecord. parseRecord reads the timestamp from the
 * first four bytes, then uses bit 31 of that word to choose between basic GPS records and
 * additional records. Additional records dispatch on the type byte at offset 4 to a decoder for
 * that payload. Both kinds then share the inputs and status decoding at offsets 12 to 14. A
 * failing record is logged and skipped, so the map can hold entries for only some of the records.
 */
package norlevex

import de.proveo.event.norlevex.model.CRC8
import de.proveo.event.norlevex.model.NorleVexEvent
import de.proveo.event.util.efm.groovy.EventParser
import de.proveo.event.util.raw.ByteUtil
import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

/**
 * TK CHEL event parser. 
 */
public class NorleVexEventParser implements EventParser {

	/**
	 * logging instance
	 */
	private static final Log log = LogFactory.getLog(NorleVexEventParser)
	
	/**
	 * the seconds IN a minute
	 */
	private static final def TS_MIN = 60

	/**
	 * the seconds IN an hour
	 */
	private static final def TS_HOUR = TS_MIN * 60

	/**
	 * the seconds in a day
	 */
	private static final def TS_DAY = TS_HOUR * 24

	/**
	 * The seconds IN a month (a bit fuzzy by using 31 days, i know)
	 */
	private static final def TS_MONTH = TS_DAY * 31

	/**
	 * the seconds in a year (12 * 31 days, i know, this is fuzzy)
	 */
	private static final def TS_YEAR = TS_MONTH * 12

	/**
	 * {@inheritDoc}
	 */
	public void parseEvent(def event, Map parsedEventParameters,
			Map metaInfo) {
        try {
            // A Groovy cast. If the event is not a NorleVexEvent it throws, and the outer catch logs
            // it before anything is written.
            NorleVexEvent norleVexEvent = event

            // The meta info is filled before the empty check, so even an event with no data
            // reports its serial and type.
            metaInfo.put("hwsn", Long.toString(event.getSerialNumber()))
            metaInfo.put("hwType", "norlevex")

            byte[]     data      = norleVexEvent.getData()
            if (data.length == 0) {
            	return
            }

            // every record is 16 byte long
            Integer recordCount = data.length / 16
            /*
             * parse all those records
             */
            for (recordNumber in 0..<recordCount) {
            	// Each record has its own try, so a bad record (an untrusted timestamp or unknown
            	// type) is logged and the loop moves on. Keys already written for that record stay
            	// in the map.
            	try {
            		parseRecord(recordNumber, data, parsedEventParameters, metaInfo)
				} catch (Exception ex) {
					log.error("runs for record " + recordNumber + " of " + event, ex)
				}
            }
        } catch (Exception ex) {
            // Catches failures outside the record loop, such as the cast or a missing data array,
            // so parseEvent never throws to its caller.
            log.error("runs into", ex)
        }
	}

    /**
     * get the start byte of this record
     * @param recordIndex - the index of this record within the data
     */
    public int getRecordStartByteIndex(int recordIndex) {
        // Records are fixed at 16 bytes. Index 2, for example, starts at byte 32.
        return recordIndex * 16
    }

    /**
     * parse a single record
     */
    public void parseRecord(int recordIndex, byte[] data, Map parsedEventParameters, Map metaInfo) {
        // The first four bytes, read least significant byte first as an unsigned value. The
        // timestamp uses bits 0-29, bit 30 is the faithful flag and bit 31 marks an additional
        // record.
        Long     word      = ByteUtil.getUnsingedIntegerLSB(data, getRecordStartByteIndex(recordIndex),  4)

        /*
         * note : the timestamp's first bit is only 7 bits wide, since bit 31
         * is used by ADDRECF (itself signaling, if this is an additional 
         * record or an real G record
         */
        praseTimestamp(recordIndex, word, parsedEventParameters)

        // The timestamp is parsed first, so an untrusted timestamp throws before either record
        // decoder runs, and the record yields no other keys.
        if (ByteUtil.isBitSet(word, 31)) {
            parseAdditionalRecord(recordIndex, data, parsedEventParameters, metaInfo)
        } else {
            parseBasicRecord(recordIndex, data, parsedEventParameters, metaInfo)
        }
    }

    /**
     * parse the timestamp of the given first word of a record (btw. this will parse the 
     * "timestamp trusted flag")
     * @param recordIndex - the index of the record in the event
     * @param firstWord - the first long value from the record start
     * @param parsedEventParameters - the feedback data!
     */
    public void praseTimestamp(int recordIndex, Long firstWord, Map parsedEventParameters) {
        // A set bit 30 marks the timestamp as not faithful.
        Boolean timestampFaithful =   ! ByteUtil.isBitSet(firstWord, 30)
        if (! timestampFaithful) {
//TODO what to do with non-faithful timestamps?! I just do not know yet!
            throw new Exception("timestamp not faithful")
        }

        // The 0x3fffffff mask keeps bits 0-29 and drops both flag bits before the conversion.
        parsedEventParameters.put(recordIndex + ".timestamp",   calculateTimestamp(firstWord & 0x3fffffff))
        // This is only reached when the flag is true, because a false flag has already thrown, so
        // the stored value is always true.
        parsedEventParameters.put(recordIndex + ".timestamp.faithful",   timestampFaithful)
    }

    /**
     * convert the masked timestamp (seconds since 2009, counted with
     * 31 day months) into UTC milliseconds
     * @param maskedTimestamp - the timestamp bits of the first record word
     * @return the timestamp in milliseconds
     */
    public long calculateTimestamp(long maskedTimestamp) {
        // The calendar starts at the current time. Every field from YEAR down to MILLISECOND is
        // set below, so the result depends only on the stamp.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ENGLISH)

        Integer timestamp = maskedTimestamp
        // Groovy Integer division gives a decimal, and assigning it to an Integer truncates it, so
        // each step takes the whole units and passes the remainder on. Example: 34909261 gives 1
        // year (2010) with a remainder of 2768461.
        Integer temp = timestamp / TS_YEAR
        def afterYears = timestamp - temp * TS_YEAR
        calendar.set(Calendar.YEAR, temp + 2009)
        // Continuing the example: 2768461 / 2678400 is 1.03, plus 1 gives 2, stored as MONTH 1
        // (February), leaving 90061 seconds.
        temp = afterYears/TS_MONTH + 1  // MONTH in JAVA is 0 based, but the stamp is not, so i added a +1
        def afterMonths = afterYears - (temp - 1) * TS_MONTH
        calendar.set(Calendar.MONTH, temp -1)
        // Continuing: 90061 / 86400 plus 1 gives day 2, leaving 3661 seconds, which become
        // 01:01:01, so the result is 2010-02-02 01:01:01 UTC. Every month counts as 31 days, so a
        // day beyond the month's real length is handled by the lenient Calendar.
        temp = afterMonths/ TS_DAY + 1  // also DAY_OF_MONTH is said to be 1 based, but it only works correctly 0 based and with a +1 as stamp!
        def afterDays = afterMonths - (temp - 1) * TS_DAY
        calendar.set(Calendar.DAY_OF_MONTH, temp)
        temp = afterDays/ TS_HOUR
        def afterHours = afterDays - temp * TS_HOUR
        calendar.set(Calendar.HOUR_OF_DAY, temp)
        temp = afterHours / TS_MIN
        def afterMinutes = afterHours - temp * TS_MIN
        calendar.set(Calendar.MINUTE, temp)
        calendar.set(Calendar.SECOND, afterMinutes)

        /*
         * i found no example for this special case, therefor this
         * is a guess: since i do not get milliseconds, i set them 0,
         * so that the time will be the exact time, the GPS unit sent
         * DO NOT complain about the accuracy, since the error will
         * be never more then 999 millis (1 second) ;-)
         */
        calendar.set(Calendar.MILLISECOND, 0)

        // Returns epoch milliseconds in UTC.
        return calendar.getTimeInMillis()
    }

    /**
     * parse an additional record (ADDRECF is set)
     * @param recordIndex - internal reference to this record within the data
     */
    public void parseAdditionalRecord(int recordIndex,byte[] data, Map parsedEventParameters, Map metaInfo) {
        // Byte 4 holds the record type. It is stored before the switch, so even an unknown type
        // leaves this key behind.
        Integer recordType = ByteUtil.getInteger(data[getRecordStartByteIndex(recordIndex) + 4])
        parsedEventParameters.put(recordIndex + ".norlevex.recordType", recordType)

        switch(recordType) {
		case 0x01:
			parseAddRecAnalogData(recordIndex, data, parsedEventParameters)
			break
		case 0x02:
			// The counter records fill counters in pairs: type 2 gives counters 1-2, 3 gives 3-4,
			// 5 gives 5-6 and 7 gives 7-8.
			parseAddRecRecordCounters(recordIndex, 1, data, parsedEventParameters)
			break
		case 0x03:
			parseAddRecRecordCounters(recordIndex, 3, data, parsedEventParameters)
			break
		case 0x04:
			parseAddRecMotion(recordIndex, data, parsedEventParameters)
			break
		case 0x05:
			parseAddRecRecordCounters(recordIndex, 5, data, parsedEventParameters)
			break
		case 0x06:
			parseAddRec1Wire(recordIndex, data, parsedEventParameters)
			break
		case 0x07:
			parseAddRecRecordCounters(recordIndex, 7, data, parsedEventParameters)
			break
		case 0x08:
			// Types 8 and 9 give sensors lls1 to lls4 and lls5 to lls8.
			parseAddRecLLS(recordIndex, 1, data, parsedEventParameters)
			break
		case 0x09:
			parseAddRecLLS(recordIndex, 5, data, parsedEventParameters)
			break
		case 0x0F:
			parseAddRecRecordEvents(recordIndex, data, parsedEventParameters)
			break
		default:
			// Throwing here skips the inputs and status below, and parseEvent logs the error for
			// this record.
			throw new IllegalArgumentException("unkown record type: " + recordType)
		}

        // Inputs and status sit at the same offsets (12 and 13-14) in every record kind, so they
        // are decoded after any payload type.
        parseInputs(recordIndex, data, parsedEventParameters)
        parseDeviceStatus(recordIndex, data, parsedEventParameters)
    }

    /**
     * parse a motion record (RecordType = 0x4)
     */
    public void parseAddRecMotion(int recordIndex, byte[] data, Map parsedEventParameters) {
        // Bytes 5-7 as a little-endian 24-bit value. Speed is bits 0-13 in tenths, so 1234 gives
        // 123.4, and heading is bits 15 and up.
        Integer raw = ByteUtil.getIntegerLSB(data, getRecordStartByteIndex(recordIndex) + 5, 3)
        Integer rawValue = raw & 0x0003FFF
        Double value = rawValue * 0.1d
        parsedEventParameters.put(recordIndex + ".speed", value)

        rawValue = raw >> 15
        parsedEventParameters.put(recordIndex + ".heading", rawValue)

        raw = ByteUtil.getIntegerLSB(data, getRecordStartByteIndex(recordIndex) + 9, 3)
        // Byte 8 adds fractions in steps of 0.04 to the whole height in bits 0-14 of bytes 9-11.
        // For example, 350 and 25 give 351.0.
        Integer heightIncreasedAccuracy = ByteUtil.getInteger(data[getRecordStartByteIndex(recordIndex) + 8])
        rawValue = raw & 0x00007FFF
        Double height = rawValue + heightIncreasedAccuracy * 0.04d
        parsedEventParameters.put(recordIndex + ".height", height)

        // Satellites are bits 15-18 and hdop is bits 19-23 of the same 24-bit value. Both are
        // stored as raw integers.
        rawValue = raw & 0x00078000
        def satellites = rawValue >> 15
        parsedEventParameters.put(recordIndex + ".satellites", satellites)

        rawValue = raw & 0x00F80000
        def hdop = rawValue >> 19
        parsedEventParameters.put(recordIndex + ".hdop", hdop)

    }

    /**
     * parse two logical level sensors for this record. LLS have a 3byte 
     * value for the first sensor, 3byte for the second, followed by one 
     * byte with the validity bit of the four LLS of a record and the
     * two spare LLS. After that on byte spare from the first LLS record.
     * This is followed by the two values (3bytes) of the next to LLS's
     * @param firstLLSnumber - the first LLS of this record (1 or 5)  
     */
    public void parseAddRecLLS(int recordIndex, int firstLLSnumber, byte[] data, Map parsedEventParameters) {
        // Bytes 5-7 hold two 12-bit readings: bits 0-11 for sensor n and bits 12-23 for sensor
        // n+1.
        Integer raw = ByteUtil.getIntegerLSB(data, getRecordStartByteIndex(recordIndex) + 5, 3)
        Integer sensor = raw & 0x00000FFF
        parsedEventParameters.put(recordIndex + ".lls" + firstLLSnumber, sensor)
        sensor = raw & 0x00FFF000
        def firstHigh = sensor >> 12
        parsedEventParameters.put(recordIndex + ".lls" + (firstLLSnumber + 1), firstHigh)

        raw = ByteUtil.getInteger(data[getRecordStartByteIndex(recordIndex) + 8])

        // Bits 0-3 of byte 8 give validity for the four sensors of this record, in the order n to
        // n+3.
        for (bit in 0..3) {
            parsedEventParameters.put(recordIndex + ".lls" + (firstLLSnumber + bit) + ".valid", ByteUtil.isBitSet(raw, bit))
        }

        // Bytes 9-11 hold sensors n+2 and n+3 in the same 12/12 split.
        raw = ByteUtil.getIntegerLSB(data, getRecordStartByteIndex(recordIndex) + 9, 3)
        sensor = raw & 0x00000FFF
        parsedEventParameters.put(recordIndex + ".lls" + (firstLLSnumber + 2), sensor)
        sensor = raw & 0x00FFF000
        def secondHigh = sensor >> 12
        parsedEventParameters.put(recordIndex + ".lls" + (firstLLSnumber + 3), secondHigh)
    }

    /*
     * parse the one wire list
     */
    public void parseAddRec1Wire(int recordIndex, byte[] data, Map parsedEventParameters) {
        def hex = ""
        // Bytes 5 to 11 are each turned into two digits of base-16 text, so a byte of 0x0A adds
        // "0a".
        for (def index = (getRecordStartByteIndex(recordIndex) + 5) ; index < (getRecordStartByteIndex(recordIndex) + 12) ; index ++) {
            hex += String.format("%02x", ByteUtil.getInteger(data[index]))
        }
        // the last byte of the one wire data is a CRC
        Integer calculatedChecksum = CRC8.compute(data, (getRecordStartByteIndex(recordIndex) + 5), 7)
        def hexWithChecksum = hex + String.format("%02x", calculatedChecksum)
        String id = hexWithChecksum.toUpperCase()

        parsedEventParameters.put(recordIndex + ".onewire", id)
    }

    /**
     * parse record 0x01
     */
    public void parseAddRecAnalogData(int recordIndex, byte[] data, Map parsedEventParameters) {
        // Bytes 5-7: bits 0-9 scaled by 0.0098 give an1, so 500 gives 4.9. Bits 10-19 scaled by
        // 0.017 give the supply voltage.
        Integer raw = ByteUtil.getIntegerLSB(data, getRecordStartByteIndex(recordIndex) + 5, 3)
        Integer analogRaw = raw & 0x03FF
        Double analog = analogRaw * 0.0098d
        parsedEventParameters.put(recordIndex + ".an1", analog)

        analogRaw = raw & 0xFFC00
        def supplyRaw = analogRaw >> 10
        //TODO mapping supply raw to volts is somewhere wrong
        analog = supplyRaw * 0.017d
        parsedEventParameters.put(recordIndex + ".powersupply.voltage", analog)

        // Byte 8 alone, in steps of 0.07, gives the battery voltage.
        analog = ByteUtil.getInteger(data[getRecordStartByteIndex(recordIndex) + 8]) * 0.07d
        parsedEventParameters.put(recordIndex + ".powersupply.batteryVoltage", analog)

        // Bytes 9-11: bits 0-9 scaled by 0.0235 give an2, and bits 10-16 are stored raw as the
        // year value.
        raw = ByteUtil.getIntegerLSB(data, getRecordStartByteIndex(recordIndex) + 9, 3)
        analogRaw = raw & 0x03FF
        analog = analogRaw * 0.0235d
        parsedEventParameters.put(recordIndex + ".an2", analog)

        analogRaw = raw & 0x1FC00
        def year = analogRaw >> 10
        parsedEventParameters.put(recordIndex + ".norlevex.analog.year", year)
    }

    /**
     * parse record 0x0F
     */
    public void parseAddRecRecordEvents(int recordIndex, byte[] data, Map parsedEventParameters) {
        // Only byte 5 is read, as the event number.
        Integer raw = ByteUtil.getInteger(data[getRecordStartByteIndex(recordIndex) + 5])
        parsedEventParameters.put(recordIndex + ".recordEvent.eventNumber" , raw)
    }

    /**
     * parse records 0x02, 0x03, 0x05, and 0x07
     */
    public void parseAddRecRecordCounters(int recordIndex, int firstCounterNumber, byte[] data, Map parsedEventParameters) {
        // Two unscaled 24-bit counters, from bytes 5-7 and bytes 9-11. Byte 8 is not read.
        Integer raw = ByteUtil.getIntegerLSB(data, getRecordStartByteIndex(recordIndex) + 5, 3)
        parsedEventParameters.put(recordIndex + ".counter" + firstCounterNumber, raw)

        raw = ByteUtil.getIntegerLSB(data, getRecordStartByteIndex(recordIndex) + 9, 3)
        parsedEventParameters.put(recordIndex + ".counter" + (firstCounterNumber + 1), raw)
    }

    /**
     * parse any regular basic record
     */
    public void parseBasicRecord(int recordIndex, byte[] data, Map parsedEventParameters, Map metaInfo) {
        // Bytes 4-7. The mask keeps bits 0-27 as latitude, and bit 7 of byte 7 (bit 31 of the
        // word) is read separately as the internal-source flag.
        Long word = ByteUtil.getUnsingedIntegerLSB(data, getRecordStartByteIndex(recordIndex) + 4, 4)
        /* 
         * note : 28 bits latitude, the source internal flag is the highest bit
         */
        def latRaw = word & 0x000fffffff
        // The factor chain works out to about three times the raw value and is truncated to an
        // Integer. For example, 1000000 gives about 3000000.
        Integer latitude = latRaw * 0.00005d / 60.0d * 60.0d * 60.0d * 1000.0d
        parsedEventParameters.put(recordIndex + ".latitude", latitude)
        parsedEventParameters.put(recordIndex + ".gps.sourceInternal", ByteUtil.isBitSet(data[getRecordStartByteIndex(recordIndex) + 7],7))

        word = ByteUtil.getUnsingedIntegerLSB(data, getRecordStartByteIndex(recordIndex) + 8, 4)
        // Bytes 8-11. The mask keeps bits 0-28 as longitude, because the top three bits of byte 11
        // hold the HDOP code read by parseBasicRecordHDOP.
        def lonRaw = word & 0x1FFFFFFF
        Integer longitude = lonRaw * 0.00005d / 60.0d * 60.0d * 60.0d * 1000.0d
        parsedEventParameters.put(recordIndex + ".longitude", longitude)

        parseBasicRecordHDOP(recordIndex, data, parsedEventParameters)
        parseInputs(recordIndex, data, parsedEventParameters)
        parseDeviceStatus(recordIndex, data, parsedEventParameters)
    }

    /**
     * parse the HDOP of a basic record, and combine it with the 
     * trusted value, i.e. there is no HDOP, if this is no trusted
     * record
     */
    public void parseBasicRecordHDOP(int recordIndex, byte[] data, Map parsedEventParameters) {
        // Byte 11 overlaps the top of the longitude word, and only its bits 5-7 are used here.
        Integer hdopByte = ByteUtil.getInteger(data[getRecordStartByteIndex(recordIndex) + 11])

        def hdopRaw = hdopByte >> 5
        if (hdopRaw > 0) {
            // The 3-bit code maps exponentially: 1 gives e^2/10, about 0.74, and 7 gives e^8/10,
            // about 298.1. A code of 0 stores no hdop and marks the record as untrusted.
            Double hdop = Math.exp(hdopRaw + 1) / 10.0d
            parsedEventParameters.put(recordIndex + ".hdop", hdop)
            parsedEventParameters.put(recordIndex + ".trusted", Boolean.TRUE)
        } else {
            parsedEventParameters.put(recordIndex + ".trusted", Boolean.FALSE)
        }
    }

    /**
     * parse the inputs of this record
     */
    public void parseInputs(int recordIndex, byte[] data, Map parsedEventParameters) {
        // Byte 12 holds eight digital inputs, bit n giving the key "in<n>".
        Integer inputs = ByteUtil.getInteger(data[getRecordStartByteIndex(recordIndex) + 12])
        for (def input in 0..<8) {
            parsedEventParameters.put(recordIndex + ".in" + input, ByteUtil.isBitSet(inputs, input))
        }
    }

    /**
     * parse the device status bytes of a record
     */
    public void parseDeviceStatus(int recordIndex, byte[] data, Map parsedEventParameters) {
        // Byte 13 bits 0-5 hold server, power and antenna flags. Bits 6-7 are not read.
        Integer statusByte = ByteUtil.getInteger(data[getRecordStartByteIndex(recordIndex) + 13])
        parsedEventParameters.put(recordIndex + ".norlevex.server1", ByteUtil.isBitSet(statusByte, 0))
        parsedEventParameters.put(recordIndex + ".norlevex.server2", ByteUtil.isBitSet(statusByte, 1))
        parsedEventParameters.put(recordIndex + ".norlevex.powerSupply", ByteUtil.isBitSet(statusByte, 2))
        parsedEventParameters.put(recordIndex + ".norlevex.powerRedundant", ByteUtil.isBitSet(statusByte, 3))
        parsedEventParameters.put(recordIndex + ".norlevex.antenna1", ByteUtil.isBitSet(statusByte, 4))
        parsedEventParameters.put(recordIndex + ".norlevex.antenna2", ByteUtil.isBitSet(statusByte, 5))

        // Byte 14 holds two flags in bits 0-1, and the value shifted right by two is stored as
        // canRevolution. Byte 15 of the record is not read anywhere.
        Integer canStatusByte = ByteUtil.getInteger(data[getRecordStartByteIndex(recordIndex) + 14])
        parsedEventParameters.put(recordIndex + ".norlevex.canRotation", ByteUtil.isBitSet(canStatusByte, 0))
        parsedEventParameters.put(recordIndex + ".gsm.homeNetwork", ByteUtil.isBitSet(canStatusByte, 1))
        parsedEventParameters.put(recordIndex + ".norlevex.canRevolution", canStatusByte >> 2)
    }
}
