// Stand-in for the host's DB route: the key of one H2 database in the data folder.
package kd.bos.db;

public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
