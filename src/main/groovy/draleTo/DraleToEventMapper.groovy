/*
 * Maps digital-input flags in the event parameters to engine-on, work and drive conditions for the
 * base mapper, and reports distance measurement type 26.
 */
package draleTo

class DraleToEventMapper extends BaseDraleToEventMapper {

    @Override
    Boolean isEngineOnCondition(Map eventParameters) {
        eventParameters.get("io.digitalIn0").equals(true)
    }

    @Override
    Boolean isWorkCondition(Map eventParameters) {
        eventParameters.get("io.digitalIn2").equals(true)
    }

    @Override
    Boolean isDriveCondition(Map eventParameters) {
        // Drive needs input 3 set while input 2 is false, so drive and work never both hold.
        eventParameters.get("io.digitalIn3").equals(true) && eventParameters.get("io.digitalIn2").equals(false)
    }

    @Override
    Integer getDistanceMeasurementType() {
        26
    }
}
