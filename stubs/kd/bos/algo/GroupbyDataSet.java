/* Stand-in for the kd.bos platform: groups rows by fields and sums others; a null adds nothing. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class GroupbyDataSet {
    private final DynamicObjectCollection rows;
    private final String[] keys;
    private final List<String> sums = new ArrayList<>();

    GroupbyDataSet(DynamicObjectCollection rows, String[] keys) {
        this.rows = rows;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        sums.add(field);
        return this;
    }

    public DataSet finish() {
        List<String> names = new ArrayList<>(Arrays.asList(keys));
        names.addAll(sums);
        DynamicObjectCollection result = new DynamicObjectCollection(DynamicObjectType.plain(names));
        Map<List<Object>, DynamicObject> groups = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            List<Object> key = new ArrayList<>();
            for (String field : keys) {
                key.add(row.get(field));
            }
            DynamicObject group = groups.computeIfAbsent(key, k -> {
                DynamicObject g = new DynamicObject(result.getDynamicObjectType());
                for (int i = 0; i < keys.length; i++) {
                    g.set(keys[i], k.get(i));
                }
                sums.forEach(s -> g.set(s, BigDecimal.ZERO));
                result.add(g);
                return g;
            });
            for (String field : sums) {
                if (row.get(field) != null) {
                    group.set(field, group.getBigDecimal(field).add(row.getBigDecimal(field)));
                }
            }
        }
        return new DataSet(result);
    }
}
