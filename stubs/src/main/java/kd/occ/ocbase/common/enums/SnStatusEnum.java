// Stand-in for the base module's serial number status values (same values as the project's own enum).
package kd.occ.ocbase.common.enums;

public enum SnStatusEnum {
    INSTOCK("2"),
    RETURNOUTSTOCK("4");

    private final String value;

    SnStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
