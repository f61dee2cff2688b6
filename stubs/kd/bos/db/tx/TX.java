/* Stand-in for the kd.bos platform: transactions on the thread, innermost first. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    /** Opens a new connection and transaction. */
    public static TXHandle requiresNew() {
        Connection connection = DB.open();
        try {
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
        TXHandle handle = new TXHandle(connection, null);
        OPEN.get().push(handle);
        return handle;
    }

    /** Joins the innermost open transaction, or opens one. */
    public static TXHandle required() {
        TXHandle outer = OPEN.get().peek();
        return outer == null ? requiresNew() : new TXHandle(null, outer);
    }

    /** The connection of the innermost open transaction, or null. */
    public static Connection current() {
        TXHandle handle = OPEN.get().peek();
        return handle == null ? null : handle.connection();
    }

    static void closed(TXHandle handle) {
        OPEN.get().remove(handle);
    }
}
