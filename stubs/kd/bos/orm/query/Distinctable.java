package kd.bos.orm.query;

/** Stand-in for the kd.bos platform: asks a query for distinct rows. */
public interface Distinctable {
}
