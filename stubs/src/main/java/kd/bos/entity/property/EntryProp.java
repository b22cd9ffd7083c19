// Stand-in for the host platform's entry property.
package kd.bos.entity.property;

public class EntryProp {
    private final String name;

    public EntryProp(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
