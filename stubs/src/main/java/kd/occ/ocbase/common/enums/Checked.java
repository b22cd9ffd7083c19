// Stand-in for the base module's yes/no flag values.
package kd.occ.ocbase.common.enums;

public enum Checked {
    YES("1");

    private final String value;

    Checked(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
