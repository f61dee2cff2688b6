/* Stand-in for the kd.bos platform: a transaction; close commits it unless marked for rollback. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.exception.KDBizException;

public class TXHandle implements AutoCloseable {
    private final Connection connection;
    private final TXHandle outer;
    private boolean rollback;

    TXHandle(Connection connection, TXHandle outer) {
        this.connection = connection;
        this.outer = outer;
    }

    Connection connection() {
        return connection;
    }

    public void markRollback() {
        if (outer != null) {
            outer.markRollback();
        } else {
            rollback = true;
        }
    }

    /** Ends the transaction this handle opened; a joined handle leaves it to the outer one. */
    @Override
    public void close() {
        if (outer != null) {
            return;
        }
        TX.closed(this);
        try (Connection c = connection) {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
