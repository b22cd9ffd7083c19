package kd.occ.ococic.enums;

/**
 * Status of a serial number record (ococic_snmainfile.snstatus).
 */
public enum SnStatusEnum {
    ONWAY("1"),
    INSTOCK("2"),
    CHANNELOUTSTOCK("3"),
    RETURNOUTSTOCK("4");

    private final String value;

    SnStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
