/*
 * Stand-in for the kd.bos platform: runs SQL on the H2 database at system property
 * kd.bos.db.url (default in memory), in the thread's innermost open transaction, else with
 * autocommit. On first use it reads metadata.json, builds the entity types and creates the
 * tables the database lacks, with the unique keys it declares.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Property;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDBizException;

public class DB {
    private static final String URL = System.getProperty("kd.bos.db.url", "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1");
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();
    private static final Map<String, String> SQL_TYPES = Map.of("text", "varchar", "integer", "int", "long", "bigint",
            "decimal", "decimal(23,10)", "boolean", "boolean", "date", "date", "datetime", "timestamp");

    static {
        try (InputStream in = DB.class.getResourceAsStream("/metadata.json");
             Connection c = open(); Statement st = c.createStatement()) {
            JSONObject entities = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            st.execute("create sequence if not exists kd_id start with 100000");
            List<String> views = new ArrayList<>();
            for (String name : entities.keySet()) {
                if (entities.getJSONObject(name).containsKey("view")) {
                    views.add(name);
                } else {
                    TYPES.put(name, build(name, entities.getJSONObject(name), "fid", st));
                }
            }
            // A view holds the entry rows of another entity, with the parent as reference "order".
            for (String name : views) {
                String[] of = entities.getJSONObject(name).getString("view").split("\\.");
                DynamicObjectType entry = TYPES.get(of[0]).getProperty(of[1]).getEntryType();
                DynamicObjectType view = new DynamicObjectType(name, entry.getTableName());
                entry.getProperties().forEach(view::addProperty);
                view.addProperty(new Property("order", "ref", "fid", of[0], null));
                view.addProperty(new Property("order_id", "long", null, null, null));
                TYPES.put(name, view);
            }
        } catch (SQLException | IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static DynamicObjectType build(String name, JSONObject entity, String key, Statement st) throws SQLException {
        DynamicObjectType type = new DynamicObjectType(name, entity.getString("table"));
        StringBuilder ddl = new StringBuilder("create table if not exists ").append(type.getTableName())
                .append(" (").append(key).append(" bigint primary key");
        if (!"fid".equals(key)) {
            ddl.append(", fid bigint");
        }
        type.addProperty(new Property("id", "long", key, null, null));
        JSONObject fields = entity.getJSONObject("fields");
        for (String field : fields.keySet()) {
            String kind = fields.getString(field);
            String sqlType = SQL_TYPES.get(kind);
            if (sqlType == null) {
                type.addProperty(new Property(field, "ref", "f" + field + "id", kind, null));
                type.addProperty(new Property(field + "_id", "long", null, null, null));
                ddl.append(", f").append(field).append("id bigint default 0");
            } else {
                type.addProperty(new Property(field, kind, "f" + field, null, null));
                ddl.append(", f").append(field).append(' ').append(sqlType);
            }
        }
        // A unique key over the named fields.
        JSONArray unique = entity.getJSONArray("unique");
        if (unique != null) {
            ddl.append(", unique(").append(String.join(", ", unique.stream()
                    .map(field -> type.getProperty((String) field).getColumn()).toList())).append(')');
        }
        st.execute(ddl.append(')').toString());
        JSONObject entries = entity.getJSONObject("entries");
        for (String entry : entries == null ? List.<String>of() : entries.keySet()) {
            type.addProperty(new Property(entry, "entry", null, null, build(entry, entries.getJSONObject(entry), "fentryid", st)));
        }
        return type;
    }

    /** The stand-in's type of an entity of metadata.json. */
    public static DynamicObjectType type(String entity) {
        DynamicObjectType type = TYPES.get(entity);
        if (type == null) {
            throw new KDBizException("entity not in metadata.json: " + entity);
        }
        return type;
    }

    public static Connection open() {
        try {
            return DriverManager.getConnection(URL);
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** SQL work on a connection. */
    public interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    /** Runs the work in the thread's innermost open transaction, else on an autocommit connection. */
    public static <T> T execute(Work<T> work) {
        Connection tx = TX.current();
        try {
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection c = open()) {
                return work.run(c);
            }
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static PreparedStatement prepare(Connection c, String sql, Object... params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, jdbcValue(params[i]));
        }
    }

    /** A value as JDBC takes it: a character as text, an object as its id, a date as a timestamp. */
    private static Object jdbcValue(Object value) {
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof java.util.Date && !(value instanceof java.sql.Date)) {
            return new java.sql.Timestamp(((java.util.Date) value).getTime());
        }
        return value;
    }

    /**
     * The route argument is not used in this stub, so this and the other route-taking methods all
     * run on the one H2 database; the platform sends the statement to the database that the route
     * names.
     */
    public static int update(DBRoute route, String sql, Object... params) {
        return execute(c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> params) {
        execute(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] row : params) {
                    bind(ps, row);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    /** The rows of a query, held in memory, each column named by its label in lower case. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        return execute(c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                List<String> names = new ArrayList<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    names.add(meta.getColumnLabel(i).toLowerCase());
                }
                DynamicObjectCollection rows = new DynamicObjectCollection(DynamicObjectType.plain(names));
                while (rs.next()) {
                    DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                    for (int i = 0; i < names.size(); i++) {
                        row.set(names.get(i), rs.getObject(i + 1));
                    }
                    rows.add(row);
                }
                return new DataSet(rows);
            }
        });
    }
}
