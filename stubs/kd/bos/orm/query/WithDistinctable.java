package kd.bos.orm.query;

/** Stand-in for the kd.bos platform: the distinct option of a query. */
public class WithDistinctable implements Distinctable {
    public static Distinctable get() {
        return new WithDistinctable();
    }
}
