/*
 * Checks four IDataSourceConfigHelper implementations. Each one splits a JDBC URL into an address
 * and a database part, rebuilds it with getUrl, fills defaults into the DataSourceConfig it is
 * given, returns its Database dialect and rejects a MySQL URL with null. The later tests check the
 * dialects' paging clauses, column length suffixes, DDL, upsert SQL and reading of SQL type 31.
 * The Presto helper changes the JVM default time zone, so the tests that create it save and
 * restore that zone.
 */
package com.quaralia.database;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.database.extern.DBCommon.Hive;
import com.quaralia.database.extern.DBCommon.Phoenix;
import com.quaralia.database.extern.DBCommon.PreStoDB;
import com.quaralia.database.jdbc.config.EpointDataSource;
import com.quaralia.database.jdbc.config.IDataSourceConfigHelper;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.database.jdbc.database.Database;
import com.quaralia.database.jdbc.extern.HBaseImpl;
import com.quaralia.database.jdbc.extern.HiveImpl;
import com.quaralia.database.jdbc.extern.KylinImpl;
import com.quaralia.database.jdbc.extern.PreStoImpl;
import com.quaralia.database.peisistence.datadefine.impl.model.TableStructure;

class DataSourceHelpersTest
{
    /**
     * A URL that each helper here rejects, so analysisURL returns null for it.
     */
    private static final String OTHER = "jdbc:mysql://db:3306/app";

    @Test
    void phoenixHelper() {
        HBaseImpl helper = new HBaseImpl();
        assertTrue(HBaseImpl.class.isAnnotationPresent(EpointDataSource.class));
        DataSourceConfig ds = new DataSourceConfig();
        // The quorum keeps its port and the znode loses its leading slash; getUrl adds ":/" back,
        // and with a null znode at 699 it adds nothing.
        String[] info = helper.analysisURL("jdbc:phoenix:zk1,zk2:2181:/hbase", ds);
        assertArrayEquals(new String[] {"zk1,zk2:2181", "hbase" }, info);
        assertEquals("jdbc:phoenix:zk1,zk2:2181:/hbase", helper.getUrl(info[0], info[1]));
        assertEquals("jdbc:phoenix:zk1:2181", helper.getUrl("zk1:2181", null));
        assertArrayEquals(new String[] {"zk1:2181" }, helper.analysisURL("jdbc:phoenix:zk1:2181", ds));
        // Parsing also fills the config: type "jdbc", auto close, and properties starting with a
        // Phoenix query timeout.
        assertEquals("jdbc", ds.getDsType());
        assertTrue(ds.isCloseAuto());
        assertTrue(ds.getConnectionProperties().startsWith("phoenix.query.timeoutMs=1200000;"));
        assertTrue(helper.getDBHelper(ds) instanceof Phoenix);
        assertNull(helper.analysisURL(OTHER, new DataSourceConfig()));
    }

    @Test
    void hiveHelper() {
        HiveImpl helper = new HiveImpl();
        DataSourceConfig ds = new DataSourceConfig();
        // The principal parameter is dropped, so the rebuilt URL ends at the database.
        String[] info = helper.analysisURL("jdbc:hive2://node1:10000/sales;principal=hive/_HOST@REALM", ds);
        assertArrayEquals(new String[] {"node1:10000", "sales" }, info);
        assertEquals("jdbc:hive2://node1:10000/sales", helper.getUrl(info[0], info[1]));
        // Without a database the second element is null.
        assertArrayEquals(new String[] {"node1:10000", null }, helper.analysisURL("jdbc:hive2://node1:10000", ds));
        assertFalse(ds.isPoolPreparedStatements());
        assertEquals("org.apache.hive.jdbc.HiveDriver", helper.getDriver());
        assertTrue(helper.getDBHelper(ds) instanceof Hive);
        assertNull(helper.analysisURL(OTHER, new DataSourceConfig()));
    }

    @Test
    void kylinHelper() {
        KylinImpl helper = new KylinImpl();
        DataSourceConfig ds = new DataSourceConfig();
        String[] info = helper.analysisURL("jdbc:kylin://kylin1:7070/learn", ds);
        assertArrayEquals(new String[] {"kylin1:7070", "learn" }, info);
        assertEquals("jdbc:kylin://kylin1:7070/learn", helper.getUrl(info[0], info[1]));
        // Kylin replaces the connection properties with exactly this string.
        assertEquals("druid.stat.slowSqlMillis=3000;timeZone=GMT +08", ds.getConnectionProperties());
        assertEquals("kylin", helper.getName());
        assertNull(helper.analysisURL(OTHER, new DataSourceConfig()));
    }

    @Test
    void prestoHelper() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            PreStoImpl helper = new PreStoImpl();
            DataSourceConfig ds = new DataSourceConfig("jdbc:presto://p1:8080/hive/default", "u", "p");
            String[] info = helper.analysisURL(ds.getConntectionStr(), ds);
            assertArrayEquals(new String[] {"p1:8080", "hive/default" }, info);
            assertEquals("jdbc:presto://p1:8080/hive/default", helper.getUrl(info[0], info[1]));
            // no presto.jks: no SSL, the user name and password are replaced
            assertEquals("***empty***", ds.getUsername());
            assertNull(ds.getConnectionProperties());
            // Parsing sets the JVM default zone to GMT+08, which the outer finally undoes.
            assertEquals(TimeZone.getTimeZone("GMT+08"), TimeZone.getDefault());
            assertTrue(helper.getDBHelper(ds) instanceof PreStoDB);
            assertNull(helper.analysisURL(OTHER, new DataSourceConfig()));

            // presto.jks alone: SSL with the key store, the properties start with their first key
            File jks = new File(ClassPathUtil.getClassesPath() + "presto.jks");
            try {
                assertTrue(jks.createNewFile());
                DataSourceConfig ssl = new DataSourceConfig("jdbc:presto://p1:8080/hive/default", "u", "p");
                helper.analysisURL(ssl.getConntectionStr(), ssl);
                assertTrue(ssl.getConnectionProperties().startsWith("SSL=true;SSLKeyStorePath="), ssl.getConnectionProperties());
                assertEquals("u", ssl.getUsername());
            }
            finally {
                jks.delete();
            }
        }
        finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void dialectLengthAndPaging() {
        IDataSourceConfigHelper[] helpers = {new HBaseImpl(), new HiveImpl(), new KylinImpl(), new PreStoImpl() };
        // Aligned with helpers by index: the offset form of paging each dialect appends.
        String[] offsetPages = {" limit ? offset ?", " and  rnum>=? and rnum<=? ", " limit ?, ?", " limit ?, ?" };
        TimeZone zone = TimeZone.getDefault();
        try {
            for (int i = 0; i < helpers.length; i++) {
                Database db = helpers[i].getDBHelper(new DataSourceConfig());
                // Without offset every dialect appends the same " limit ?".
                assertEquals("select 1 limit ?", db.getLimitString("select 1", false, 5));
                assertEquals("select 1" + offsetPages[i], db.getLimitString("select 1", true, 5));
                // Type 23 with length 38 and scale 2 gives "(38,2)" and type 21 with length 10
                // gives "(10)"; type 22 with length 39 or 0, and type 2, give nothing.
                assertEquals("(38,2)", length(db, 23, 38, 2));
                assertEquals("(10)", length(db, 21, 10, 0));
                assertEquals("", length(db, 22, 39, 2));
                assertEquals("", length(db, 22, 0, 2));
                assertEquals("", length(db, 2, 10, 0));
                TableStructure column = new TableStructure();
                column.setFieldname("amount");
                // Datatype 12 must come out as INT in the add and edit statements.
                column.setDatatype(12);
                column.setFieldlength(10);
                assertTrue(db.addColumn("T", column).contains("amount INT"), db.addColumn("T", column));
                assertTrue(db.editColumn("T", column).contains("INT"));
            }
        }
        finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Collects what isAppendLength writes into the buffer for one type, length and scale.
     */
    private static String length(Database db, int type, int len, int scale) {
        StringBuffer sb = new StringBuffer();
        db.isAppendLength(type, len, scale, sb);
        return sb.toString();
    }

    @Test
    void upsertFiltersColumnsByFieldType() {
        Database phoenix = Phoenix.getInstance(null, null);
        Record record = new Record("T_ORDER");
        record.set("id", 7).set("note", "x").set("price", 2.5);
        Map<String, Integer> fieldType = new HashMap<String, Integer>();
        // Keys are uppercase while record columns are lowercase, so matching ignores case; "note"
        // is absent from the map and is dropped from the SQL, the parameters and the names.
        fieldType.put("ID", 12);
        fieldType.put("PRICE", 23);
        List<Object> paras = new ArrayList<Object>();
        List<String> names = new ArrayList<String>();
        assertEquals("upsert into T_ORDER(id, price) values(?, ?)", phoenix.forDbSave(fieldType, record, paras, names));
        assertEquals(List.of(7, 2.5), paras);
        assertEquals(List.of("id", "price"), names);

        paras.clear();
        // With a null map the Presto dialect keeps every column and writes insert instead of
        // upsert.
        assertEquals("insert into T_ORDER(id, note, price) values(?, ?, ?)",
                PreStoDB.getInstance().forDbSave(null, record, paras, new ArrayList<String>()));
        assertEquals(List.of(7, "x", 2.5), paras);
    }

    @Test
    void hiveReadsGroup31AsDateOnly() throws Exception {
        // An in-memory H2 query supplies a TIMESTAMP column to read.
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:dialect");
                ResultSet rs = conn.createStatement().executeQuery("select TIMESTAMP '2026-03-04 05:06:07'")) {
            rs.next();
            // Hive's type 31 reader keeps only the date part as a java.sql.Date.
            Object hive = Hive.getInstance(null, null).getSqlType(31).get(rs, 1);
            assertEquals(java.sql.Date.valueOf("2026-03-04"), hive);
            Object phoenix = Phoenix.getInstance(null, null).getSqlType(31).get(rs, 1);
            // Phoenix returns exactly java.util.Date, not a subclass, with the full time kept.
            assertEquals(Date.class, phoenix.getClass());
            assertEquals(java.sql.Timestamp.valueOf("2026-03-04 05:06:07").getTime(), ((Date) phoenix).getTime());
        }
    }
}
