/*
 * Stand-in for the kd.bos platform: a condition on a field path, evaluated on loaded objects.
 * and/or join conditions in the order written; a path through entries matches when any entry
 * does.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.ORMImpl;

/**
 * Checks a field path's values on a loaded object against one operator and its joined filters;
 * operators the platform's QFilter also takes, such as "like" or "is null", throw
 * IllegalArgumentException here.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nested = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nested.add(new Object[]{true, filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nested.add(new Object[]{false, filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the object meets this condition and those joined to it. */
    public boolean test(DynamicObject object) {
        boolean result = ORMImpl.rows(object, List.of(property)).stream().anyMatch(row -> matches(row[0]));
        for (Object[] next : nested) {
            result = (Boolean) next[0] ? result && ((QFilter) next[1]).test(object) : result || ((QFilter) next[1]).test(object);
        }
        return result;
    }

    private boolean matches(Object fieldValue) {
        if ("in".equals(cp)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            return values.stream().anyMatch(v -> ORMImpl.compare(fieldValue, v) == 0);
        }
        int c = ORMImpl.compare(fieldValue, value);
        switch (cp) {
            case "=":
                return c == 0;
            case "<>":
                return c != 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new IllegalArgumentException("unknown compare: " + cp);
        }
    }
}
