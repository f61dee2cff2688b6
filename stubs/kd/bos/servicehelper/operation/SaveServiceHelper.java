/* Stand-in for the kd.bos platform: saves data objects with their entries. */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.ORMImpl;

public class SaveServiceHelper {

    public static void save(DynamicObject[] dataEntities) {
        ORMImpl.save(dataEntities);
    }

    public static void save(DynamicObjectType type, Object[] dataEntities) {
        ORMImpl.save(Arrays.copyOf(dataEntities, dataEntities.length, DynamicObject[].class));
    }
}
