// Stand-in for the host's DB access: SQL on the route's H2 database, with the two dialect forms the code uses rewritten.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.host.Store;

public class DB {
    /** insert T (..) -> insert into T (..); SELECT TOP n,m .. -> .. LIMIT n OFFSET m. */
    private static String dialect(String sql) {
        sql = sql.replaceFirst("(?i)^\\s*insert\\s+(?!into\\s)", "insert into ");
        return sql.replaceFirst("(?is)^\\s*select\\s+top\\s+(\\d+)\\s*,\\s*(\\d+)\\s+(.*)$", "select $3 limit $1 offset $2");
    }

    private static PreparedStatement prepare(DBRoute route, String sql, Object[] params) throws SQLException {
        Connection c = Store.connection(route.getRouteKey());
        PreparedStatement ps = c.prepareStatement(dialect(sql));
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(route, sql, params); ResultSet rs = ps.executeQuery()) {
            String[] fields = new String[rs.getMetaData().getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = rs.getMetaData().getColumnLabel(i + 1);
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            // All rows are read at once and the ResultSet is closed here, so not closing this
            // DataSet costs nothing; the host's DataSet reads lazily and needs closing.
            return new DataSet(fields, rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(route, sql, params)) {
            return ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = prepare(route, sql, null)) {
            for (Object[] params : paramsList) {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
