/*
 * Stand-in for the kd.bos platform: the ORM over the tables DB made from metadata.json. Whole
 * objects are loaded, then filtered, ordered and selected in Java.
 */
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Property;
import kd.bos.db.DB;
import kd.bos.orm.ORM;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;

/**
 * Unlike the platform's ORM, which sends filters and sort orders to the database as SQL, every
 * query and every loadById here reads the entity's rows and their entry rows into memory first, so
 * the cost grows with the size of the tables, not with the size of the result.
 */
public class ORMImpl implements ORM {

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null, -1, null);
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
            int top, Distinctable distinctable) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, orderBys);
        if (distinctable != null) {
            LinkedHashSet<List<String>> seen = new LinkedHashSet<>();
            rows.removeIf(row -> !seen.add(row.getDynamicObjectType().getProperties().stream()
                    .map(p -> String.valueOf(row.get(p.getName()))).toList()));
        }
        while (top >= 0 && rows.size() > top) {
            rows.remove(rows.size() - 1);
        }
        return new DataSet(rows);
    }

    @Override
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        return dataSet.rows();
    }

    /** Whole objects of the entity that meet all filters, in the given order. */
    public static List<DynamicObject> load(String entityName, QFilter[] filters, String orderBys) {
        DynamicObjectType type = DB.type(entityName);
        List<DynamicObject> objects = DB.execute(c -> read(c, type, "", null));
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                objects.removeIf(o -> !filter.test(o));
            }
        }
        Comparator<DynamicObject> order = null;
        for (String orderBy : orderBys == null || orderBys.isBlank() ? new String[0] : orderBys.split(",")) {
            String[] words = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> next = (a, b) -> compare(value(a, words[0], true), value(b, words[0], true));
            next = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? next.reversed() : next;
            order = order == null ? next : order.thenComparing(next);
        }
        if (order != null) {
            objects.sort(order);
        }
        return objects;
    }

    /** The object of that id, or null. */
    public static DynamicObject loadById(String entityName, Object id) {
        DynamicObjectType type = DB.type(entityName);
        List<DynamicObject> found = DB.execute(c -> read(c, type, " where " + type.getProperty("id").getColumn() + " = ?", id));
        return found.isEmpty() ? null : found.get(0);
    }

    private static List<DynamicObject> read(Connection c, DynamicObjectType type, String where, Object param) throws SQLException {
        List<DynamicObject> objects = new ArrayList<>();
        String key = type.getProperty("id").getColumn();
        try (PreparedStatement ps = DB.prepare(c, "select * from " + type.getTableName() + where + " order by " + key,
                param == null ? new Object[0] : new Object[]{param}); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                DynamicObject object = new DynamicObject(type);
                for (Property p : type.getProperties()) {
                    if (p.getColumn() != null) {
                        object.set("ref".equals(p.getKind()) ? p.getName() + "_id" : p.getName(), rs.getObject(p.getColumn()));
                    }
                }
                objects.add(object);
            }
        }
        for (DynamicObject object : objects) {
            for (Property p : type.getProperties()) {
                if (p.getEntryType() != null) {
                    object.getDynamicObjectCollection(p.getName()).addAll(read(c, p.getEntryType(), " where fid = ?", object.getPkValue()));
                }
            }
        }
        return objects;
    }

    /**
     * Plain objects of the selected fields ("a.b" through a reference, "entry.x" one row per
     * entry, "qty-orderqty", "... as alias"); a reference selected by name gives its id.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        List<String> paths = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+as\\s+");
            paths.add(parts[0]);
            names.add(parts[parts.length - 1]);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(DynamicObjectType.plain(names));
        for (DynamicObject object : load(entityName, filters, orderBys)) {
            for (Object[] row : rows(object, paths)) {
                DynamicObject plain = new DynamicObject(result.getDynamicObjectType());
                for (int i = 0; i < row.length; i++) {
                    plain.set(names.get(i), row[i]);
                }
                result.add(plain);
            }
        }
        return result;
    }

    /** The values of the paths: one row, or one row per entry of the first path through entries. */
    public static List<Object[]> rows(DynamicObject object, List<String> paths) {
        List<Object[]> rows = new ArrayList<>();
        for (String path : paths) {
            for (int dot = path.indexOf('.'); dot > 0; dot = path.indexOf('.', dot + 1)) {
                Object entries = value(object, path.substring(0, dot), false);
                if (entries instanceof DynamicObjectCollection) {
                    String prefix = path.substring(0, dot + 1);
                    for (DynamicObject entry : (DynamicObjectCollection) entries) {
                        rows.add(paths.stream().map(p -> p.startsWith(prefix)
                                ? value(entry, p.substring(prefix.length()), true) : value(object, p, true)).toArray());
                    }
                    return rows;
                }
            }
        }
        rows.add(paths.stream().map(p -> value(object, p, true)).toArray());
        return rows;
    }

    /** The value at a path through references; "a-b" subtracts; idOfRef gives a reference's id. */
    public static Object value(DynamicObject object, String path, boolean idOfRef) {
        int minus = path.indexOf('-');
        if (minus > 0) {
            return number(value(object, path.substring(0, minus).trim(), true))
                    .subtract(number(value(object, path.substring(minus + 1).trim(), true)));
        }
        String[] names = path.split("\\.");
        Object current = object;
        for (int i = 0; i < names.length && current instanceof DynamicObject; i++) {
            DynamicObject o = (DynamicObject) current;
            Property p = o.getDynamicObjectType().getProperty(names[i]);
            boolean id = idOfRef && i == names.length - 1 && p != null && "ref".equals(p.getKind());
            current = o.get(id ? names[i] + "_id" : names[i]);
        }
        return current;
    }

    private static BigDecimal number(Object value) {
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    /** Compares by value whatever the Java type: 5L, 5.00 and "5" are equal; null comes first. */
    public static int compare(Object a, Object b) {
        a = normal(a);
        b = normal(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object normal(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        if (value == null) {
            return null;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return value.toString();
        }
    }

    /** Inserts or updates each object by id, a new id when it is 0, and rewrites its entry rows. */
    public static void save(DynamicObject[] objects) {
        DB.execute(c -> {
            for (DynamicObject object : objects) {
                write(c, object, null);
            }
            return null;
        });
    }

    private static void write(Connection c, DynamicObject object, Object parentId) throws SQLException {
        DynamicObjectType type = object.getDynamicObjectType();
        if (DynamicObject.toId(object.getPkValue()) == 0) {
            try (PreparedStatement ps = c.prepareStatement("select next value for kd_id"); ResultSet rs = ps.executeQuery()) {
                rs.next();
                object.set("id", rs.getLong(1));
            }
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Property p : type.getProperties()) {
            if (p.getColumn() != null) {
                columns.add(p.getColumn());
                values.add(object.get("ref".equals(p.getKind()) ? p.getName() + "_id" : p.getName()));
            }
        }
        if (parentId != null) {
            columns.add("fid");
            values.add(parentId);
        }
        String sql = "merge into " + type.getTableName() + " (" + String.join(",", columns) + ") key ("
                + type.getProperty("id").getColumn() + ") values (" + "?,".repeat(columns.size() - 1) + "?)";
        try (PreparedStatement ps = DB.prepare(c, sql, values.toArray())) {
            ps.executeUpdate();
        }
        for (Property p : type.getProperties()) {
            if (p.getEntryType() != null) {
                try (PreparedStatement ps = DB.prepare(c, "delete from " + p.getEntryType().getTableName() + " where fid = ?", object.getPkValue())) {
                    ps.executeUpdate();
                }
                for (DynamicObject entry : object.getDynamicObjectCollection(p.getName())) {
                    write(c, entry, object.getPkValue());
                }
            }
        }
    }
}
