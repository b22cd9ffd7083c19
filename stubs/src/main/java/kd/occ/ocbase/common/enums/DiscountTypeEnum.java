// Stand-in for the base module's discount types (rate, or amount per unit).
package kd.occ.ocbase.common.enums;

public enum DiscountTypeEnum {
    DISRATE("A"),
    UNITDIS("B");

    private final String value;

    DiscountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
