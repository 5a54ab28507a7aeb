/*
 * Supplies an event mapper with a calibration table of two ascending eleven-entry lists, and hands
 * the inherited constructor a logger named for this class.
 */
package norlevex

import de.proveo.wwt.logic.ejb.dataIn.event.mapper.EventMapper

import org.apache.commons.logging.LogFactory

class NorleVexLLSFuelLevelMappingSVO extends BaseNorleVexLLSFuelLevelMappingSVO implements EventMapper {

    NorleVexLLSFuelLevelMappingSVO() {
        super(LogFactory.getLog(NorleVexLLSFuelLevelMappingSVO.class))
    }

    /**
     * Index-aligned with getLLS1Liters: 544 pairs with 350, and the top value 1023 pairs with 700.
     */
    ArrayList getLLS1Values() {
        return [0, 125, 242, 331, 440, 544, 650, 757, 871, 968, 1023]
    }

    ArrayList getLLS1Liters() {
        return [0, 70, 140, 210, 280, 350, 420, 490, 560, 630, 700]
    }
}
