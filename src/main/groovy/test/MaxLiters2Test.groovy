/*
 * Feeds the inherited fuel-level mapping an eleven-point table for the second sensor, logging
 * under this class's name; readings and liters pair by index, both ascending.
 */
package test

import de.proveo.wwt.logic.ejb.dataIn.event.mapper.EventMapper

import org.apache.commons.logging.LogFactory

import norlevex.BaseNorleVexLLSFuelLevelMappingSVO

class MaxLiters2Test extends BaseNorleVexLLSFuelLevelMappingSVO  implements EventMapper {
    MaxLiters2Test(){
        super(LogFactory.getLog(MaxLiters2Test))
    }
    @Override
    ArrayList getLLS2Values() {
        return [
                0, 125, 242, 331,
                440, 544, 650, 757,
                871, 968, 1023
        ]
    }

    @Override
    ArrayList getLLS2Liters() {
        // Entry i matches reading i, so 125 maps to 70 liters; the last step, 968 to 1023, jumps
        // from 630 to 800.
        return [
                0, 70, 140, 210,
                280, 350, 420, 490,
                560, 630, 800
        ]
    }
}
