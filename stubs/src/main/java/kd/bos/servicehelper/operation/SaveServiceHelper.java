/*
 * Stand-in for the host platform's save service: writes a row into the in-memory table store of
 * BusinessDataServiceHelper under its entity name and "id".
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {

    public static void update(DynamicObject row) {
        BusinessDataServiceHelper.TABLES.put(row.getEntityName() + "#" + row.get("id"), new DynamicObject(row));
    }
}
