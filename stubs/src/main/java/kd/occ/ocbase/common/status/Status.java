// Stand-in for the base module's bill status values.
package kd.occ.ocbase.common.status;

public enum Status {
    SAVED("A"),
    SUBMITED("B"),
    AUDITED("C");

    private final String value;

    Status(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
