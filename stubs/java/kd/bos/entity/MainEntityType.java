// Stand-in for the host's entity metadata: only the entity's name.
package kd.bos.entity;

public class MainEntityType {
    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
