/*
 * Turns one map of incoming event parameters into a list of EFM events, each a Properties object.
 * createEFMevents runs three independent checks in a fixed order: access denied, then
 * login/logout, then unauthenticated usage. Each check appends zero or one event to the shared
 * list, so one input can yield up to three events. Every event starts with the general parameters
 * from EFMEventUtil, built from the unit ids in metainfo and the event timestamp. Only the
 * unauthenticated-usage check reads the notify cache, so that it does not repeat that notification
 * too soon.
 */
package draleTo

import de.proveo.wwt.datamodel.notify.NotifyCache
import de.proveo.wwt.logic.ejb.dataIn.event.mapper.EventMapper
import de.proveo.wwt.logic.ejb.dataIn.event.mapper.FacadeWrapper
import de.proveo.eventbase.EventConstants
import de.proveo.event.util.efm.EFMEventUtil

/**
 * Implementation of an event mapper that transforms authentication related event parameters into EFM events.
 * </p>
 * Following transformations are implemented
 * - All messages of type #FT_DEBUG_MSG_ACL_ACCESS_DENIED are transformed into a notification message.
 * - All messages that identify a login or a logout of a user result in an EFM event containing the login/logout
 *   information.
 * - A usage without authentication results in a notification message.
 */
class DraleToAuthenticationEventMapper implements EventMapper {

    /**
     * Enumeration value for signalling an access denied in debug messages.
     */
    private static final int FT_DEBUG_MSG_ACL_ACCESS_DENIED = 1

    /**
     * Written as a decimal string into the notify message id attribute of access-denied events.
     */
    private static final int ACCESS_DENIED_NOTIFICATION_ID = 800

    /**
     * Message id both written into the notification and used to look up earlier notifications of
     * this kind in the cache.
     */
    private static final int UNAUTHENTICATED_USAGE_NOTIFICATION_ID = 554

    /**
     * This amount of time has to elapse until the notification for an unauthenticated usage is generated again.
     * 
     * The amount of milliseconds has to be given to this threshold value.
     */
    private static final int REFIRE_UNAUTHENTICATED_USAGE_NOTIFICATION_THRESHOLD = 15 * 60 * 1000

    /**
     * An empty parameter map returns an empty list without touching metainfo or the facade;
     * otherwise events appear in the order of the three calls below.
     */
    List createEFMevents(final Map eventParameters, final Map metainfo, final FacadeWrapper facadeWrapper) {
        List triggerList = []

        if (!eventParameters.isEmpty()) {
            createAccessDeniedMessage triggerList, eventParameters, metainfo, facadeWrapper
            createLoginLogoutMessage triggerList, eventParameters, metainfo, facadeWrapper
            createUnauthenticatedUsageMessage triggerList, eventParameters, metainfo, facadeWrapper
        }

        return triggerList
    }

    /**
     * Creates a notification message that identifies usage in case the system 
     * is operated without authentication.
     * 
     * The notification is only generated again if the last one for the unit is older than
     * {@link #REFIRE_UNAUTHENTICATED_USAGE_NOTIFICATION_THRESHOLD} milliseconds.
     */
    void createUnauthenticatedUsageMessage(final List<Properties> efmEvents, final Map eventParameters,
                                           final Map metainfo, final FacadeWrapper facadeWrapper) {
        // Both flags must be present; only auth false together with use true counts as
        // unauthenticated usage, and any other combination adds nothing.
        Boolean login = eventParameters.get('io.authStatus.auth')
        Boolean usage = eventParameters.get('io.authStatus.use')

        if (login != null && usage != null && !login.booleanValue() && usage.booleanValue()) {
            // Only the first unit id is used for the cache lookup, so metainfo must hold a
            // non-empty list here.
            List efmUnitIds = metainfo.get('efm.unitIds')
            List notifications = facadeWrapper.getNotifyFacade().findCacheByUnitIdAndMessageId(efmUnitIds.get(0),
                    UNAUTHENTICATED_USAGE_NOTIFICATION_ID)
            Boolean fireNecessary = true
            // The timestamp is unboxed in the subtraction below, so it must be present whenever a
            // cached notification exists.
            Long timestamp = eventParameters.get('timestamp')

            // Only the first cached entry is compared. With the 900000 ms threshold, a difference
            // of exactly 900000 gives false and suppresses the event, while 900001 refires it;
            // with no cached entry it always fires.
            if (notifications != null && !notifications.isEmpty()) {
                NotifyCache notification = notifications.get(0)
                Long diff = timestamp - notification.getCreateTime()
                fireNecessary = (diff) > REFIRE_UNAUTHENTICATED_USAGE_NOTIFICATION_THRESHOLD
            }

            if (fireNecessary) {
                Properties p = new Properties()

                EFMEventUtil.addGeneralParameters(p, efmUnitIds, timestamp)

                p.setProperty EventConstants.ATTRIBUTE_NOTIFY_MESSAGEID,
                        Long.toString(UNAUTHENTICATED_USAGE_NOTIFICATION_ID)
                p.setProperty EventConstants.ATTRIBUTE_NOTIFY_ENTRYFLAG, boolean2String(true)

                efmEvents.add(p)
            }
        }
    }

    void createLoginLogoutMessage(final List<Properties> efmEvents, final Map eventParameters, final Map metainfo,
                                  final FacadeWrapper facadeWrapper) {
        // Only the presence of the key is checked, so a user id mapped to null still enters this
        // branch.
        if (eventParameters.containsKey('auth.userID')) {
            List efmUnitIds = metainfo.get('efm.unitIds')
            String userId = eventParameters.get('auth.userID')
            Boolean login = eventParameters.get('io.authStatus.auth')

            Properties p = new Properties()

            EFMEventUtil.addGeneralParameters(p, efmUnitIds, (Long) eventParameters.get('timestamp'))

            p.setProperty EventConstants.ATTRIBUTE_USE_USER, userId
            // boolean2String takes a primitive, so 'io.authStatus.auth' must be non-null whenever
            // 'auth.userID' is present; true becomes '1' and false '0'.
            p.setProperty EventConstants.ATTRIBUTE_USE_LOGIN, boolean2String(login)

            efmEvents.add(p)
        }
    }

    void createAccessDeniedMessage(final List<Properties> efmEvents, final Map eventParameters, final Map metainfo,
                                   final FacadeWrapper facadeWrapper) {
        // Integer.equals only matches an Integer of value 1, so a Long or a String carrying 1 does
        // not produce this event.
        if (new Integer(FT_DEBUG_MSG_ACL_ACCESS_DENIED).equals(eventParameters.get('debug.msgType'))) {
            List efmUnitIds = metainfo.get('efm.unitIds')
            // the debug message carries the user id
            String userId = eventParameters.get('debug.msg')

            Properties p = new Properties()

            EFMEventUtil.addGeneralParameters(p, efmUnitIds, (Long) eventParameters.get('timestamp'))

            p.setProperty EventConstants.ATTRIBUTE_NOTIFY_MESSAGEID, Long.toString(ACCESS_DENIED_NOTIFICATION_ID)
            p.setProperty EventConstants.ATTRIBUTE_NOTIFY_ENTRYFLAG, boolean2String(true)
            // Unlike the login/logout event, the user id is stored under the user attribute name
            // prefixed with 'n'.
            p.setProperty 'n' + EventConstants.ATTRIBUTE_USE_USER, userId

            efmEvents.add(p)
        }
    }

    /**
     * Converts a boolean value into its string representation '1' or '0'.
     */
    protected String boolean2String(final boolean flag) {
        // The same encoding is used for the entry flag and the login flag.
        return flag ? '1' : '0'
    }

}
