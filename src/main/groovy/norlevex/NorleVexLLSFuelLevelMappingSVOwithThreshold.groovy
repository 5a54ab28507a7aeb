/*
 * Carries the same calibration lists as NorleVexLLSFuelLevelMappingSVO and adds a fixed liter
 * threshold getter; its logger is named for this class rather than the plain variant.
 */
package norlevex

import de.proveo.wwt.logic.ejb.dataIn.event.mapper.EventMapper

import org.apache.commons.logging.LogFactory

class NorleVexLLSFuelLevelMappingSVOwithThreshold extends BaseNorleVexLLSFuelLevelMappingSVO implements EventMapper {

    NorleVexLLSFuelLevelMappingSVOwithThreshold() {
        super(LogFactory.getLog(NorleVexLLSFuelLevelMappingSVOwithThreshold.class))
    }

    /**
     * The 10.0 literal is a Groovy BigDecimal, coerced to float on return.
     */
    float getLiterEventThreshold() {
        return 10.0
    }

    ArrayList getLLS1Values() {
        return [0, 125, 242, 331, 440, 544, 650, 757, 871, 968, 1023]
    }

    ArrayList getLLS1Liters() {
        return [0, 70, 140, 210, 280, 350, 420, 490, 560, 630, 700]
    }
}
