/*
 * Stand-in for the host platform's data loading service, over one in-memory table store: rows by
 * entity name and key. A loaded row is a copy; SaveServiceHelper writes it back.
 */
package kd.bos.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

public class BusinessDataServiceHelper {

    public static final Map<String, DynamicObject> TABLES = new ConcurrentHashMap<>();

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject row = TABLES.get(entityName + "#" + pk);
        if (row == null) {
            throw new KDBizException("No " + entityName + " row with id " + pk);
        }
        return new DynamicObject(row);
    }
}
