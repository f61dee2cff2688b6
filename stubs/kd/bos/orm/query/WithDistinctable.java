/* Stand-in for the kd.bos platform: the distinct option of a query. */
package kd.bos.orm.query;

public class WithDistinctable implements Distinctable {
    public static Distinctable get() {
        return new WithDistinctable();
    }
}
