/*
 * Stand-in for the kd.bos platform: the type of a data object, built from metadata.json or
 * from the fields a query selects.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {
    private final String name;
    private final String tableName;
    private final Map<String, Property> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, String tableName) {
        this.name = name;
        this.tableName = tableName;
    }

    /** A plain type whose properties are the given names, as a query returns. */
    public static DynamicObjectType plain(Collection<String> names) {
        DynamicObjectType type = new DynamicObjectType(null, null);
        for (String name : names) {
            type.addProperty(new Property(name, "plain", null, null, null));
        }
        return type;
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        return tableName;
    }

    /** @return the property, or null when the type has none of that name */
    public Property getProperty(String name) {
        return properties.get(name);
    }

    public Collection<Property> getProperties() {
        return properties.values();
    }

    public void addProperty(Property property) {
        properties.put(property.getName(), property);
    }

    /**
     * A field. kind is a metadata type word, "ref" for a reference to refEntity, "entry" for
     * entry rows of entryType, or "plain" for a query's value; column is where it is stored.
     */
    public static class Property {
        private final String name;
        private final String kind;
        private final String column;
        private final String refEntity;
        private final DynamicObjectType entryType;

        public Property(String name, String kind, String column, String refEntity, DynamicObjectType entryType) {
            this.name = name;
            this.kind = kind;
            this.column = column;
            this.refEntity = refEntity;
            this.entryType = entryType;
        }

        public String getName() {
            return name;
        }

        public String getKind() {
            return kind;
        }

        public String getColumn() {
            return column;
        }

        public String getRefEntity() {
            return refEntity;
        }

        public DynamicObjectType getEntryType() {
            return entryType;
        }
    }
}
