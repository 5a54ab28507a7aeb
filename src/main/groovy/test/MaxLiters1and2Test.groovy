/*
 * Configures a fuel-level event mapper with tables for two sensors, LLS1 and LLS2, by overriding
 * the base class's value and liters getters for each.
 */
package test

import de.proveo.wwt.logic.ejb.dataIn.event.mapper.EventMapper

import org.apache.commons.logging.LogFactory

import norlevex.BaseNorleVexLLSFuelLevelMappingSVO

public class MaxLiters1and2Test extends BaseNorleVexLLSFuelLevelMappingSVO implements EventMapper {

    /**
     * Hands the base class a log named after this class.
     */
    MaxLiters1and2Test() {
        super(LogFactory.getLog(MaxLiters1and2Test))
    }

    @Override
    ArrayList getLLS1Values() {
        return [0, 125, 242, 331, 440, 544, 650, 757, 871, 968, 1023]
    }

    @Override
    ArrayList getLLS1Liters() {
        return [0, 70, 140, 210, 280, 350, 420, 490, 560, 630, 700]
    }

    @Override
    ArrayList getLLS2Values() {
        return [0, 125, 242, 331, 440, 544, 650, 757, 871, 968, 1023]
    }

    @Override
    ArrayList getLLS2Liters() {
        return [0, 70, 140, 210, 280, 350, 420, 490, 560, 630, 800]
    }

}
