// Stand-in for the base module's enable status values.
package kd.occ.ocbase.common.enums;

public enum EnableStatusEnum {
    ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
