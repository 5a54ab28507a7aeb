/*
 * Runs the inherited fuel-level mapping with a logger named after this class, returning null for
 * both first-sensor tables instead of reading and liter lists.
 */
package test

import de.proveo.wwt.logic.ejb.dataIn.event.mapper.EventMapper

import org.apache.commons.logging.LogFactory

import norlevex.BaseNorleVexLLSFuelLevelMappingSVO

class MaxLitersTest extends BaseNorleVexLLSFuelLevelMappingSVO  implements EventMapper {
    MaxLitersTest(){
        super(LogFactory.getLog(MaxLitersTest))
    }
    @Override
    ArrayList getLLS1Values() {
        return null
    }

    @Override
    ArrayList getLLS1Liters() {
        return null
    }
}
