/*
 * Decides for each incoming event whether to emit a keep-alive EFM event for a unit.
 * createEFMevents looks up the last keep-alive timestamp for the first unit id, asks
 * isNewKeepAliveNecessary, and if needed builds one Properties event holding the general
 * parameters. The check fires when either timestamp is missing, when more than five minutes have
 * passed, or when the unit's current state in model 2110 is absent or is not 2112.
 */
package draleTo

import de.proveo.wwt.logic.ejb.dataIn.event.mapper.EventMapper
import de.proveo.wwt.logic.ejb.dataIn.event.mapper.FacadeWrapper
import de.proveo.wwt.logic.ejb.state.CurrentStateFacadeStruct
import de.proveo.event.util.efm.EFMEventUtil

class DraleToKeepAliveEventMapper implements EventMapper {

    private static final int KEEP_ALIVE_EVENT_INTERVAL = 5 * 60 * 1000 // ms , every 5 minutes

    private static final int SLEEP_STATE_MODEL = 2110

    private static final int ONLINE_STATE_ID = 2112

    @Override
    public List createEFMevents(Map eventParameters, Map metainfo, FacadeWrapper facadeWrapper) {
        // Stays null rather than empty when no keep-alive is due, so callers get null in that
        // case.
        List<Properties> efmEvents = null

        List<Long> efmUnitIds = metainfo.get("efm.unitIds")

        Long lastKeepAlive = facadeWrapper.getKeepAliveOutFacade().getLastKeepAliveTimestamp(efmUnitIds.get(0))
        Long timestamp = eventParameters.get("timestamp")

        if (isNewKeepAliveNecessary(lastKeepAlive, timestamp, efmUnitIds, facadeWrapper)) {
            efmEvents = new ArrayList()
            Properties event = new Properties()
            EFMEventUtil.addGeneralParameters(event, efmUnitIds, timestamp)
            efmEvents.add(event)
        }

        return efmEvents
    }

    boolean isNewKeepAliveNecessary(Long lastKeepAlive, Long eventTimestamp, List<Long> efmUnitIds, FacadeWrapper facadeWrapper) {
        // if we haven't got a lastKeepAlive or a current timestamp, we will send one because we can't ensure he interval in this case
        if (lastKeepAlive == null || eventTimestamp == null) {
            return true
        }

        // send a keep alive because of the interval
        if (eventTimestamp - lastKeepAlive > KEEP_ALIVE_EVENT_INTERVAL) {
            // For example, last 0 and event 300001 gives a gap above 300000, so one is sent, while
            // a gap of exactly 300000 falls through.
            return true
        }

        // send a keep alive, because the infoman was offline some time ago
        CurrentStateFacadeStruct infomanOnlineState = facadeWrapper.getCurrentStateFacade().getCurrentState(efmUnitIds.get(0), SLEEP_STATE_MODEL)
        if (infomanOnlineState == null || infomanOnlineState.getStateId() != ONLINE_STATE_ID) {
            return true
        }

        return false
    }
}
