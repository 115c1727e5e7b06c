/*
 * Holds a level, which starts at 100, plus high and low ints, with plain accessors; nothing checks
 * that low stays at or below high.
 */
package app.scale.bean;

public class RangeConfig {
    public int level = 100;
    public int high;
    public int low;

    public int getLevel() {
        return level;
    }

    public int getHigh() {
        return high;
    }

    public int getLow() {
        return low;
    }


    /**
     * Accepts a value and stores it nowhere.
     */
    public void setReserved(int reserved) {
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setHigh(int high) {
        this.high = high;
    }

    public void setLow(int low) {
        this.low = low;
    }
}
