/*
 * Stand-in for the kd.bos platform: a data object, values by property name. A reference X
 * keeps its id in X_id (0 when empty) and loads the referenced object when it is read.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Property;
import kd.bos.orm.impl.ORMImpl;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, DynamicObject> refs = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (Property p : type.getProperties()) {
            switch (p.getKind()) {
                case "entry":
                    values.put(p.getName(), new DynamicObjectCollection(p.getEntryType()));
                    break;
                case "decimal":
                    values.put(p.getName(), BigDecimal.ZERO);
                    break;
                case "long":
                    values.put(p.getName(), 0L);
                    break;
                case "integer":
                    values.put(p.getName(), 0);
                    break;
                case "boolean":
                    values.put(p.getName(), false);
                    break;
                default:
            }
        }
    }

    public Object get(String name) {
        Property p = type.getProperty(name);
        if (p == null) {
            if (name.contains(".")) {
                return ORMImpl.value(this, name, false);
            }
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        if (!"ref".equals(p.getKind())) {
            return values.get(name);
        }
        long id = toId(values.get(name + "_id"));
        if (id == 0) {
            return null;
        }
        return refs.computeIfAbsent(name, k -> ORMImpl.loadById(p.getRefEntity(), id));
    }

    public void set(String name, Object value) {
        Property p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        if ("ref".equals(p.getKind())) {
            refs.remove(name);
            if (value instanceof DynamicObject) {
                refs.put(name, (DynamicObject) value);
            }
            values.put(name + "_id", toId(value));
        } else if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null) {
            long id = toId(value);
            if (id != toId(values.get(name))) {
                refs.remove(name.substring(0, name.length() - 3));
            }
            values.put(name, id);
        } else {
            values.put(name, coerce(p.getKind(), value));
        }
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? null : (BigDecimal) coerce("decimal", value);
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : (Long) coerce("long", value);
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : (Integer) coerce("integer", value);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && (Boolean) coerce("boolean", value);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The id a reference value stands for: an object's id, a number or a numeric text; else 0. */
    public static long toId(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : new BigDecimal(value.toString()).longValue();
    }

    private static Object coerce(String kind, Object value) {
        if (value == null) {
            return null;
        }
        switch (kind) {
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "long":
                return toId(value);
            case "integer":
                return (int) toId(value);
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(value.toString()) || "true".equals(value.toString());
            case "text":
                return value.toString();
            case "datetime":
                return value instanceof Date ? new Timestamp(((Date) value).getTime()) : value;
            default:
                return value;
        }
    }
}
