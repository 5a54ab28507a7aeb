/*
 * Decodes the raw byte payload of an infoman lite event into a flat map of named values for the
 * next step of an EFM chain, and records the serial number and hardware type in the meta map.
 * parseEvent reads the frame type from byte 0 and passes one little-endian parser over the payload
 * to exactly one frame method. Most frame methods first run parseBasicFrame, which decodes the
 * common 36-byte prefix at offsets 0 to 35, then builds NMEA records from the GPS values it has
 * just stored; they then read their own fields from offset 36 on. Any exception is logged in
 * parseEvent and not rethrown, so a failed parse can leave the map partly filled.
 */
package draleTo

import de.proveo.event.draleTo.model.DraleToEvent
import de.proveo.event.util.efm.groovy.EventParser
import de.proveo.event.util.raw.ByteArrayBigEndianParser
import de.proveo.event.util.raw.ByteArrayLittleEndianParser
import de.proveo.event.util.raw.ByteUtil
import de.proveo.util.geo.GPSPosition

import java.text.NumberFormat

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

/**
 * <p>
 * Parser for infoman lite events
 * </p>
 * <p>
 * This parser is called as an EFM. It parses an DraleToEvent (parameter <code>event</code>).
 * Intermediate results are stored in parameter <code>parsedEventParameters</code> and are passed
 * to the next EFM in the chain. All other (intermediate) information that might be needed
 * in later stages (e.g. hardware serial number) is put to parameter <code>metaInfo</code>.
 * Thus the parser may not touch the results of previous parse steps in the chain or other
 * existing entries (except for overwriting them).
 * </p>
 */
class DraleToEventParser implements EventParser {
    
    
    /** Constants for the different frame types that are send by the box */
    private static final int FRAME_TYPE_BASIC = 0x01
    /**
     * Together with FRAME_TYPE_BASIC these are the type codes 0x01 to 0x07 that parseEvent
     * compares with the unsigned first byte of the payload; any other value reaches the default
     * branch and is only logged.
     */
    private static final int FRAME_TYPE_DEVICE_START_WAKEUP = 0x02
    private static final int FRAME_TYPE_DEVICE_START_WAKEUP_WITH_DEV_INFO = 0x03
    private static final int FRAME_TYPE_MONITORING = 0x04
    private static final int FRAME_TYPE_DEBUG_MSG_INCLUDING_BASIC_FRAME = 0x05
    private static final int FRAME_TYPE_DEBUG_MSG_EXCLUDING_BASIC_FRAME = 0x06
    private static final int FRAME_TYPE_AUTHENTICATION_MESSAGE = 0x07
    
    
    /**
     * One static logger shared by all instances; it receives the unknown-frame-type message and
     * every exception caught in parseEvent.
     */
    private static final Log log = LogFactory.getLog(DraleToEventParser.class)
    
    
    /**
     * <p>Parses the given (DraleToEvent) event and puts the parsed content into parsedEventParamters.
     * Errors while parsing are logged.</p>
     * @param   event   The event
     * @param   parsedEventParameters   Map for the parsed event parameters (init value: empty).
     *                 After the EFM step, this map is passed to the next step in the (EFM) chain
     *                 It is empty initially and must not be changed. After this EFM step, it
     *                 is read only from then on.
     * @param   metaInfo   Map for e.g. additional info for parsing (eg. classifyer info such as a hardware serial number).
     *                 It may be used for additional information which is necessary parse the parameters
     *                 (found in the parameter map) in later steps in the EFM chain.
     *                 It is empty initially and it is not passed to the following EFM steps.
     */
    void parseEvent(event, Map parsedEventParameters, Map metaInfo) {
        // Everything below runs inside one catch-all, so a failed cast, a read error from the byte
        // parser, or a range check thrown by parseBasicFrame or calculateTimestamp is logged and
        // swallowed; keys put before the failure stay in both maps.
        try{
            // Groovy casts the untyped argument here; an event of any other type fails the cast
            // and ends in the catch below before either map is touched.
            DraleToEvent draleToEvent = event
            // The serial number and hardware type go into metaInfo before the payload is read, so
            // they are present even when the frame type is unknown or its decoding fails later.
            metaInfo.put("hwsn", draleToEvent.getSerialNumber())
            // The hardware type is a fixed text, the same for every frame type.
            metaInfo.put("hwType", "draleTo")
            
            byte[] data = draleToEvent.getData()
            // One little-endian parser is created per event and shared by every frame method; all
            // offsets used in the frame methods count from the first byte of this array.
            def parser = new ByteArrayLittleEndianParser(data)
            // The frame type is the unsigned value of byte 0, so it lies in 0 to 255; only 1 to 7
            // select a frame method.
            Integer frameType = getFrameType(parser)
            
            // Each case ends with break, so exactly one frame method runs per event and it decodes
            // the whole frame, including the basic prefix where that frame has one.
            switch(frameType){
                case FRAME_TYPE_BASIC:
                    parseBasicFrame(parser, parsedEventParameters, metaInfo)
                    break
                case FRAME_TYPE_DEVICE_START_WAKEUP:
                    parseDeviceStartWakeupFrame(parser, parsedEventParameters, metaInfo)
                    break
                // This branch needs the longest payload: its last field, the vehicle ID, ends at
                // offset 300.
                case FRAME_TYPE_DEVICE_START_WAKEUP_WITH_DEV_INFO:
                    parseDeviceStartWakeupFrameWithDeviceInfo(parser, parsedEventParameters, metaInfo)
                    break
                case FRAME_TYPE_MONITORING:
                    parseMonitoringFrame(parser, parsedEventParameters, metaInfo)
                    break
                case FRAME_TYPE_DEBUG_MSG_INCLUDING_BASIC_FRAME:
                    parseDebugMsgInclBasicFrame(parser, parsedEventParameters, metaInfo)
                    break
                // The only frame method that does not run parseBasicFrame; it reads a shorter
                // layout with its own timestamp offsets and produces no GPS entries.
                case FRAME_TYPE_DEBUG_MSG_EXCLUDING_BASIC_FRAME:
                    parseDebugMsgExclBasicFrame(parser, parsedEventParameters, metaInfo)
                    break   
                // The authentication frame is the basic frame followed by a 64-byte user ID.
                case FRAME_TYPE_AUTHENTICATION_MESSAGE:
                    parseAuthenicationFrame(parser, parsedEventParameters, metaInfo)
                    break
                default:
                    // An unrecognized type, for example byte 0 equal to 0x2A, is logged as "2a"
                    // and adds nothing to parsedEventParameters; only the two metaInfo entries
                    // have been written.
                    log.error("Unknown frame type: "+Integer.toHexString(frameType))
            }
        } catch ( Exception ex ) {
            // Nothing is rethrown, so the caller sees a normal return and parsedEventParameters
            // keeps whatever entries were put before the exception.
            log.error( "runs into", ex )
        }
    }
    
    
    /**
     * <p>
     * The first eye catcher of the element is the frame type and may be used for decoding
     * the rest of the message (see respective constants). After that pattern and length is
     * the same for all frames received by the box-
     * </p>
     * @param dataParser Parser for the hardware data
     * @return Identifier also referred to as frametype or eye catcher 
     * @throws IllegalArgumentException Thrown if the data array is invalid, i.e. that a specific entry cannot be found
     */
    public int getFrameType(ByteArrayLittleEndianParser dataParser) {
        // Reads the byte at offset 0 as unsigned, so 0xFF yields 255 rather than -1; Groovy
        // returns this last expression as the method result.
        dataParser.getUnsignedByte(0)
    }
    
    
    /**
     * <p>
     * All frame messages received by a box always start with a common basic prefix. The first
     * byte of the frame is a initial eye catcher which is a literal for the type of frame that
     * follows.
     * </p>
     * <p>
     * Structure of the basic frame
     * <table border="1">
     * <tr>
     * <th>Description</th>
     * <th>Nbr of</br>Bytes</th>
     * <th>Comments</th>
     * <th>Range</th>
     * <th>Resolution</th>
     * <th>Units</th>
     * </tr>
     * <tr>
     * <td>Eye catcher</td>
     * <td>1</td>
     * <td>incremented by 1</td>
     * <td>0x01 - 0xFF</td>
     * <td>1</td>
     * <td>-</td>
     * </tr>
     * <tr>
     * <td>Trigger reason</td>
     * <td>1</td>
     * <td></td>
     * <td>0x00 - 0x13</td>
     * <td>1</td>
     * <td>-</td>
     * </tr>
     * <tr>
     * <td>Timestamp</td>
     * <td>4</td>
     * <td></td>
     * <td></td>
     * <td>1</td>
     * <td>sec</td>
     * </tr>
     * <tr>
     * <td>ms</td>
     * <td>2</td>
     * <td>Bit range: 0 - 9</td>
     * <td>0 - 999</td>
     * <td>1</td>
     * <td>ms</td>
     * </tr>
     * <tr>
     * <td>Latitude</td>
     * <td>4</td>
     * <td></td>
     * <td>0 - 90°</td>
     * <td>1/36000</td>
     * <td>Deg</td>
     * </tr>
     * <tr>
     * <td>Longitude</td>
     * <td>4</td>
     * <td></td>
     * <td>0 - 180°</td>
     * <td>1/36000</td>
     * <td>Deg</td>
     * </tr>
     * <tr>
     * <td>Course</td>
     * <td>2</td>
     * <td></td>
     * <td>0 - 360</td>
     * <td>1/100</td>
     * <td>Deg</td>
     * </tr>
     * <tr>
     * <td>Speed</td>
     * <td>3 Byte</br>(resolution,</br>range)</td>
     * <td>Bit range:</br>11 - 0</td>
     * <td>0 - 4096</td>
     * <td>1/1000</td>
     * <td>Knots</td>
     * </tr>
     * <tr>
     * <td>Distance</td>
     * <td>4</td>
     * <td></td>
     * <td></td>
     * <td>1</td>
     * <td>m</td>
     * </tr>
     * <tr>
     * <td>HDOP</td>
     * <td>2</td>
     * <td>Bit range: 11-0</td>
     * <td>0 - 40.96</td>
     * <td>1/100</td>
     * <td>-</td>
     * </tr>
     * <tr>
     * <td>PDOP</td>
     * <td>2</td>
     * <td>Bit range: 23-12</td>
     * <td>0 - 40.96</td>
     * <td>1/100</td>
     * <td>-</td>
     * </tr>
     * <tr>
     * <td>Nbr Satellites</td>
     * <td>4 Bits</td>
     * <td>Bit range: 3-0</td>
     * <td>0 - 15</td>
     * <td>1</td>
     * <td>-</td>
     * </tr>
     * <tr>
     * <td>Fix indicator</td>
     * <td>3 Bits</td>
     * <td>Bit range: 6-4</td>
     * <td>0 - 7</td>
     * <td>1</td>
     * <td>-</td>
     * </tr>
     * <tr>
     * <td>GPS Data Trusted</td>
     * <td>1 Bit</td>
     * <td>Bit range: 7</td>
     * <td>0 - 1</td>
     * <td>1</td>
     * <td>-</td>
     * </tr>
     * <tr>
     * <td>Analog input 1</td>
     * <td>12 Bits</td>
     * <td>Bit range: 11-0</td>
     * <td>0 / 30</td>
     * <td>V / 4096</td>
     * <td>-</td>
     * </tr>
     * <tr>
     * <td>Analog input 2</td>
     * <td>12 Bits</td>
     * <td>Bit range: 23-12</td>
     * <td>0 / 30</td>
     * <td>V / 4096</td>
     * <td>-</td>
     * </tr>
     * <tr>
     * <td>Digital input 0</td>
     * <td>1 Bit</td>
     * <td>Bit range: 32</td>
     * <td>0 / 1</td>
     * <td>-</td>
     * <td>-</td>
     * </tr>
     * <tr>
     * <td>Digital input 1</td>
     * <td>1 Bit</td>
     * <td>Bit range: 33</td>
     * <td>0 / 1</td>
     * <td>-</td>
     * <td>-</td>
     * </tr>
     * <tr>
     * <td>Digital input 2</td>
     * <td>1 Bit</td>
     * <td>Bit range: 34</td>
     * <td>0 / 1</td>
     * <td>-</td>
     * <td>-</td>
     * </tr>
     * <tr>
     * <td>Digital input 3</td>
     * <td>1 Bit</td>
     * <td>Bit range: 35</td>
     * <td>0 / 1</td>
     * <td>-</td>
     * <td>-</td>
     * </tr>
     * <tr>
     * <td>Digital input 4</td>
     * <td>1 Bit</td>
     * <td>Bit range: 36</td>
     * <td>0 / 1</td>
     * <td>-</td>
     * <td>-</td>
     * </tr>
     * <tr>
     * <td>Digital output 0</td>
     * <td>1 Bit</td>
     * <td>Bit range: 37</td>
     * <td>0 / 1</td>
     * <td>-</td>
     * <td>-</td>
     * </tr>
     * <tr>
     * <td>Digital output 1</td>
     * <td>1 Bit</td>
     * <td>Bit range: 38</td>
     * <td>0 / 1</td>
     * <td>-</td>
     * <td>-</td>
     * </tr>
     * <tr>
     * <td>Power Supply</td>
     * <td>1 Bit</td>
     * <td>Bit range: 0</td>
     * <td>0 / 1</td>
     * <td>-</td>
     * <td>-</td>
     * </tr>
     * <tr>
     * <td>Battery Condition</td>
     * <td>2 Bit</td>
     * <td>Bit range: 2-1</td>
     * <td>0 - 3</td>
     * <td>-</td>
     * <td>-</td>
     * </tr>
     * <tr>
     * <td>Battery Charging</td>
     * <td>1 Bit</td>
     * <td>Bit range: 3</td>
     * <td>0 / 1</td>
     * <td>-</td>
     * <td>0: Battery is not charged</br>1: Battery is charged</td>
     * </tr>
     * <tr>
     * <td>GPS Antenna</td>
     * <td>1 Bit</td>
     * <td>Bit range: 4</td>
     * <td>0 / 1</td>
     * <td>-</td>
     * <td>0: Power supply to the GPS antenna indicates an error</br>1: Power supply OK</td>
     * </tr>
     * <tr>
     * <td>Moving Status</td>
     * <td>1 Bit</td>
     * <td>Bit range: 7</td>
     * <td>0 / 1</td>
     * <td>-</td>
     * <td>0: Device is not moving (based on GPS data but not triggered)</br>1: Device is moving</td>
     * </tr>
     * </table>
     * </p>
     * @param dataParser Parser for the hardware data
     * @param parsedEventParameters Map for the parsed event parameters (init value: empty).
     *                 After the EFM step, this map is passed to the next step in the (EFM) chain
     *                 It is empty initially and must not be changed. After this EFM step, it
     *                 is read only from then on.
     * @param metaInfo Map for e.g. additional info for parsing (eg. classifyer info such as a hardware serial number).
     *                 It may be used for additional information which is necessary parse the parameters
     *                 (found in the parameter map) in later steps in the EFM chain.
     *                 It is empty initially and it is not passed to the following EFM steps.
     * @throws IllegalArgumentException Thrown if the data array is invalid, i.e. that a specific entry cannot be found
     */
    public void parseBasicFrame(ByteArrayLittleEndianParser dataParser, Map parsedEventParameters, Map metaInfo) throws IllegalArgumentException {
        /* Trigger reason */
        parsedEventParameters.put("triggerReason", dataParser.getUnsignedByte(1))
        
        /* Time measured in milliseconds UTC */
        parsedEventParameters.put("timestamp", calculateTimestamp(dataParser.getUnsignedBytesAsLong(4, 4), dataParser.getUnsignedBits(2, 0, 10) ))
        
        /* Latitude (also for legacy projects) */
        Double angle = dataParser.getSignedBits(8, 0, 31)
        // The raw latitude is a signed 31-bit field starting at bit 0 of byte 8; dividing by 10
        // and then multiplying by 6 scales it by 0.6, so a raw 36000 becomes 3600.0 and then
        // 21600.0.
        def lat = angle / 10
        def latScaled = lat * 6
        // The cast to long truncates toward zero: raw 7 gives 4.2 and is stored as 4, raw -7 gives
        // -4.2 and is stored as -4. generateNMEARecords later reads this key back as a Long.
        parsedEventParameters.put("gps.latitude", (long)latScaled)

        /* Longitude (also for legacy projects) */
        angle = dataParser.getSignedBytes(12, 4)
        // Longitude is read as four whole signed bytes at offset 12, all 32 bits where latitude
        // takes 31, and gets the same 0.6 scaling and truncation, so raw 1000 is stored as 600.
        def lon = angle / 10
        def lonScaled = lon * 6
        parsedEventParameters.put("gps.longitude", (long)lonScaled)

        /* Course (also for legacy projects) */
        Float course = dataParser.getUnsignedBytes(16, 2)
        // Course is two unsigned bytes at offset 16 in hundredths of a degree, so raw 9000 gives
        // 90.0.
        def courseDeg = course / 100
        // A value above 360 aborts the rest of the basic frame: raw 36001 gives 360.01 and throws
        // after triggerReason, timestamp, latitude and longitude were already put; exactly 36000,
        // giving 360.0, still passes.
        if( courseDeg > 360){ throw new IllegalArgumentException("Course is out of range: " + courseDeg) }
        parsedEventParameters.put("gps.course", courseDeg)

        /* Speed (also for legacy projects) */
        Float speed = dataParser.getUnsignedBits(18, 0, 18)
        // Speed is an 18-bit unsigned field starting at bit 0 of byte 18, spanning bytes 18 and 19
        // and the two low bits of byte 20, in thousandths; raw 12500 gives 12.5.
        def speedValue = speed / 1000
        parsedEventParameters.put("gps.speed", speedValue)

        /* Altitude (also for legacy projects) */
        Float altitude = dataParser.getSignedBits(20, 2, 18)
        // Altitude starts at bit 2 of byte 20, right after the speed bits, and takes 18 signed
        // bits through byte 22, in tenths; raw -25 gives -2.5. The distance that follows therefore
        // begins at byte 23 and takes four bytes.
        def altitudeValue = altitude / 10
        parsedEventParameters.put("gps.altitude", altitudeValue)

        /* Driving distance (without velocity filter)*/
        parsedEventParameters.put("gps.distance", dataParser.getUnsignedBytesAsLong(23, 4) )
        
        /* HDOP */
        Float dop = dataParser.getUnsignedBits(27, 0, 12)
        // HDOP uses byte 27 plus the low nibble of byte 28; PDOP below uses the high nibble of
        // byte 28 plus byte 29, so both share byte 28. Both are in hundredths, a raw 150 giving
        // 1.5.
        def hdopValue = dop / 100
        parsedEventParameters.put("gps.hdop", hdopValue)
        
        /* PDOP */
        dop = dataParser.getUnsignedBits(28, 4, 12)
        // Same scaling as HDOP; the 12-bit maximum 4095 gives 40.95.
        def pdopValue = dop / 100
        parsedEventParameters.put("gps.pdop", pdopValue)
        
        /* Number of satellites */
        parsedEventParameters.put("gps.satellites", dataParser.getUnsignedBits(30, 0, 4) )
        
        /* Fix indicator */
        parsedEventParameters.put("gps.fixIndicator", dataParser.getUnsignedBits(30, 4, 3) )

        /* GPS data trusted indicator */
        parsedEventParameters.put("gps.trusted", dataParser.isSet(30, 7) )
        
        /* Analog input 1 */
        Float potential = dataParser.getUnsignedBits(31, 0, 12)
        // The two analog inputs share bytes 31 to 33 the same way: input 1 is byte 31 plus the low
        // nibble of byte 32, input 2 is the high nibble of byte 32 plus byte 33. Dividing by 409.5
        // maps the 12-bit maximum 4095 to 10.0 and a raw 2048 to about 5.0.
        def analog1Value = potential / 409.5F
        parsedEventParameters.put("io.analog1", analog1Value)

        /* Analog input 2 */
        potential = dataParser.getUnsignedBits(32, 4, 12)
        // Reads from bit 4 of byte 32, so it must not overlap the four bits of that byte already
        // taken by input 1.
        def analog2Value = potential / 409.5F
        parsedEventParameters.put("io.analog2", analog2Value)
        
        /* Digital input */
        for(def index = 0; index < 5; index++) {
            // Bits 0 to 4 of byte 34 become io.digitalIn0 to io.digitalIn4 as booleans.
            parsedEventParameters.put("io.digitalIn"+index, dataParser.isSet(34, index) )
        }
        
        /* Digital output */
        for(def index = 0; index < 3; index++) {
            // Bits 5, 6 and 7 of the same byte become io.digitalOut0 to io.digitalOut2, since the
            // index is shifted by 5; byte 35 then holds the status flags, ending the 36-byte
            // prefix.
            parsedEventParameters.put("io.digitalOut"+index, dataParser.isSet(34, index+5) )
        }

        /* Power supply to the device indicates an error */
        parsedEventParameters.put("io.powerSupply", dataParser.isSet(35, 0) )
        
        /* Power status of the battery*/
        parsedEventParameters.put("io.batteryCondition", dataParser.getUnsignedBits(35, 1, 2) )

        /* Battery charging yes, no */
        parsedEventParameters.put("io.batteryCharging", dataParser.isSet(35, 3) )
        
        /* GPS antenna has power */
        parsedEventParameters.put("io.gpsAntenna", dataParser.isSet(35, 4) )
        
        /* Authentification necessary */
        parsedEventParameters.put("io.authStatus.auth", dataParser.isSet(35, 5) )
        
        /* Use vehicle or not */
        parsedEventParameters.put("io.authStatus.use", dataParser.isSet(35, 6) )
        
        /* Moving status of the device (is taken a reliable source such as GPS data */
        parsedEventParameters.put("io.moving", dataParser.isSet(35, 7) )
     
        // Must stay last: it reads the timestamp, latitude, longitude, speed, course, satellite,
        // HDOP and altitude entries put above, so moving it earlier would hand it keys not yet
        // put.
        generateNMEARecords(parsedEventParameters)
    }
    
    /**
     * Turns the GPS entries of the basic frame into text fields, asks GPSPosition for an RMC and a
     * GGA record built from the same field map, and stores them under rmc and gga. It only reads
     * keys that parseBasicFrame puts, so that method has to run first.
     */
    public void generateNMEARecords(Map parsedEventParameters) {
        def fields = new HashMap()
        // The timestamp is written as plain milliseconds, so 100250 becomes "100250"; latitude and
        // longitude likewise go in as the scaled, truncated integers, not as degrees.
        fields.put("time", Long.toString(parsedEventParameters.get("timestamp")) )
        Long latitude = parsedEventParameters.get("gps.latitude")
        fields.put("latitude", Long.toString(latitude))
        Long longitude = parsedEventParameters.get("gps.longitude")
        fields.put("longitude", Long.toString(longitude))
        // One US-locale format gives a dot as decimal separator and one or two fraction digits:
        // 12.0 becomes "12.0" and 3.14159 becomes "3.14". Grouping is off, as a comma would split
        // the NMEA field: an altitude of 1234.5 formats as "1234.5".
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US)
        numberFormat.setGroupingUsed(false)
        numberFormat.setMaximumFractionDigits(2)
        numberFormat.setMinimumFractionDigits(1)
        fields.put("speed", numberFormat.format(parsedEventParameters.get("gps.speed")))
        fields.put("trackMadeGood", numberFormat.format(parsedEventParameters.get("gps.course")))
        // The satellite count from the 4-bit field, 0 to 15, is written as a whole number without
        // fraction digits.
        fields.put("sats", Integer.toString(parsedEventParameters.get("gps.satellites")))
        fields.put("hdop", numberFormat.format(parsedEventParameters.get("gps.hdop")))
        fields.put("altitude", numberFormat.format(parsedEventParameters.get("gps.altitude")))

        // Both records are built from the identical fields map, so a field added above is offered
        // to both the RMC and the GGA call.
        String rmc = GPSPosition.createNMEArecord("RMC", fields)
        String gga = GPSPosition.createNMEArecord("GGA", fields)
        parsedEventParameters.put("rmc", rmc)
        parsedEventParameters.put("gga", gga)
    }
    
    
    /**
     * <p>
     * Parses the frame "device start wakeup" which is sent after the device has been rebooted
     * </p>
     * <p>
     * Structure of the frame type "device start wakeup"
     * <table border="1">
     * <tr>
     * <th>Description</th>
     * <th>Nbr of</br>Bytes</th>
     * <th>Comments</th>
     * <th>Range</th>
     * <th>Resolution</th>
     * <th>Units</th>
     * </tr>
     * <tr>
     * <td>Basic message</td>
     * <td>36</td>
     * <td></td>
     * <td>0x00 - 0xFF</td>
     * <td></td>
     * <td></td>
     * </tr>
     * <tr>
     * <td>Startup status</td>
     * <td>1</td>
     * <td></td>
     * <td>0x00 - 0x03</td>
     * <td>1</td>
     * <td>-</td>
     * </tr>
     * </table>
     * </p>
     * @param dataParser Parser for the hardware data
     * @param parsedEventParameters Map for the parsed event parameters (init value: empty).
     *                 After the EFM step, this map is passed to the next step in the (EFM) chain
     *                 It is empty initially and must not be changed. After this EFM step, it
     *                 is read only from then on.
     * @param metaInfo Map for e.g. additional info for parsing (eg. classifyer info such as a hardware serial number).
     *                 It may be used for additional information which is necessary parse the parameters
     *                 (found in the parameter map) in later steps in the EFM chain.
     *                 It is empty initially and it is not passed to the following EFM steps.
     */
    public void parseDeviceStartWakeupFrame(ByteArrayLittleEndianParser dataParser, Map parsedEventParameters, Map metaInfo) {
        // The start-up frame is the 36-byte basic frame followed by one status byte at offset 36;
        // the basic parse runs first so its keys and NMEA records are in place.
        parseBasicFrame(dataParser, parsedEventParameters, metaInfo)
        
        /* Start-up status */
        parsedEventParameters.put("device.startStatus", dataParser.getUnsignedByte(36))
    }
    
    
    /**
     * <p>
     * Parses the frame "device start wakeup with device info" which is sent after the device has been rebooted
     * </p>
     * <p>
     * Structure of the frame type "device start wakeup with device info"
     * <table border="1">
     * <tr>
     * <th>Description</th>
     * <th>Nbr of</br>Bytes</th>
     * <th>Comments</th>
     * <th>Range</th>
     * <th>Resolution</th>
     * <th>Units</th>
     * </tr>
     * <tr>
     * <td>Device start wakeup</td>
     * <td>37</td>
     * <td></td>
     * <td>0x00 - 0xFF</td>
     * <td></td>
     * <td></td>
     * </tr>
     * <tr>
     * <td>Product name</td>
     * <td>20</td>
     * <td>Like product specified on data sheet</td>
     * <td>ASCII text</td>
     * <td>1</td>
     * <td>-</td>
     * </tr>
     * <tr>
     * <td>Software version</td>
     * <td>42</td>
     * <td>Software version incl. build information</td>
     * <td>ASCII text</td>
     * <td></td>
     * <td>-</td>
     * </tr>
     * <tr>
     * <td>Hardware version</td>
     * <td>50</td>
     * <td>Hardware/manufacturing infos</td>
     * <td>ASCII text</td>
     * <td></td>
     * <td>-</td>
     * </tr>
     * <tr>
     * <td>Modem type</td>
     * <td>40</td>
     * <td></td>
     * <td>ASCII text</td>
     * <td></td>
     * <td>-</td>
     * </tr>
     * <tr>
     * <td>Modem manufacture</td>
     * <td>15</td>
     * <td></td>
     * <td>ASCII text</td>
     * <td></td>
     * <td>-</td>
     * </tr>
     * <tr>
     * <td>Modem software version</td>
     * <td>15</td>
     * <td>Software version incl. build information</td>
     * <td>ASCII text</td>
     * <td></td>
     * <td>-</td>
     * </tr>
     * <tr>
     * <td>ICCID (SIM-ID)</td>
     * <td>10</td>
     * <td></td>
     * <td></td>
     * <td></td>
     * <td></td>
     * </tr>
     * <tr>
     * <td>IMSI</td>
     * <td>8</td>
     * <td></td>
     * <td></td>
     * <td></td>
     * <td></td>
     * </tr>
     * <tr>
     * <td>Vehicle ID</td>
     * <td>64</td>
     * <td></td>
     * <td>ASCII text</td>
     * <td></td>
     * <td>-</td>
     * </tr>
     * </table>
     * </p>
     * @param dataParser Parser for the hardware data
     * @param parsedEventParameters Map for the parsed event parameters (init value: empty).
     *                 After the EFM step, this map is passed to the next step in the (EFM) chain
     *                 It is empty initially and must not be changed. After this EFM step, it
     *                 is read only from then on.
     * @param metaInfo Map for e.g. additional info for parsing (eg. classifyer info such as a hardware serial number).
     *                 It may be used for additional information which is necessary parse the parameters
     *                 (found in the parameter map) in later steps in the EFM chain.
     *                 It is empty initially and it is not passed to the following EFM steps.
     */
    public void parseDeviceStartWakeupFrameWithDeviceInfo(ByteArrayLittleEndianParser dataParser, Map parsedEventParameters, Map metaInfo) {
        // Device information begins at byte 37, after the basic frame and the start-up status
        // byte.
        parseBasicFrame(dataParser, parsedEventParameters, metaInfo)
        // Supplies device.startStatus from byte 36 on top of the basic entries.
        parseDeviceStartWakeupFrame(dataParser, parsedEventParameters, metaInfo)
        // The text, BCD and byte-array fields are read through a big-endian parser built from the
        // same parser, and their offsets still count from byte 0 of the frame. Each field starts
        // where the previous one ends: 37+20=57, 57+42=99, 99+50=149, up to the vehicle ID at 237,
        // whose 64 bytes end at offset 300.
        def bigEndianParser = new ByteArrayBigEndianParser(dataParser)
    
        /* Product name */
        parsedEventParameters.put("device.productName", bigEndianParser.getString(37, 20))
        
        /* Software version */
        parsedEventParameters.put("device.swVersion", bigEndianParser.getString(57, 42))
        
        /* Hardware version */
        parsedEventParameters.put("device.hwVersion", bigEndianParser.getString(99, 50))
    
        /* Modem type */
        parsedEventParameters.put("device.modemType", bigEndianParser.getString(149, 40))
    
        /* Modem manufacturer */
        parsedEventParameters.put("device.modemManufacturer", bigEndianParser.getString(189, 15))
    
        /* Modem software version */
        parsedEventParameters.put("device.modemSwVersion", bigEndianParser.getString(204, 15))
    
        /* ICCID  */ 
        String iccid = bigEndianParser.getBCD(219, 0, 20)        
        // The ICCID is 20 BCD digits from the 10 bytes at offset 219; F nibbles become spaces and
        // the trim drops those at either end, so "1234F" becomes "1234", while an F in the middle
        // stays as a space.
        iccid = iccid.replace("F", " ").trim()
        // A lower-case f is treated the same way in a second pass.
        iccid = iccid.replace("f", " ").trim()
        parsedEventParameters.put("device.iccid", iccid)
    
        /* IMSI */
        parsedEventParameters.put("device.imsi", bigEndianParser.getBCD(229, 0, 15))
    
        /* Vehicle ID */
        parsedEventParameters.put("device.vehicleID", convertByteArrayToString(bigEndianParser.getByteArray(237, 0, 64)))
    }

    
    /**
     * Converts a byte array into a hex string without blanks; any other value is converted by toString().
     * @param obj The value to convert
     * @return The string representation
     */
    public String convertByteArrayToString(def obj) {
        String str = null
        // A byte array is rendered through ByteUtil.toHexString and any spaces it puts in are
        // stripped, so the result is one unbroken hex string; any other value falls back to its
        // own toString.
        if(obj instanceof byte[]) {
            str = ByteUtil.toHexString((byte[]) obj)
            // replaceAll takes a regular expression, but a single space has no special meaning
            // there, so every blank is removed.
            if(str.contains(" ")) {str = str.replaceAll(" ","")}
        }
        else {str = obj.toString()}
        return str
    }
    
    
    /**
     * <p>
     * Parses the frame "monitoring"
     * </p>
     * <p>
     * Structure of the frame type "monitoring"
     * <table border="1">
     * <tr>
     * <th>Description</th>
     * <th>Nbr of</br>Bytes</th>
     * <th>Comments</th>
     * <th>Range</th>
     * <th>Resolution</th>
     * <th>Units</th>
     * </tr>
     * <tr>
     * <td>Basic message</td>
     * <td>36</td>
     * <td></td>
     * <td>0x00 - 0xFF</td>
     * <td></td>
     * <td></td>
     * </tr>
     * <tr>
     * <td>Temperature</td>
     * <td>1</td>
     * <td></td>
     * <td>-128 - 127</td>
     * <td>1</td>
     * <td>°C</td>
     * </tr>
     * <tr>
     * <td>RSSI</td>
     * <td>1</td>
     * <td>Bit range: 5 - 0</td>
     * <td>0 - 63</td>
     * <td></td>
     * <td>-</td>
     * </tr>
     * <tr>
     * <td>BER</td>
     * <td>4 Bit</td>
     * <td>Bit range: 3 - 0</td>
     * <td>0 - 15</td>
     * <td></td>
     * <td>-</td>
     * </tr>
     * <tr>
     * <td>Network registration state</td>
     * <td>3 Bit</td>
     * <td>Bit range: 7 - 5</td>
     * <td>0 - 7</td>
     * <td>-</td>
     * <td>0 = Not registered</br>
     * 1 = Registered</br>
     * 2 = Searching</br>
     * 3 = Deny</br>
     * 4 = Unknown</br>
     * 5 = Registered for roaming</td>
     * </tr>
     * <tr>
     * <td>LAC</td>
     * <td>2</td>
     * <td></td>
     * <td>0 - 65535</td>
     * <td>1</td>
     * <td>-</td>
     * </tr>
     * <tr>
     * <td>CID</td>
     * <td>2</td>
     * <td></td>
     * <td>0 - 65535</td>
     * <td>1</td>
     * <td>-</td>
     * </tr>
     * <tr>
     * <td>IMSI</td>
     * <td>8</td>
     * <td></td>
     * <td></td>
     * <td></td>
     * <td></td>
     * </tr>
     * <tr>
     * <td>Power supply to antenna</td>
     * <td>2 Bit</td>
     * <td>Bit range: 11 - 0</td>
     * <td>0 - 4095</td>
     * <td></td>
     * <td>-</td>
     * </tr>
     * <tr>
     * <td>GPS status</td>
     * <td>1 Bit</td>
     * <td>Bit range: 8</td>
     * <td>0 - 1</td>
     * <td>1</td>
     * <td>-</td>
     * </tr>
     * <tr>
     * <td>GPS Power supply to antenna</td>
     * <td>1 Bit</td>
     * <td>Bit range: 9</td>
     * <td>0 - 1</td>
     * <td>1</td>
     * <td>-</td>
     * </tr>
     * <tr>
     * <td>GPS short-circuit voltage supply</td>
     * <td>1 Bit</td>
     * <td>Bit range: 16</td>
     * <td>0 - 1</td>
     * <td>1</td>
     * <td>-</td>
     * </tr>
     * <tr>
     * <td>Input voltage</td>
     * <td>2 Bit</td>
     * <td>Bit range: 33 - 16</td>
     * <td>0 - 262143</td>
     * <td></td>
     * <td>-</td>
     * </tr>
     * </table>
     * </p>
     * @param dataParser Parser for the hardware data
     * @param parsedEventParameters Map for the parsed event parameters (init value: empty).
     *                 After the EFM step, this map is passed to the next step in the (EFM) chain
     *                 It is empty initially and must not be changed. After this EFM step, it
     *                 is read only from then on.
     * @param metaInfo Map for e.g. additional info for parsing (eg. classifyer info such as a hardware serial number).
     *                 It may be used for additional information which is necessary parse the parameters
     *                 (found in the parameter map) in later steps in the EFM chain.
     *                 It is empty initially and it is not passed to the following EFM steps.
     */
    public void parseMonitoringFrame(ByteArrayLittleEndianParser dataParser, Map parsedEventParameters, Map metaInfo) {
        // Monitoring fields follow the basic frame from offset 36: signed temperature at 36, RSSI
        // in the low six bits of 37, BER in bits 0 to 3 and registration state in bits 4 to 6 of
        // 38, LAC at 39 to 40, CID at 41 to 42, then 15 IMSI BCD digits from the 8 bytes at 43.
        // Antenna supply is 12 bits over byte 51 and the low nibble of 52, two flags are bits 4
        // and 5 of 52, and the device voltage is 12 bits from byte 53. This IMSI is read through
        // the little-endian parser, while the device info frame reads its IMSI through the
        // big-endian one.
        parseBasicFrame(dataParser, parsedEventParameters, metaInfo)
        
        /* Temperature */
        parsedEventParameters.put("io.temp", dataParser.getSignedBytes(36,1))
        
        /* RSSI */
        parsedEventParameters.put("monitoring.csq.rssi", dataParser.getUnsignedBits(37,0,6))
    
        /* BER */    
        parsedEventParameters.put("monitoring.csq.ber", dataParser.getUnsignedBits(38,0,4))

        /* Network registration state */    
        parsedEventParameters.put("monitoring.cregStatus", dataParser.getUnsignedBits(38,4,3))
    
        /* LAC */    
        parsedEventParameters.put("monitoring.lac", dataParser.getUnsignedBytes(39,2))
    
        /* CID */    
        parsedEventParameters.put("monitoring.cid", dataParser.getUnsignedBytes(41,2))

        /* IMSI */    
        parsedEventParameters.put("monitoring.imsi", dataParser.getBCD(43,0,15))

        /* Power supply to GPS antenna */    
        parsedEventParameters.put("monitoring.gpsAntenna.powerSupply", dataParser.getUnsignedBits(51,0,12))

        /* GPS status */    
        parsedEventParameters.put("monitoring.gpsAntenna.absence", dataParser.isSet(52,4))

        /* Short-circuit power supply */    
        parsedEventParameters.put("monitoring.gpsAntenna.shortCircuite", dataParser.isSet(52,5))
    
        /* Power supply to device */    
        parsedEventParameters.put("monitoring.powerSupply.voltage", dataParser.getUnsignedBits(53,0,12) )
    }
    
    
    /**
     * <p>
     * Parses the frame "debug message incl. basic frame"
     * </p>
     * <p>
     * Structure of the frame type "debug message incl. basic frame" 
     * <table border="1">
     * <tr>
     * <th>Description</th>
     * <th>Nbr of</br>Bytes</th>
     * <th>Comments</th>
     * <th>Range</th>
     * <th>Resolution</th>
     * <th>Units</th>
     * </tr>
     * <tr>
     * <td>Basic message</td>
     * <td>36</td>
     * <td></td>
     * <td>0x00 - 0xFF</td>
     * <td></td>
     * <td></td>
     * </tr>
     * <tr>
     * <td>Message type</td>
     * <td>1 Bytes</td>
     * <td></td>
     * <td></td>
     * <td></td>
     * <td></td>
     * </tr>
     * <tr>
     * <td>Debug message text string as ASCII</td>
     * <td>40 Bytes</td>
     * <td></td>
     * <td></td>
     * <td></td>
     * <td></td>
     * </tr>
     * </table>
     * </p>
     * @param dataParser Parser for the hardware data
     * @param parsedEventParameters Map for the parsed event parameters (init value: empty).
     *                 After the EFM step, this map is passed to the next step in the (EFM) chain
     *                 It is empty initially and must not be changed. After this EFM step, it
     *                 is read only from then on.
     * @param metaInfo Map for e.g. additional info for parsing (eg. classifyer info such as a hardware serial number).
     *                 It may be used for additional information which is necessary parse the parameters
     *                 (found in the parameter map) in later steps in the EFM chain.
     *                 It is empty initially and it is not passed to the following EFM steps.
     */
    public void parseDebugMsgInclBasicFrame(ByteArrayLittleEndianParser dataParser, Map parsedEventParameters, Map metaInfo) {
        // The debug data follows the basic frame, with the message type at byte 36 and a 40-byte
        // string at 37 to 76, so this frame also carries all basic keys and NMEA records.
        parseBasicFrame(dataParser, parsedEventParameters, metaInfo)
        // The message string is read through a big-endian parser over the same data, while the
        // single type byte is read through the little-endian one.
        def bigEndianParser = new ByteArrayBigEndianParser(dataParser)
        
        /* Message type */
        parsedEventParameters.put("debug.msgType", dataParser.getUnsignedByte(36))
        
        /* Message */
        parsedEventParameters.put("debug.msg", bigEndianParser.getString(37, 40))
    }   
    
    /**
     * <p>
     * Parses the frame "debug message excl. basic frame"
     * </p>
     * <p>
     * Structure of the frame type "debug message excl. basic frame" 
     * <table border="1">
     * <tr>
     * <th>Description</th>
     * <th>Nbr of</br>Bytes</th>
     * <th>Comments</th>
     * <th>Range</th>
     * <th>Resolution</th>
     * <th>Units</th>
     * </tr>
     * <tr>
     * <td>Eye catcher</td>
     * <td>1 Bytes</td>
     * <td>incremented by 1</td>
     * <td>0x01 - 0xFF</td>
     * <td>1</td>
     * <td>-</td>
     * </tr>
     * <tr>
     * <td>Fractional part of the timestamp</td>
     * <td>2 Bytes</td>
     * <td>Bit range: 9 - 0</td>
     * <td>0 - 999</td>
     * <td>1</td>
     * <td>ms</td>
     * </tr>
     * <tr>
     * <td>Timestamp</td>
     * <td>4 Bytes</td>
     * <td></td>
     * <td></td>
     * <td>1</td>
     * <td>-</td>
     * </tr>
     * <tr>
     * <td>Message type</td>
     * <td>1 Bytes</td>
     * <td></td>
     * <td></td>
     * </tr>
     * <tr>
     * <td>Debug message text string as ASCII</td>
     * <td>40 Bytes</td>
     * <td></td>
     * <td></td>
     * <td></td>
     * <td></td>
     * </tr>
     * </table>
     * </p>
     * @param dataParser Parser for the hardware data
     * @param parsedEventParameters Map for the parsed event parameters (init value: empty).
     *                 After the EFM step, this map is passed to the next step in the (EFM) chain
     *                 It is empty initially and must not be changed. After this EFM step, it
     *                 is read only from then on.
     * @param metaInfo Map for e.g. additional info for parsing (eg. classifyer info such as a hardware serial number).
     *                 It may be used for additional information which is necessary parse the parameters
     *                 (found in the parameter map) in later steps in the EFM chain.
     *                 It is empty initially and it is not passed to the following EFM steps.
     */
    public void parseDebugMsgExclBasicFrame(ByteArrayLittleEndianParser dataParser, Map parsedEventParameters, Map metaInfo) {
        /* Time measured in milliseconds UTC */
        parsedEventParameters.put("timestamp", calculateTimestamp(dataParser.getUnsignedBytesAsLong(3, 4), dataParser.getUnsignedBits(1, 0, 10) ))

        // This frame has no basic prefix, so offsets start near the front: the millisecond bits
        // sit in bytes 1 and 2 and the seconds in bytes 3 to 6, read above, the type is at 7 and
        // the text at 8 to 47. No GPS keys and no rmc or gga entries are produced for it.
        def bigEndianParser = new ByteArrayBigEndianParser(dataParser)
        
        /* Message type */
        parsedEventParameters.put("debug.msgType", dataParser.getUnsignedByte(7))
        
        /* Message */
        parsedEventParameters.put("debug.msg", bigEndianParser.getString(8, 40))
    }
    
    
    /**
     * <p>
     * Parses the frame for the authentication messages
     * </p>
     * <p>
     * Structure of the frame type "authentication message" 
     * <table border="1">
     * <tr>
     * <th>Description</th>
     * <th>Nbr of</br>Bytes</th>
     * <th>Comments</th>
     * <th>Range</th>
     * <th>Resolution</th>
     * <th>Units</th>
     * </tr>
     * <tr>
     * <td>Basic message</td>
     * <td>36 Bytes</td>
     * <td></td>
     * <td>0x00 - 0xFF</td>
     * <td></td>
     * <td></td>
     * </tr>
     * <tr>
     * <td>UserID</td>
     * <td>64 Bytes</td>
     * <td></td>
     * <td>ASCII chars</td>
     * <td></td>
     * <td></td>
     * </tr>
     * </table>
     * </p>
     * @param dataParser Parser for the hardware data
     * @param parsedEventParameters Map for the parsed event parameters (init value: empty).
     *                 After the EFM step, this map is passed to the next step in the (EFM) chain
     *                 It is empty initially and must not be changed. After this EFM step, it
     *                 is read only from then on.
     * @param metaInfo Map for e.g. additional info for parsing (eg. classifyer info such as a hardware serial number).
     *                 It may be used for additional information which is necessary parse the parameters
     *                 (found in the parameter map) in later steps in the EFM chain.
     *                 It is empty initially and it is not passed to the following EFM steps.
     */
    public void parseAuthenicationFrame(ByteArrayLittleEndianParser dataParser, Map parsedEventParameters, Map metaInfo) {
        // The user ID follows the basic frame at offset 36, so the basic keys and NMEA records are
        // present as well.
        parseBasicFrame(dataParser, parsedEventParameters, metaInfo)
        
        // The 64 bytes from offset 36 to 99 are taken raw and stored as one hex string through
        // convertByteArrayToString, not decoded as text.
        def bigEndianParser = new ByteArrayBigEndianParser(dataParser)

        /* UserID */
        parsedEventParameters.put("auth.userID", convertByteArrayToString(bigEndianParser.getByteArray(36, 0, 64)) )
    }
    
    
    /**
     * <p>Calculates the timestamp, which is the number of milliseconds past the epoch.</p>
     * @param seconds Time in seconds
     * @param millis Fraction of a seconds, valid values are 0 - 999
     * @return The timestamp as measured in milliseconds
     * @throws IllegalArgumentException Thrown for invalid milliseconds
     */
    public long calculateTimestamp(long seconds, int millis) throws IllegalArgumentException {
        // The 10-bit field read by the callers can hold 0 to 1023, so 1000 to 1023 are rejected
        // here; the exception reaches the catch in parseEvent and the frame stops at that point.
        if(millis < 0 || millis > 999) {throw new IllegalArgumentException("Milliseconds out of range: " + millis)}
        // Seconds are scaled to milliseconds in long arithmetic: seconds 100 with millis 250 give
        // 100250. The largest four-byte seconds value, 4294967295, times 1000 still fits in a
        // long.
        return (seconds * 1000 + millis) 
    }
}
