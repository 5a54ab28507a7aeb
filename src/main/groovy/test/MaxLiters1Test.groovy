/*
 * Configures a fuel-level event mapper for sensor LLS1 by overriding two table getters of
 * BaseNorleVexLLSFuelLevelMappingSVO with a raw-value list and a liters list.
 */
package test

import de.proveo.wwt.logic.ejb.dataIn.event.mapper.EventMapper

import org.apache.commons.logging.LogFactory

import norlevex.BaseNorleVexLLSFuelLevelMappingSVO

public class MaxLiters1Test extends BaseNorleVexLLSFuelLevelMappingSVO implements EventMapper {

    MaxLiters1Test() {
        super(LogFactory.getLog(MaxLiters1Test))
    }

    @Override
    ArrayList getLLS1Values() {
        return [0, 125, 242, 331, 440, 544, 650, 757, 871, 968, 1023]
    }

    @Override
    ArrayList getLLS1Liters() {
        return [0, 70, 140, 210, 280, 350, 420, 490, 560, 630, 700]
    }

}
