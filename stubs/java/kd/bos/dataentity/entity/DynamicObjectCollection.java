// Stand-in for the host ORM's DynamicObjectCollection: the rows of an entry or of a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final String entity;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(String entity) {
        this.entity = entity;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entity);
        add(row);
        return row;
    }
}
