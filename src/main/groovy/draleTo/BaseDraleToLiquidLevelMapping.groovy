/*
 * Turns an analog liquid-level reading into measurement and fill-status event property sets.
 * createEFMevents reads the analog value through a hook, converts it to a volume with
 * calculateVolume, and asks isUpdateNecessary whether the change against the cached measurement is
 * large enough. If so, it builds a measurement event and, when a status model and maximum volume
 * exist, a status event. The getters returning null or 0.0 are hooks that a subclass supplies by
 * overriding them; with these defaults no events are produced.
 */
package draleTo

import de.proveo.wwt.datamodel.measurement.MeasurementCache
import de.proveo.wwt.logic.ejb.dataIn.event.mapper.EventMapper
import de.proveo.wwt.logic.ejb.dataIn.event.mapper.FacadeWrapper
import de.proveo.eventbase.EventConstants
import de.proveo.event.util.efm.EFMEventUtil

import java.text.MessageFormat

import org.apache.commons.logging.Log

class BaseDraleToLiquidLevelMapping implements EventMapper {

    /**
     * Formats with three decimal places and a dot separator regardless of the server locale, so a
     * volume of 200 becomes "200.000". Each thread has its own, as a MessageFormat must not be
     * shared.
     */
    final private static ThreadLocal<MessageFormat> threeDigitsFormat = ThreadLocal.withInitial { new MessageFormat("{0,number,#0.000}", Locale.US) }

    final private Log log

    /**
     * Protected, so instances come only from subclasses or this package.
     */
    protected BaseDraleToLiquidLevelMapping(final Log log) {
        this.log = log
    }

    // minimum volume change that triggers a measurement event
    float getMeasurementEventThreshold() {
        return 0.0
    }

    Float getAnalogValue(Map eventParameters) {
        return null
    }

    Integer getVolumeStatusModel() {
        return null
    }

    Integer getMeasurementEventType() {
        return null
    }

    ArrayList<Float> getRawValues() {
        return null
    }

    ArrayList<Float> getVolumeValues() {
        return null
    }

    /**
     * The last volume table entry is taken as the full-tank volume, which holds only while the
     * table is ascending.
     */
    Float getMaxVolume() {
        Float maxVolume = null
        final ArrayList volumeValues = getVolumeValues()
        if (volumeValues != null)
            maxVolume = volumeValues.get(volumeValues.size() - 1)
        return maxVolume
    }

    // linear interpolation of the volume between the entries of the raw value table
    Float calculateVolume(float raw) {
        // Raw and volume tables must be the same length and paired by index. Non-positive readings
        // map to zero volume, and readings above the last raw entry give null, which suppresses
        // all events. Example with raw [0,10,20] and volume [0,100,300] for raw 15: i=1 is skipped
        // since 15>10; at i=2 the slope is (20-10)/200=0.05, giving 100+(15-10)/0.05=200.
        if (raw == null) {
            return null
        }
        if (getRawValues() == null || getVolumeValues() == null) {
            return null
        }
        if (getRawValues().size() != getVolumeValues().size()) {
            throw new Exception("raw value and volume table doesn't match")
        }

        if (raw <= 0) {
            return 0.0
        }

        for (def i = 1; i <= getRawValues().size() - 1; i++) {
            Float upperValue = getRawValues()[i]
            if (raw <= upperValue) {
                Float lowerVolume = getVolumeValues()[i - 1]
                Float stepVolume = getVolumeValues()[i] - getVolumeValues()[i - 1]
                Float stepRawValue = getRawValues()[i - 1]
                Float slope = (upperValue - stepRawValue) / stepVolume
                return lowerVolume + (raw - stepRawValue) / slope
            }
        }
        // raw value above the table
        return null
    }

    /**
     * Only the first unit id is used for the cache lookup. With the default threshold of 0, any
     * nonzero change updates and an identical value does not.
     */
    boolean isUpdateNecessary(Float newValue, List<Long> efmUnitIds, FacadeWrapper facadeWrapper) {
        if (getMeasurementEventType() == null) {
            return false
        }

        // negative threshold -> always update
        if (getMeasurementEventThreshold() < 0) {
            return true
        }

        MeasurementCache measurementCache = facadeWrapper.getMeasurementFacade().getMeasurementCacheByUnitAndType(efmUnitIds.get(0), getMeasurementEventType())
        // No data -> update
        if (measurementCache == null) {
            return true
        }
        // update only if the change exceeds the threshold
        Float diff = Math.abs(measurementCache.getValue() - newValue.floatValue())
        return diff > getMeasurementEventThreshold()
    }

    List createEFMevents(Map eventParameters, Map metainfo, FacadeWrapper facadeWrapper) {
        def events = new ArrayList()
        // The measurement event comes before the status event, and both carry the same unit ids
        // and timestamp.
        if (!eventParameters.isEmpty()) {
            Float analogValue = getAnalogValue(eventParameters)
            if (analogValue != null) {
                List efmUnitIds = metainfo.get("efm.unitIds")
                Float volume = calculateVolume(analogValue)
                if (volume != null && isUpdateNecessary(volume, efmUnitIds, facadeWrapper)) {
                    if (getMeasurementEventType() != null) {
                        def event = new Properties()
                        EFMEventUtil.addGeneralParameters(event, efmUnitIds, (Long) eventParameters.get("timestamp"))
                        event.setProperty(EventConstants.ATTRIBUTE_MEASUREMENT_TYPE, Integer.toString(getMeasurementEventType()))
                        Object[] formatArgs = new Object[1]
                        formatArgs[0] = volume
                        String mValueStr = threeDigitsFormat.get().format(formatArgs)
                        event.setProperty(EventConstants.ATTRIBUTE_MEASUREMENT_VALUE, mValueStr)
                        events.add(event)
                    }
                    if (getVolumeStatusModel() != null && getMaxVolume() != null) {
                        // Fill ratio against the last volume table entry, for example 200 of 300
                        // gives about 0.667.
                        Float volumePercentage = volume.floatValue() / getMaxVolume().floatValue()
                        Integer stateId = getVolumeStatus(volumePercentage)
                        if (stateId != null) {
                            def event = new Properties()
                            EFMEventUtil.addGeneralParameters(event, efmUnitIds, (Long) eventParameters.get("timestamp"))
                            event.setProperty(EventConstants.ATTRIBUTE_STATEMODEL, Integer.toString(getVolumeStatusModel()))
                            event.setProperty(EventConstants.ATTRIBUTE_STATEID, Integer.toString(stateId))
                            events.add(event)
                        }
                    }
                }
            }
        }
        return events
    }

    /**
     * Splits the ratio into ten 10% bands and adds the band index to the status model id. For a
     * model id of 50, 0.667 falls below 0.70 and gives 56. Anything at or above 0.90, including
     * overfill above 1.0, gives model+9.
     */
    Integer getVolumeStatus(Float percentage) {

        Integer volumeStatus = null
        if (percentage < 0.10) {
            volumeStatus = getVolumeStatusModel()
        } else if (percentage < 0.20) {
            volumeStatus = getVolumeStatusModel() + 1
        } else if (percentage < 0.30) {
            volumeStatus = getVolumeStatusModel() + 2
        } else if (percentage < 0.40) {
            volumeStatus = getVolumeStatusModel() + 3
        } else if (percentage < 0.50) {
            volumeStatus = getVolumeStatusModel() + 4
        } else if (percentage < 0.60) {
            volumeStatus = getVolumeStatusModel() + 5
        } else if (percentage < 0.70) {
            volumeStatus = getVolumeStatusModel() + 6
        } else if (percentage < 0.80) {
            volumeStatus = getVolumeStatusModel() + 7
        } else if (percentage < 0.90) {
            volumeStatus = getVolumeStatusModel() + 8
        } else {
            volumeStatus = getVolumeStatusModel() + 9
        }
        return volumeStatus
    }


}
