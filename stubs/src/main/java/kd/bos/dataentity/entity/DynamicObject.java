/*
 * Stand-in for the host platform's data row: field values by name of one entity, its key in "id".
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class DynamicObject {

    private final String entityName;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject(DynamicObject source) {
        this(source.entityName);
        values.putAll(source.values);
    }

    public String getEntityName() {
        return entityName;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public void set(String field, Object value) {
        values.put(field, value);
    }
}
