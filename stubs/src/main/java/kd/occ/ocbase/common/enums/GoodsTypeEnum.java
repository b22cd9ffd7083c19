// Stand-in for the base module's preset item types (value = the preset item type id).
package kd.occ.ocbase.common.enums;

public enum GoodsTypeEnum {
    COMBINEGOODS("1001");

    private final String value;

    GoodsTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
