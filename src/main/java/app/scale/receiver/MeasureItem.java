/*
 * An immutable name and value pair. ScaleEvent builds one for each indicator it shows, and
 * toString renders it as name=value, for example weight=62.5.
 */
package app.scale.receiver;

/**
 * One indicator of a measurement, by name and value.
 */
public class MeasureItem {
    private final String name;
    private final double value;

    public MeasureItem(String name, double value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public double getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
