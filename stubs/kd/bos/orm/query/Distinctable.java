/* Stand-in for the kd.bos platform: asks a query for distinct rows. */
package kd.bos.orm.query;

public interface Distinctable {
}
