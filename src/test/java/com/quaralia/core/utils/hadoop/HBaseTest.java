/*
 * Exercises EpointHBaseUtil, HBaseRecord and AttachHBaseImpl end to end against a stub HBase host
 * that is started once for the class and shared by all tests through static fields. The tests run
 * in a fixed order because instancesAndConnectionStrings probes table people, which only
 * typedReads creates. Each test builds rows as Record or HBaseRecord values whose id field becomes
 * the row key, writes them through the util and reads them back, checking type conversion, counts,
 * scans, paging, check-and-put, version history and deletes. The last test stores binary
 * attachments through AttachHBaseImpl and checks a rename against the SQL table frame_attachinfo
 * over plain JDBC.
 */
package com.quaralia.core.utils.hadoop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.quaralia.basic.bizlogic.base.attach.extern.f94.AttachHBaseImpl;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;
import com.quaralia.test.StubHost;

/**
 * EpointHBaseUtil, HBaseRecord and AttachHBaseImpl against the stubs/ hbase host (ZooKeeper on 2181).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HBaseTest
{
    /**
     * Started in start and closed in stop; its url and zkport entries feed every connection made
     * by the tests.
     */
    private static StubHost host;

    /**
     * One util for the whole class, so tables and rows written by one test stay visible to the
     * tests ordered after it.
     */
    private static EpointHBaseUtil util;

    /** A record type with typed getters; cells of its fields come back converted. */
    public static class Person extends HBaseRecord
    {
        private static final long serialVersionUID = 1L;

        /**
         * The declared return type of each getter is what lets getDataRow(table, Person.class,
         * key) hand back age as an Integer, although it was written as the string "30".
         */
        public Integer getAge() {
            return getInt("age");
        }

        public Long getScore() {
            return getLong("score");
        }

        public String getName() {
            return getStr("name");
        }

        public Date getBirth() {
            return getDate("birth");
        }
    }

    @BeforeAll
    static void start() throws Exception {
        host = new StubHost("hbase");
        // Every other instance in these tests is checked against the tables this one creates.
        util = EpointHBaseUtil.getInstance(host.get("url"));
    }

    @AfterAll
    static void stop() throws Exception {
        // Both fields are null-checked because start can fail before either is assigned, and stop
        // still runs.
        if (util != null) {
            util.close();
        }
        if (host != null) {
            host.close();
        }
    }

    /**
     * Age is an Object so callers can pass a string such as "1"; the id value is the row key and
     * is not read back as a column.
     */
    private static Record person(String key, String name, Object age) {
        return new Record().set("id", key).set("name", name).set("age", age);
    }

    @Test
    @Order(1)
    void typedReads() throws Exception {
        util.createTable("people");
        Record row = person("p1", "Ann", "30").set("score", "12345678901").set("birth",
                EpointDateUtil.convertString2DateAuto("2001-02-03 04:05:06")).set("note", "n");
        // The returned 1 is the number of rows written.
        assertEquals(1, util.insertOrupdateData("people", "id", row));
        Person p = util.getDataRow("people", Person.class, "p1");
        // The row key is exposed under the field name rowkey, and the id column is not stored
        // separately, which the null for id below confirms.
        assertEquals("p1", p.get("rowkey"));
        assertEquals(Integer.valueOf(30), p.get("age"));
        assertEquals(Long.valueOf(12345678901L), p.getScore());
        assertEquals("Ann", p.getName());
        assertEquals(EpointDateUtil.convertString2DateAuto("2001-02-03 04:05:06"), p.getBirth());
        // Note has no typed getter on Person, so get returns the raw cell bytes, while getStr
        // still decodes them as text.
        assertArrayEquals("n".getBytes(), (byte[]) p.get("note"));
        assertEquals("n", p.getStr("note"));
        assertEquals("rowkey", p.getKeyName());
        assertNull(p.get("id"));

        // a plain record keeps the raw bytes: numbers written as numbers read back with Bytes
        util.insertOrupdateData("people", "id", new HBaseRecord().set("id", "p2").set("count", 7).set("big", 9L));
        HBaseRecord raw = util.getDataRow("people", "p2");
        assertEquals(Integer.valueOf(7), raw.getInt("count"));
        assertEquals(Long.valueOf(9L), raw.getLong("big"));
        assertArrayEquals(Bytes.toBytes(7), raw.getBytes("count"));
        // A missing row gives an empty record rather than null, so callers can check size()
        // instead of a null.
        assertEquals(0, util.getDataRow("people", "nobody").size());
        // a column named like a getter that takes arguments (getDate(String)) reads its value
        util.insertOrupdateData("people", "id", new HBaseRecord().set("id", "p3").set("date", "2020-01-02"));
        assertArrayEquals(Bytes.toBytes("2020-01-02"), (byte[]) util.getDataRow("people", "p3").get("date"));
    }

    @Test
    @Order(2)
    void instancesAndConnectionStrings() throws Exception {
        // The user and password are null; the url alone locates the cluster.
        DataSourceConfig ds = new DataSourceConfig(host.get("url"), null, null);
        assertTrue(EpointHBaseUtil.newInstanceFromDS(ds).tableExists("people"));
        // A key-value connection string with server and database parts is accepted as well as the
        // stub's own url.
        ds.setConntectionStr("server=localhost:" + host.get("zkport") + ";database=hbase");
        assertTrue(EpointHBaseUtil.newInstanceFromDS(ds).tableExists("people"));
        ds.setConntectionStr("jdbc:phoenix:localhost:2181:/hbase:x:y");
        assertTrue(EpointHBaseUtil.newInstanceFromDS(ds).tableExists("people"));
        // A phoenix string without the znode part after the port is rejected with null instead of
        // an exception.
        ds.setConntectionStr("jdbc:phoenix:localhost:2181");
        assertNull(EpointHBaseUtil.newInstanceFromDS(ds));
        // Only the phoenix JDBC prefix is understood; a mysql prefix with the same host and port
        // yields null.
        ds.setConntectionStr("jdbc:mysql:localhost:2181:/hbase");
        assertNull(EpointHBaseUtil.newInstanceFromDS(ds));
        assertNull(EpointHBaseUtil.getInstance("localhost:2181"));
        // The string overload gets only the name hbase and is expected to reach the same cluster.
        assertTrue(EpointHBaseUtil.newInstanceFromDS("hbase").tableExists("people"));
        assertTrue(EpointHBaseUtil.getHbaseNativeInstance("/hbase", "2181", "localhost").tableExists("people"));
        // Wrapping the util's existing connection gives an instance that sees the same tables.
        assertTrue(EpointHBaseUtil.getInstance(util.getConnection()).listTableNames().contains("people"));
        // each instance keeps its own cluster settings
        assertEquals("/elsewhere", EpointHBaseUtil.getHbaseNativeInstance("/elsewhere", "2181", "localhost")
                .getConfiguration().get("zookeeper.znode.parent"));
    }

    @Test
    @Order(3)
    void tables() throws Throwable {
        util.createTable("multi", "a", "b");
        assertTrue(util.tableExists("multi"));
        assertEquals(Arrays.asList("a", "b"), util.getColumnFamilies("multi"));
        util.disableTable("multi");
        // After disabling, a table may still be reported available, so the check only requires
        // that it is not both available and enabled.
        assertFalse(util.isTableavailable("multi") && isEnabled("multi"));
        util.enableTable("multi");
        assertTrue(util.isTableavailable("multi"));
        // The asserted result shows the family list is replaced: b is dropped and c added, leaving
        // a and c.
        util.openProcess("multi", "a", "c");
        assertEquals(Arrays.asList("a", "c"), util.getColumnFamilies("multi"));

        // The table is made with the raw Admin API so it starts without the aggregation
        // coprocessor, which makes the effect of endableTableCoproc visible.
        Admin admin = util.getConnection().getAdmin();
        HTableDescriptor plain = new HTableDescriptor(TableName.valueOf("plain"));
        plain.addFamily(new HColumnDescriptor("default"));
        admin.createTable(plain);
        assertFalse(admin.getTableDescriptor(TableName.valueOf("plain")).hasCoprocessor(
                "org.apache.hadoop.hbase.coprocessor.AggregateImplementation"));
        util.endableTableCoproc("plain");
        assertTrue(admin.getTableDescriptor(TableName.valueOf("plain")).hasCoprocessor(
                "org.apache.hadoop.hbase.coprocessor.AggregateImplementation"));
        admin.close();
        util.insertOrupdateData("plain", "id", Arrays.asList(person("x1", "a", "1"), person("x2", "b", "2")));
        // The row count is taken on the table that now carries the coprocessor.
        assertEquals(2, util.getTableRowCount("plain"));

        util.dropTable("multi");
        assertFalse(util.tableExists("multi"));
    }

    private static boolean isEnabled(String table) throws Exception {
        // Each call opens its own Admin and closes it through try-with-resources.
        try (Admin admin = util.getConnection().getAdmin()) {
            return admin.isTableEnabled(TableName.valueOf(table));
        }
    }

    @Test
    @Order(4)
    void writesReadsAndDeletes() throws Throwable {
        util.createTable("rows", "default", "extra");
        // The list overload returns the number of rows written, here 3.
        assertEquals(3, util.insertOrupdateData("rows", "id",
                Arrays.asList(person("r1", "a", "1"), person("r2", "b", "2"), person("r3", "c", "3"))));
        Map<String, Record> families = new HashMap<String, Record>();
        families.put("default", person("r4", "d", "4"));
        families.put("extra", new Record().set("city", "x"));
        // Each map sends one Record per column family; the row key comes from the id in the
        // default family's record, and city lands in family extra yet reads back as a flat field.
        assertEquals(1, util.insertOrupdateData2("rows", "id", Collections.singletonList(families)));
        assertEquals("x", util.getDataRow("rows", "r4").getStr("city"));
        // The trailing argument names the family; row r5 gets only city, in family extra.
        assertEquals(1, util.insertOrupdateData("rows", "id", new Record().set("id", "r5").set("city", "y"), "extra"));

        assertEquals(5, util.getTableRowCount("rows"));
        // The start row is inclusive and the stop row exclusive, so the range from r2 to r4 counts
        // r2 and r3, giving 2.
        assertEquals(2, util.getTableRowCount("rows", new Scan().withStartRow(Bytes.toBytes("r2"))
                .withStopRow(Bytes.toBytes("r4"))));
        assertEquals(5, util.getData("rows", HBaseRecord.class).size());
        // Rows come back in row key order r1 to r5, and with both arguments set to 2 the expected
        // page is the second and third rows.
        List<HBaseRecord> page = util.getPageSizeData("rows", HBaseRecord.class, 2, 2);
        assertEquals(Arrays.asList("r2", "r3"), page.stream().map(r -> r.getStr("rowkey")).collect(Collectors.toList()));
        // The missing key none is left out rather than returned as an empty record, so 3 keys give
        // 2 rows.
        assertEquals(2, util.getDataRows("rows", Arrays.asList("r1", "r3", "none"), null).size());
        assertEquals(1, util.getDataRowByGet("rows", HBaseRecord.class, Arrays.asList(new Get(Bytes.toBytes("r2"))))
                .size());
        assertTrue(util.existKey("rows", Bytes.toBytes("r1")));
        assertFalse(util.existKey("rows", Bytes.toBytes("none")));

        // check-and-put writes only where the stored value differs
        assertTrue(util.checkAndPutData("rows", "id", person("r1", "changed", "9")));
        assertEquals("changed", util.getDataRow("rows", "r1").getStr("name"));
        // The list overload with values equal to the stored ones writes nothing and returns false.
        assertFalse(util.checkAndPutData("rows", "id", Arrays.asList(person("r1", "changed", "9"))));
        // a change in the first field counts, though the last field is unchanged
        assertTrue(util.checkAndPutData("rows", "id", person("r1", "again", "9")));
        assertEquals("again", util.getDataRow("rows", "r1").getStr("name"));
        families.put("default", person("r4", "d2", "5"));
        families.put("extra", new Record().set("city", "z"));
        // The family-map variant compares each family's record against the stored row and writes
        // when any value differs.
        assertTrue(util.checkAndPutData2("rows", "id", Collections.singletonList(families)));
        assertEquals("d2", util.getDataRow("rows", "r4").getStr("name"));
        assertEquals("z", util.getDataRow("rows", "r4").getStr("city"));

        Put put = new Put(Bytes.toBytes("r6"));
        put.addColumn(Bytes.toBytes("default"), Bytes.toBytes("name"), Bytes.toBytes("f"));
        // A prebuilt Put goes through unchanged, with its family and qualifier chosen by the
        // caller.
        util.SaveTable("rows", put);
        assertEquals("f", util.getDataRow("rows", "r6").getStr("name"));

        // The row is seeded first so that getCheck has a row to work on; the assertion below shows
        // the name getCheck leaves on it.
        util.insertOrupdateData("rows", "id", person("531662176", "other", "1"));
        util.getCheck("rows");
        assertEquals("ppp12", util.getDataRow("rows", "531662176").getStr("name"));

        // The column is removed from every row the empty Scan covers, which is the whole table.
        util.deleteAllColumn("rows", "default", "age", new Scan());
        assertNull(util.getDataRow("rows", "r2").get("age"));
        util.deleteRow("rows", "r6");
        util.deleteBatchRow("rows", Arrays.asList("r1", "r2"));
        // Digits sort before letters in byte order, so the numeric key comes first, ahead of r3,
        // r4 and r5.
        assertEquals(Arrays.asList("531662176", "r3", "r4", "r5"),
                util.getData("rows", HBaseRecord.class).stream().map(r -> r.getStr("rowkey")).collect(Collectors.toList()));
    }

    @Test
    @Order(5)
    void historyVersions() throws Exception {
        Admin admin = util.getConnection().getAdmin();
        HTableDescriptor desc = new HTableDescriptor(TableName.valueOf("history"));
        // Keeping up to 5 versions lets all three writes below remain readable as history.
        desc.addFamily(new HColumnDescriptor("default").setMaxVersions(5));
        admin.createTable(desc);
        admin.close();
        long t0 = System.currentTimeMillis();
        for (int v = 1; v <= 3; v++) {
            util.insertOrupdateData("history", "id", new Record().set("id", "h").set("name", "v" + v).set("age", "" + v));
            // Each write gets its own millisecond timestamp; two writes in the same millisecond
            // would share one cell version.
            Thread.sleep(5);
        }
        // The extra millisecond keeps a write made in the current millisecond inside the range
        // even if its end is exclusive.
        long t1 = System.currentTimeMillis() + 1;
        List<HBaseRecord> all = util.getDataHistory("history", HBaseRecord.class, "h");
        // Three writes of two columns, name and age, give 3 times 2 = 6 history records.
        assertEquals(6, all.size());
        // Each history record carries its cell timestamp as a date in the field historyversion.
        assertTrue(all.get(0).getDate("historyversion").getTime() >= t0);
        List<HBaseRecord> names = util.getDataHistory("history", HBaseRecord.class, "h", t0, t1, "name");
        // The versions of name come newest first.
        assertEquals(Arrays.asList("v3", "v2", "v1"), names.stream().map(r -> r.getStr("name")).collect(Collectors.toList()));

        util.deleteColumn("history", "h", "name");
        // deleteColumn removes only the newest version, so the previous value v2 shows through.
        assertEquals("v2", util.getDataRow("history", "h").getStr("name"));
        // deleteColumns removes every version of name, while age keeps its latest value 3.
        util.deleteColumns("history", "h", "name");
        assertNull(util.getDataRow("history", "h").get("name"));
        assertEquals("3", util.getDataRow("history", "h").getStr("age"));
    }

    /** AttachHBaseImpl as the platform uses it; the platform's set-up creates table Attach_Storage. */
    @Test
    @Order(6)
    void attachmentsOnHBase() throws Exception {
        // The test creates the table itself because the stub host has no platform set-up.
        util.createTable("Attach_Storage");
        AttachHBaseImpl attach = new AttachHBaseImpl(new DataSourceConfig(host.get("url"), null, null));
        assertEquals("HBase", attach.getIdentity());
        FrameAttachStorage storage = new FrameAttachStorage();
        storage.setAttachGuid("att-1");
        storage.setAttachFileName("a.bin");
        // The bytes 0 and 255 check that content makes a binary round trip and is not treated as
        // text.
        byte[] content = {0, 1, 2, (byte) 255, 'x' };
        storage.setContent(new ByteArrayInputStream(content));
        attach.addAttach(storage);

        FrameAttachInfo info = new FrameAttachInfo();
        info.setAttachGuid("att-1");
        info.setAttachStorageGuid("att-1");
        info.setAttachFileName("a.bin");
        // The content is looked up by the storage guid set on info.
        assertArrayEquals(content, attach.getAttach(info).getContent().readAllBytes());

        attach.updateAttach(info, new ByteArrayInputStream("new".getBytes(StandardCharsets.UTF_8)));
        assertEquals("new", new String(attach.getAttach(info).getContent().readAllBytes(), StandardCharsets.UTF_8));

        // reNameAttach changes the file name in frame_attachinfo, so a matching row has to exist
        // before the rename.
        CommonDao dao = CommonDao.getInstance();
        dao.execute("insert into frame_attachinfo(attachguid, attachfilename) values(?, ?)",
                new Object[] {"att-1", "a.bin" });
        dao.close();
        attach.reNameAttach(info, "b.bin");
        // A separate JDBC connection to the configured url reads the stored name directly,
        // independent of CommonDao.
        try (Connection conn = DriverManager.getConnection(ConfigUtil.getConfigValue("url"), "sa", "");
                ResultSet rs = conn.createStatement()
                        .executeQuery("select attachfilename from frame_attachinfo where attachguid='att-1'")) {
            assertTrue(rs.next());
            assertEquals("b.bin", rs.getString(1));
        }

        attach.deleteAttach(info);
        // Deleting the attachment removes its row, keyed by the guid, from Attach_Storage.
        assertFalse(util.existKey("Attach_Storage", Bytes.toBytes("att-1")));

        // without a guid, the generated one is handed back on the storage and reads the content back;
        // a stream that offers only part of its content at once is stored whole
        storage = new FrameAttachStorage();
        storage.setAttachFileName("c.bin");
        storage.setContent(new SequenceInputStream(new ByteArrayInputStream(content), new ByteArrayInputStream(content)));
        attach.addAttach(storage);
        info.setAttachStorageGuid(storage.getAttachGuid());
        // The expected bytes are content followed by content again, matching the two streams
        // joined in order.
        byte[] twice = new byte[content.length * 2];
        System.arraycopy(content, 0, twice, 0, content.length);
        System.arraycopy(content, 0, twice, content.length, content.length);
        assertArrayEquals(twice, attach.getAttach(info).getContent().readAllBytes());
        // the row goes by the storage guid, not by the attachment's own guid ("att-1")
        attach.deleteAttach(info);
        assertFalse(util.existKey("Attach_Storage", Bytes.toBytes(storage.getAttachGuid())));
    }
}
