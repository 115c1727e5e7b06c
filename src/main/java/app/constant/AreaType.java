/*
 * Two regions with the fixed codes 0 and 1, read through getCode; each code equals the ordinal.
 */
package app.constant;

/**
 * Region whose body-composition reference a multi-user scale applies.
 */
public enum AreaType {
    AreaTypeAsia(0),
    AreaTypeOther(1);

    private final int code;

    AreaType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
