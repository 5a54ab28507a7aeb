/*
 * Stand-in for the host platform that loads the parsers and mappers. It reads device messages, one
 * a line, builds the device event, runs the family's parser and every mapper of that family, prints
 * what comes out, and stores what the events say into the in-memory facades, so that the next line
 * sees it. Lines: "dormerel $GPLOC,...", "garrevel <imei part> <msgCode hex> <data>",
 * "norlevex <serial> <hex bytes>", "draleTo <serial> <hex bytes>".
 * Usage: Host <file, or - for standard input> [unit id ...]
 */
package host

import de.proveo.event.draleTo.model.DraleToEvent
import de.proveo.event.garrevel.model.GarrevelEvent
import de.proveo.event.norlevex.model.NorleVexEvent
import de.proveo.event.util.efm.EFMEventUtil
import de.proveo.event.util.efm.groovy.EventParser
import de.proveo.eventbase.EventConstants
import de.proveo.wwt.datamodel.geo.GdataCache
import de.proveo.wwt.logic.ejb.dataIn.event.mapper.FacadeWrapper
import dormerel.DormeRelEventMapper
import dormerel.DormeRelEventParser
import dormerel.GarrevelGenerEventMapper
import draleTo.DraleToAuthenticationEventMapper
import draleTo.DraleToEventMapper
import draleTo.DraleToEventParser
import draleTo.DraleToKeepAliveEventMapper
import draleTo.DraleToLiquidLevelMapping
import draleTo.DraleToMessageEventMapper
import garrevel.GarrevelEventParser
import norlevex.NorleVexAnalogFuelLevelMapping
import norlevex.NorleVexEventMapper
import norlevex.NorleVexEventParser
import norlevex.NorleVexLLSFuelLevelMappingSVO
import norlevex.NorleVexLLSFuelLevelMappingSVOwithThreshold
import test.MaxLiters1Test
import test.MaxLiters1and2Test
import test.MaxLiters2Test
import test.MaxLitersTest
import usage.IButtonUsageEventMapper

class Host {
	static final Map<String, List<Class>> MAPPERS = [
		dormerel: [DormeRelEventMapper, IButtonUsageEventMapper],
		garrevel: [GarrevelGenerEventMapper],
		norlevex: [NorleVexEventMapper, NorleVexLLSFuelLevelMappingSVO, NorleVexLLSFuelLevelMappingSVOwithThreshold,
				NorleVexAnalogFuelLevelMapping, MaxLitersTest, MaxLiters1Test, MaxLiters2Test, MaxLiters1and2Test],
		draleTo: [DraleToEventMapper, DraleToKeepAliveEventMapper, DraleToMessageEventMapper,
				DraleToAuthenticationEventMapper, DraleToLiquidLevelMapping]
	]

	final FacadeWrapper facadeWrapper = new FacadeWrapper()
	final List<Long> unitIds

	Host(List<Long> unitIds) {
		this.unitIds = unitIds
	}

	static void main(String[] args) {
		Reader input = args.length == 0 || args[0] == "-" ? new InputStreamReader(System.in) : new FileReader(args[0])
		Host host = new Host(args.length > 1 ? args[1..-1].collect { Long.valueOf(it) } : null)
		input.eachLine { String line ->
			if (line.trim()) {
				Map run = host.run(line)
				println "line: " + line
				println "  parameters: " + run.params
				println "  meta info: " + run.metainfo
				run.results.each { name, result ->
					println "  " + name + ": " + (result instanceof Exception ? "threw " + result : (result == null ? "null" : result.size() + " event(s)"))
					if (result instanceof List)
						result.each { println "    " + new TreeMap(it) }
				}
			}
		}
	}

	/**
	 * Parses one line, hands the parameters to every mapper of the line's family and then stores
	 * what their events say. Gives the parsed parameters, the meta info and, by mapper name, the
	 * list of events or the exception that the mapper threw.
	 */
	Map run(String line) {
		String[] parts = line.trim().split(/\s+/, 4)
		Object event
		EventParser parser
		switch (parts[0]) {
			case "dormerel":
				event = line.trim().split(/\s+/, 2)[1]
				parser = new DormeRelEventParser()
				break
			case "garrevel":
				event = new GarrevelEvent(idSequence: new GarrevelEvent.IdSequence(partOfIMEI: parts[1]),
						msgCode: Integer.parseInt(parts[2], 16), data: parts.length > 3 ? parts[3] : null)
				parser = new GarrevelEventParser()
				break
			case "norlevex":
				event = new NorleVexEvent(serialNumber: Long.parseLong(parts[1]), data: parts[2].decodeHex())
				parser = new NorleVexEventParser()
				break
			case "draleTo":
				event = new DraleToEvent(serialNumber: parts[1], data: parts[2].decodeHex())
				parser = new DraleToEventParser()
				break
			default:
				throw new IllegalArgumentException("unknown device family: " + parts[0])
		}
		Map params = [:]
		Map metainfo = [:]
		parser.parseEvent(event, params, metainfo)
		if (unitIds)
			metainfo.put("efm.unitIds", unitIds)
		metainfo.put("efm.receiveTime", System.currentTimeMillis())
		Map parsed = new TreeMap(params)
		Map results = [:]
		List events = []
		for (Class type : MAPPERS.get(parts[0])) {
			try {
				List result = type.newInstance().createEFMevents(params, metainfo, facadeWrapper)
				results.put(type.simpleName, result)
				events.addAll(result ?: [])
			} catch (Exception ex) {
				results.put(type.simpleName, ex)
			}
		}
		events.each { store(it) }
		return [params: parsed, metainfo: metainfo, results: results]
	}

	/** Stores what one EFM event says for each of its units, as the host does after mapping. */
	void store(Properties event) {
		String units = event.getProperty(EFMEventUtil.UNIT_IDS)
		String time = event.getProperty(EFMEventUtil.TIMESTAMP)
		Long timestamp = time == null ? null : Long.valueOf(time)
		for (String unit : units ? units.split(",") : []) {
			Long unitId = Long.valueOf(unit)
			if (event.getProperty(EventConstants.ATTRIBUTE_STATEMODEL) != null)
				facadeWrapper.currentStateFacade.store(unitId, event.getProperty(EventConstants.ATTRIBUTE_STATEMODEL),
						Integer.valueOf(event.getProperty(EventConstants.ATTRIBUTE_STATEID)))
			if (event.getProperty(EventConstants.ATTRIBUTE_MEASUREMENT_TYPE) != null)
				facadeWrapper.measurementFacade.store(unitId, event.getProperty(EventConstants.ATTRIBUTE_MEASUREMENT_TYPE),
						Double.valueOf(event.getProperty(EventConstants.ATTRIBUTE_MEASUREMENT_VALUE)))
			if (event.getProperty(EventConstants.ATTRIBUTE_GEO_TRUSTED) == "1")
				facadeWrapper.gdataFacade.caches.put(unitId, new GdataCache(trusted: true,
						rmcRec: event.getProperty(EventConstants.ATTRIBUTE_GEO_RMC), ggaRec: event.getProperty(EventConstants.ATTRIBUTE_GEO_GGA)))
			if (event.getProperty(EventConstants.ATTRIBUTE_USE_LOGIN) != null)
				facadeWrapper.useFacade.store(unitId, event.getProperty(EventConstants.ATTRIBUTE_USE_LOGIN) == "1" ?
						event.getProperty(EventConstants.ATTRIBUTE_USE_USER) : null)
			if (event.getProperty(EventConstants.ATTRIBUTE_NOTIFY_MESSAGEID) != null)
				facadeWrapper.notifyFacade.store(unitId, event.getProperty(EventConstants.ATTRIBUTE_NOTIFY_MESSAGEID), timestamp)
			// an event that carries nothing but the general parameters is a keep-alive
			if (timestamp != null && event.keySet().every { it in [EFMEventUtil.UNIT_IDS, EFMEventUtil.TIMESTAMP] })
				facadeWrapper.keepAliveOutFacade.timestamps.put(unitId, timestamp)
		}
	}
}
