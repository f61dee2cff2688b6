/* Stand-in for the kd.bos platform: names a database route; the stand-in has one database. */
package kd.bos.db;

public class DBRoute {
    public DBRoute(String routeKey) {
    }
}
