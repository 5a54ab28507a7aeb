/*
 * Supplies the liquid-level mapping with the analog input 1 voltage and a calibration table of
 * two ascending five-entry lists, from 0.4508 V for an empty to 3.895 V for a full 460 l tank,
 * and hands the inherited constructor a logger named for this class.
 */
package draleTo

import de.proveo.wwt.logic.ejb.dataIn.event.mapper.EventMapper

import org.apache.commons.logging.LogFactory

class DraleToLiquidLevelMapping extends BaseDraleToLiquidLevelMapping implements EventMapper {

    DraleToLiquidLevelMapping() {
        super(LogFactory.getLog(DraleToLiquidLevelMapping.class))
    }

    Float getAnalogValue(Map eventParameters) {
        return eventParameters.get("io.analog1")
    }

    Integer getMeasurementEventType() {
        return 310
    }

    Integer getVolumeStatusModel() {
        return 2030
    }

    /**
     * Index-aligned with getVolumeValues: 2.1729 V pairs with 230 l.
     */
    ArrayList getRawValues() {
        return [0.4508f, 1.31185f, 2.1729f, 3.03395f, 3.895f]
    }

    ArrayList getVolumeValues() {
        return [0f, 115f, 230f, 345f, 460f]
    }
}
