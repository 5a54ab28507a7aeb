/*
 * Turns one decoded device message, given as a parameter map, into a list of event property sets,
 * and for firmware (DOTA) replies also finishes or cancels the matching task through the facades.
 * createEFMevents runs four steps in a fixed order, and each step appends to the same list: a
 * wakeup event, a sleep event, handling of data-sync replies, and a debug event for any message
 * type. One message can therefore yield several events. For example, an ACL ACK yields an ACL
 * update event followed by a debug event prefixed 'ACL ACK'. Every event gets its general
 * parameters from metainfo "efm.unitIds" and the message timestamp.
 */
package draleTo

import de.proveo.wwt.logic.ejb.dataIn.event.mapper.EventMapper
import de.proveo.wwt.logic.ejb.dataIn.event.mapper.FacadeWrapper
import de.proveo.event.util.efm.EFMEventUtil
import de.proveo.eventbase.EventConstants

class DraleToMessageEventMapper implements EventMapper {

	/**
	 * Codes compared against 'debug.msgType'. The same values select cases in both
	 * handleDataSyncResponseMessage and createDebugMessage, so changing a value affects both
	 * places.
	 */
	private static final int FT_DEBUG_MSG_FALL_ASLEEP = 56 // 0x38
	private static final int FT_DEBUG_MSG_CANCEL_SLEEP = 55 // 0x37
	private static final int FT_DEBUG_MSG_DOTA_ACK = 50 //0x32
	private static final int FT_DEBUG_MSG_DOTA_ERROR = 51 //0x33
	private static final int FT_DEBUG_MSG_DOTA_DOWNLOAD_ERROR = 52 //0x34
	private static final int FT_DEBUG_MSG_ACL_ACK = 60 //0x3C
	private static final int FT_DEBUG_MSG_ACL_ERROR = 61 //0x3D
	private static final int FT_DEBUG_MSG_ACL_DOWNLOAD_ERROR = 62 //0x3E
	private static final int FT_DEBUG_MSG = 5
	private static final int FT_DEBUG_MSG_ACL_ACCESS_DENIED = 1
	
	/**
	 * Written as decimal strings into the sleep event.
	 */
	private static final int SLEEP_STATE_MODEL = 2110
	private static final int SLEEP_STATE_ID = 2111
	
	/**
	 * Set as the message type on every ACL response event, whether it is an ACK or an error.
	 */
	private static final int SCANMAN_MSG_TYPE_ACL_UDPATE = 32

	@Override
	public List createEFMevents(Map eventParameters, Map metainfo, FacadeWrapper facadeWrapper) {
		def efmEvents = []

		// An empty map returns an empty list without running any step.
		if (!eventParameters.isEmpty()) {
			createDeviceWakeupEvent(efmEvents, eventParameters, metainfo, facadeWrapper)
			createDeviceSleepEvent(efmEvents, eventParameters, metainfo, facadeWrapper)
			handleDataSyncResponseMessage(efmEvents, eventParameters, metainfo, facadeWrapper)
			createDebugMessage(efmEvents, eventParameters, metainfo, facadeWrapper)
		}

		return efmEvents
	}
	
	void createDeviceSleepEvent(List<Properties> efmEvents, Map eventParameters, Map metainfo, FacadeWrapper facadeWrapper) {
		// Only type 56 yields the sleep event. createDebugMessage still adds a separate 'Sleep'
		// debug event for the same message.
		if (eventParameters.containsKey('debug.msgType') && ((Integer) eventParameters.get('debug.msgType')).equals(FT_DEBUG_MSG_FALL_ASLEEP)) {
			List efmUnitIds = metainfo.get("efm.unitIds")
			
			def event = new Properties()

			EFMEventUtil.addGeneralParameters(event, efmUnitIds, (Long) eventParameters.get('timestamp'))
			event.setProperty(EventConstants.ATTRIBUTE_STATEMODEL, Integer.toString(SLEEP_STATE_MODEL))
			event.setProperty(EventConstants.ATTRIBUTE_STATEID, Integer.toString(SLEEP_STATE_ID))

			efmEvents.add(event)
		}
	}
	
	long getTaskIdFromDebugMessage(Map eventParameters) {
		// 'debug.msg' must hold a decimal task id. Otherwise parseLong throws, the exception
		// leaves createEFMevents, and events already built for this message are not returned.
		return Long.parseLong(eventParameters.get('debug.msg'))
	}
	
	/**
	 * 
	 * DOTA acknowledgements finish the respective task, DOTA errors cancel it.
	 * ACL responses are turned into events.
	 */
	void handleDataSyncResponseMessage(List<Properties> efmEvents, Map eventParameters, Map metainfo, FacadeWrapper facadeWrapper) {
		if (eventParameters.containsKey('debug.msgType')) {
			
			Integer msgType = eventParameters.get('debug.msgType')
			Long taskId = null
			
			// Any other type, such as 5 or 56, takes no action here.
			switch(msgType) {
				case FT_DEBUG_MSG_DOTA_ERROR:
				case FT_DEBUG_MSG_DOTA_DOWNLOAD_ERROR:
					// Cancel task
					taskId = getTaskIdFromDebugMessage(eventParameters)
					
					facadeWrapper.getTaskManagementFacade().cancelTask(taskId, null)
					break
					
				case FT_DEBUG_MSG_DOTA_ACK:
				
					// finish task
					taskId = getTaskIdFromDebugMessage(eventParameters)
					
					facadeWrapper.getTaskExecutionFacade().finishTask(taskId, null)
					break
					
				case FT_DEBUG_MSG_ACL_ERROR:
				case FT_DEBUG_MSG_ACL_DOWNLOAD_ERROR:
				case FT_DEBUG_MSG_ACL_ACK:
					// device access list responses are handled as device specific information
					// hence, an event with the appropriate message type (SCANMAN_MSG_TYPE_ACL_UDPATE) needs to be created
					handleACLResponseMessage(efmEvents, eventParameters, metainfo, facadeWrapper)
					break
					
			}
		}
	}
	
	/**
	 * The ACK case puts the token under the plain info key. Errors use numbered keys instead:
	 * info1 = "error" and info2 = the token. A reader of the event must therefore check different
	 * keys depending on the outcome.
	 */
	void handleACLResponseMessage(List<Properties> efmEvents, Map eventParameters, Map metainfo, FacadeWrapper facadeWrapper) {
		// create Properties object
		def event = new Properties()
		
		// add general parameters
		List efmUnitIds = metainfo.get("efm.unitIds")
		EFMEventUtil.addGeneralParameters(event, efmUnitIds, (Long) eventParameters.get('timestamp'))
		event.setProperty(EventConstants.ATTRIBUTE_SCANMANMESSAGE_TYPE, Integer.toString(SCANMAN_MSG_TYPE_ACL_UDPATE))
		
		// add device info						
		String token = eventParameters.get('debug.msg')
		Integer msgType = eventParameters.get('debug.msgType')
		if (msgType == FT_DEBUG_MSG_ACL_ACK) {
			// add token
			event.setProperty(EventConstants.ATTRIBUTE_SCANMANMESSAGE_INFO, token)
		} else {
			// add error info
			Integer index = 0
			// ++index increments before use, so the keys get suffixes 1 and then 2.
			event.setProperty(EventConstants.ATTRIBUTE_SCANMANMESSAGE_INFO + ++index, "error") 
			event.setProperty(EventConstants.ATTRIBUTE_SCANMANMESSAGE_INFO + ++index, token) 
		}
			
		efmEvents.add(event)
	}

	void createDebugMessage(List<Properties> efmEvents, Map eventParameters, Map
	metainfo, FacadeWrapper facadeWrapper) {
		if (eventParameters.containsKey("debug.msgType")) {
			String msgPrefix = null
			def msgType = eventParameters.get("debug.msgType")
			
			// Unmatched types, such as 52 or 62, leave msgPrefix null, so the info text is the raw
			// debug message.
			switch(msgType) {
				case FT_DEBUG_MSG:
					msgPrefix = 'Debug'
					break
					
				case FT_DEBUG_MSG_ACL_ACCESS_DENIED:
					msgPrefix = 'Access Denied'
					break
					
				case FT_DEBUG_MSG_DOTA_ACK:
					msgPrefix = 'Dota ACK'
					break
					
				case FT_DEBUG_MSG_DOTA_ERROR:
					msgPrefix = 'Dota Error'
					break
					
				case FT_DEBUG_MSG_ACL_ACK:
					msgPrefix = 'ACL ACK'
					break
					
				case FT_DEBUG_MSG_ACL_ERROR:
					msgPrefix = 'ACL Error'
					break
					
				case FT_DEBUG_MSG_CANCEL_SLEEP:
					msgPrefix = 'Sleep Cancel'
					break
					
				case FT_DEBUG_MSG_FALL_ASLEEP:
					msgPrefix = 'Sleep'
					break
				
			}
			
			List efmUnitIds = metainfo.get("efm.unitIds")
			def event = new Properties()
			
			EFMEventUtil.addGeneralParameters(event, efmUnitIds, (Long) eventParameters.get("timestamp"))
			// The event's message type is the debug type itself; for example, 51 becomes "51".
			event.setProperty(EventConstants.ATTRIBUTE_SCANMANMESSAGE_TYPE,
			Integer.toString(eventParameters.get("debug.msgType")))
			// Type 51 with debug.msg "1234" gives "Dota Error 1234", while type 52 gives just
			// "1234". If a prefix is set but debug.msg is absent, string concatenation yields
			// "Dota Error null".
			String infoText = msgPrefix == null ? (String) eventParameters.get("debug.msg") : (msgPrefix + " " + eventParameters.get("debug.msg"))
			event.setProperty(EventConstants.ATTRIBUTE_SCANMANMESSAGE_INFO,
					infoText)
			efmEvents.add(event)
		}
	}
	
	void createDeviceWakeupEvent(List<Properties> efmEvents, Map
	eventParameters, Map metainfo, FacadeWrapper facadeWrapper) {
		// The wakeup event is built only when start status is present, and it always has message
		// type "25".
		if (eventParameters.containsKey("device.startStatus")) {
			List efmUnitIds = metainfo.get("efm.unitIds")
			def event = new Properties()
			
			EFMEventUtil.addGeneralParameters(event, efmUnitIds,
			(Long) eventParameters.get("timestamp"))
			event.setProperty(EventConstants.ATTRIBUTE_SCANMANMESSAGE_TYPE,
			"25")
			
			// add device atteributes
			
			String msg = null
			Integer startStatus = eventParameters.get("device.startStatus")
			// The low three bits give the reset reason. The mask keeps values 0 to 7, and each of
			// them has its own case.
			def reason = startStatus & 0x07
			
			switch(reason) {
				case(0):
					msg = "POWER_ON"
					break
				case(1):
					msg = "RESERVED_1"
					break
				case(2):
					msg = "WATCHDOG_RESET"
					break
				case(3):
					msg = "SOFTWARE_RESET"
					break
				case(4):
					msg = "HARDWARE_RESET"					
					break
				case(5):
					msg = "BROWNOUT_RESET"
					break
				case(6):
					msg = "DOWNLOAD_SUCCESS"
					break
				case(7):
					msg = "DOWNLOAD_ERROR"
					break
				default:
					msg = "[unkown]"
					break
			}
			
			// Bits 8 to 15 give the wakeup cause. For example, 0x4003 gives "SOFTWARE_RESET -
			// Timeout". 0x1206 gives reason 6 and wakeup 0x12, so "DOWNLOAD_SUCCESS - Condition
			// number: 2".
			Integer wakeup = (startStatus >> 8) & 0xFF
			def text = msg + " - "
			String detail = null
			switch(wakeup) {
				case(0x00):
					detail = text + "Low-power mode was not activated"
					break
				case(0x40):
					detail = text + "Timeout"
					break
				case(0x41):
					detail = text + "External power supply is present"
					break
				default:
					if (wakeup >= 0x10 && wakeup <=0x14){
						detail = text + "Condition number: " + (wakeup - 0x10)
					}else {
						detail = text + "Reason unknown"
					}
			}
			// Numbering starts at 1 for the status text, and every later key takes the next
			// number. The total count of keys therefore depends on how the software version
			// splits.
			Integer index = 1
			event.setProperty(EventConstants.ATTRIBUTE_SCANMANMESSAGE_INFO + index, "msg=" + detail)
			
			if (eventParameters.containsKey("device.productName")) {
				event.setProperty(EventConstants.ATTRIBUTE_SCANMANMESSAGE_INFO + ++index, "arch="+eventParameters.get("device.productName"))
				// Both imei and hwSN are filled from metainfo "hwsn".
				event.setProperty(EventConstants.ATTRIBUTE_SCANMANMESSAGE_INFO + ++index, "imei=" + metainfo.get("hwsn"))
				event.setProperty(EventConstants.ATTRIBUTE_SCANMANMESSAGE_INFO + ++index, "hwSN=" + metainfo.get("hwsn"))
				event.setProperty(EventConstants.ATTRIBUTE_SCANMANMESSAGE_INFO + ++index, "arch="+eventParameters.get("device.productName") + " " + eventParameters.get("device.hwVersion"))
				
				String software = eventParameters.get('device.swVersion')
				// The version is split on single spaces. Exactly two parts, for example "1.2.3
				// r456", give sw=1.2.3 and svn=r456; any other count stores the whole string as
				// sw.
				String[] split = software.split(" ")
				String version = null
				String revision = null
				if (split.length == 2) {
					version = split[0]
					revision = split[1]
					event.setProperty(EventConstants.ATTRIBUTE_SCANMANMESSAGE_INFO + ++index, "sw="+version)
					event.setProperty(EventConstants.ATTRIBUTE_SCANMANMESSAGE_INFO + ++index, "svn="+revision)	
				} else {
					event.setProperty(EventConstants.ATTRIBUTE_SCANMANMESSAGE_INFO + ++index, "sw="+software)
				}
				
				// 	modemT = Modem Type and revision
				// 	modemFW = Modem Firmware
				// 	simcNo = SIM card number
				// 	imsi = IMSI
				event.setProperty(EventConstants.ATTRIBUTE_SCANMANMESSAGE_INFO + ++index, "modemT=" + eventParameters.get("device.modemManufacturer") + " " + eventParameters.get("device.modemType"))
				event.setProperty(EventConstants.ATTRIBUTE_SCANMANMESSAGE_INFO + ++index, "modemFW="+eventParameters.get("device.modemSwVersion"))
				event.setProperty(EventConstants.ATTRIBUTE_SCANMANMESSAGE_INFO + ++index, "simcNo="+eventParameters.get("device.iccid"))
				event.setProperty(EventConstants.ATTRIBUTE_SCANMANMESSAGE_INFO + ++index, "imsi="+eventParameters.get("device.imsi"))
				event.setProperty(EventConstants.ATTRIBUTE_SCANMANMESSAGE_INFO + ++index, "vehicleId="+eventParameters.get("device.vehicleID"))
			} else {
				// Without a product name, the event has only the msg key plus this marker flag.
				event.setProperty(EventConstants.NO_DEVICE_INFORMATION, "25")
			}
			efmEvents.add(event)
		}
	}
}
