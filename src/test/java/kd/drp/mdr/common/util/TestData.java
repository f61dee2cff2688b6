/*
 * Shared helpers for the tests in this package: save records through the platform's service
 * helpers, add entry rows, reload records by primary key, count rows, compare numbers regardless
 * of scale, and empty the database. A log4j appender registered once when the class loads copies
 * every message the DispatchServiceHelper logger emits into CALLS. Since tables and CALLS outlive
 * a single test, each test class calls clean from its @BeforeEach before seeding anything.
 */
package kd.drp.mdr.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/** Seeds data through the platform stand-in as the host's forms would, and reads it back. */
final class TestData {
    /**
     * Every raw statement in clean runs against the "mdr" route.
     */
    static final DBRoute ROUTE = new DBRoute("mdr");
    /** The other apps' service calls, as DispatchServiceHelper logged them. */
    static final List<String> CALLS = new ArrayList<>();

    static {
        // The appender adds no layout, so the rendered message, service name followed by its
        // arguments, is stored as is.
        Logger.getLogger(DispatchServiceHelper.class).addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                CALLS.add(event.getRenderedMessage());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        });
    }

    private TestData() {
    }

    /** Empties every table and forgets the logged calls. */
    static void clean() {
        // Lists every table in the PUBLIC schema, so newly created entities are emptied without
        // naming them.
        String tables = "select table_name from information_schema.tables where table_schema = 'PUBLIC'";
        for (DynamicObject table : DB.queryDataSet("clean", ROUTE, tables).rows()) {
            DB.update(ROUTE, "delete from " + table.getString("table_name"));
        }
        // CALLS is shared static state, so it must be cleared along with the tables or earlier
        // tests' calls would leak into assertions.
        CALLS.clear();
    }

    static DynamicObject save(String entity, Object... values) {
        return set(BusinessDataServiceHelper.newDynamicObject(entity), values);
    }

    /** Sets name-value pairs on the object and saves it. */
    static DynamicObject set(DynamicObject object, Object... values) {
        // With no pairs this just saves the object again, which is how tests store entries added
        // after the first save.
        SaveServiceHelper.save(new DynamicObject[]{put(object, values)});
        return object;
    }

    private static DynamicObject put(DynamicObject object, Object... values) {
        // Values come as name–value pairs. An odd count fails on the missing value, and a
        // non-String name fails the cast.
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        return object;
    }

    /** Adds an entry row to the parent, which the caller saves. */
    static DynamicObject entry(DynamicObject parent, String entries, Object... values) {
        DynamicObjectCollection rows = parent.getDynamicObjectCollection(entries);
        // The row takes the collection's own type and is only added in memory; nothing is stored
        // until the parent is saved.
        DynamicObject entry = put(new DynamicObject(rows.getDynamicObjectType()), values);
        rows.add(entry);
        return entry;
    }

    static DynamicObject load(DynamicObject object) {
        // Reads a fresh copy by primary key and entity name, so in-hand edits don't show in it.
        return BusinessDataServiceHelper.loadSingle(object.getPkValue(), object.getDynamicObjectType().getName());
    }

    static int count(String entity) {
        return QueryServiceHelper.query(entity, "id", null).size();
    }

    static void assertNum(Object expected, Object actual) {
        // Both sides go through BigDecimal from their text and compareTo ignores scale, so 100 and
        // "100.00" pass.
        assertEquals(0, new BigDecimal(expected.toString()).compareTo(new BigDecimal(actual.toString())), expected + " <> " + actual);
    }
}
