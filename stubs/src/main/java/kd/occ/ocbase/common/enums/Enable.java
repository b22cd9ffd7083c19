// Stand-in for the base module's enable flag values.
package kd.occ.ocbase.common.enums;

public enum Enable {
    ENABLE("1");

    private final String value;

    Enable(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
