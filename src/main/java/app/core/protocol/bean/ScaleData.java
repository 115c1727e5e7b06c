/*
 * Turns a raw advertisement into a weight reading. parse checks the protocol code, gets the scale
 * data through ScaleParser and copies bytes 4 to 10 into fields. The getters then split the status
 * byte into its four flags.
 */
package app.core.protocol.bean;

import app.bluetooth.scan.ScanRecord;
import app.core.protocol.parser.ScaleParser;

/**
 * The weight payload broadcast scales append to their scale data (codes 101, 120, 121, 123,
 * 124), from byte 4 of the layout in {@link ScaleParser}; defined here only:
 * <pre>
 * bytes 0-1  weight, big-endian, in 0.01 kg
 * byte 2     value: the unit shown (codes 120, 121, 124) or the user's age (code 123)
 * byte 3     status: bit 0 complete (final reading), bit 1 male, bit 2 athlete, bit 3 pregnant
 * bytes 4-5  resistance in ohm, big-endian (complete readings)
 * byte 6     measure code
 * </pre>
 * Example, a complete 65.00 kg reading, unit 1, 500 ohm, measure code 3:
 * {@code 19 64 01 01 01 F4 03}.
 */
public class ScaleData {
    private double weight;
    private int value;
    private int status;
    private int resistance;
    private int measureCode;

    /**
     * @param record the raw advertisement
     * @param code the protocol code the payload is read for
     * @return null for a code without weight payload or a record too short for one
     */
    public static ScaleData parse(byte[] record, int code) {
        // Passes 101, 120, 121, 123 and 124; 122 and every other code give null.
        if (code != 101 && (code < 120 || code > 124 || code == 122)) {
            return null;
        }
        byte[] data = ScaleParser.getData(ScanRecord.parse(record));
        // The payload ends at byte 10 of the scale data, so 11 bytes is the minimum.
        if (data == null || data.length < 11) {
            return null;
        }
        ScaleData result = new ScaleData();
        // In the example above, 19 64 is 6500, which gives 65.0 kg.
        result.weight = (((data[4] & 0xFF) << 8) | (data[5] & 0xFF)) / 100.0;
        // Kept raw; ComputeUtil.parseUnit and parseAge turn it into a unit or an age.
        result.value = data[6] & 0xFF;
        result.status = data[7] & 0xFF;
        // In the example, 01 F4 gives 500 ohm.
        result.resistance = ((data[8] & 0xFF) << 8) | (data[9] & 0xFF);
        result.measureCode = data[10] & 0xFF;
        return result;
    }

    public double getWeight() {
        return weight;
    }

    public int getValue() {
        return value;
    }

    /**
     * Status 01 in the example reads as complete, not male, not athlete and not pregnant.
     */
    public boolean isComplete() {
        return (status & 0x01) != 0;
    }

    public boolean isMale() {
        return (status & 0x02) != 0;
    }

    public boolean isAthlete() {
        return (status & 0x04) != 0;
    }

    public boolean isPregnant() {
        return (status & 0x08) != 0;
    }

    public int getResistance() {
        return resistance;
    }

    public int getMeasureCode() {
        return measureCode;
    }
}
