/*
 * Wraps one HBase client connection and builds table administration, row writes, reads, deletes,
 * version history and coprocessor-based row counting on top of it. An instance comes from a static
 * factory: from a ZooKeeper quorum, port and znode parent; from a data-source connection string
 * parsed into those three parts; or from an existing Connection. Data methods open a short-lived
 * Table or Admin from the shared connection on each call, so the only long-lived state is the
 * connection and its configuration, which close() releases. Writes turn each Record field into a
 * column of a row keyed by one chosen field, and reads rebuild HBaseRecord subclasses through
 * createBean, converting byte values to each field's declared type. Many convenience overloads use
 * the column family named "default", which is the family that createTable(String) creates.
 */
package com.quaralia.core.utils.hadoop;

import com.quaralia.basic.bizlogic.sysconf.datasource.service.DataSourceService9;
import com.quaralia.bigdata.Hadoop;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.convert.ConvertUtil;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.coprocessor.AggregationClient;
import org.apache.hadoop.hbase.client.coprocessor.LongColumnInterpreter;
import org.apache.hadoop.hbase.coprocessor.ColumnInterpreter;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Logger;

public class EpointHBaseUtil {

    /**
     * Built by each instance from its own quorum, port and znode parent; its connection is opened
     * from it.
     */
    private Configuration configuration = null;

    /**
     * Shared by every Table, Admin and AggregationClient this instance creates; it stays null if
     * the building constructor failed.
     */
    private Connection connection = null;

    private String hbaseUrl = null;

    public String getHbaseUrl() {
        return hbaseUrl;
    }

    public void setHbaseUrl(String hbaseUrl) {
        this.hbaseUrl = hbaseUrl;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    private static Logger log = Logger.getLogger(EpointHBaseUtil.class);

    /**
     * Any exception here is only logged, so the factory still returns an instance whose connection
     * is null and whose later calls fail on use. The security settings and the
     * Hadoop.authKerberos() call come before createConnection so that the connection is opened
     * with them in place.
     */
    private EpointHBaseUtil(String quorum, String clientPort, String znodeparent) {
        try {
            if (configuration == null) {
                configuration = HBaseConfiguration.create();
                configuration.set("zookeeper.znode.parent", znodeparent);
                configuration.set("hbase.zookeeper.property.clientPort", clientPort);
                configuration.set("hbase.zookeeper.quorum", quorum);

                // Kerberos is enabled only when both krb5.conf and user.keytab are on the classpath
                String confpath = ClassPathUtil.getClassesPath();
                if (FileManagerUtil.isExist(confpath + "krb5.conf", false)
                        && FileManagerUtil.isExist(confpath + "user.keytab", false)) {
                    // The principal is read from configuration, with a built-in default when it is
                    // blank, and the same value is given to both the master and the region
                    // servers.
                    String masterprincipal = ConfigUtil.getConfigValue("epointframe",
                            "hbase.master.kerberos.principal");
                    if (StringUtil.isBlank(masterprincipal)) {
                        masterprincipal = "hbase/_HOST@epoint";
                    }
                    log.info("masterprincipal:" + masterprincipal);
                    configuration.set("hbase.security.authentication", "kerberos");
                    configuration.set("hbase.master.kerberos.principal", masterprincipal);
                    configuration.set("hbase.regionserver.kerberos.principal", masterprincipal);
                    Hadoop.authKerberos();
                }
            }
            connection = ConnectionFactory.createConnection(configuration);
        }
        catch (Exception e) {
            log.error("初始化EpointHBaseUtil失败,请联系管理员!", e);
        }
    }

    /**
     * Wraps a connection created elsewhere and reads the configuration from it instead of building
     * one; close() on this instance closes that shared connection too.
     */
    private EpointHBaseUtil(Connection connection) {
        this.connection = connection;
        this.configuration = connection.getConfiguration();
    }

    /**
     * Accepts two shapes of connection string. The colon form jdbc:phoenix:zk1,zk2:2181:/hbase
     * splits into 5 parts, giving quorum zk1,zk2, port 2181 and znode /hbase. A ';'-separated form
     * is first rewritten into that colon form. Strings that do not start with jdbc:phoenix return
     * null with nothing logged, and so do colon splits with a part count other than 5 or 7. With 7
     * parts the last two are ignored.
     */
    public static EpointHBaseUtil newInstanceFromDS(DataSourceConfig config) {
        String[] split = null;
        if (config.getConntectionStr().indexOf(";") != -1) {
            // Rebuild a ";"-separated connection string into the jdbc:phoenix:host:port:/path form
            String[] sp = config.getConntectionStr().split(";");
            int length = sp.length;
            // The znode parent is the last segment with its first 9 characters dropped, and host
            // and port are the first segment with its first 7 dropped, so those segments must
            // begin with prefixes of exactly those lengths. The middle segments are not read.
            String znodeparent = sp[length - 1].substring(9);
            final String connUrl = "jdbc:phoenix:" + sp[0].substring(7) + ":/" + znodeparent;
            // The rebuilt URL only splits into the 5 accepted parts when the first segment, after
            // its prefix, holds exactly one colon between host and port.
            split = connUrl.split(":");

        }
        else {
            split = config.getConntectionStr().split(":");
        }
        int len = split.length;
        if ("jdbc".equals(split[0].trim()) && "phoenix".equals(split[1].trim())) {
            switch (len) {
                case 5:
                case 7:
                    return new EpointHBaseUtil(split[2].trim(), split[3].trim(), split[4].trim());
                default:
                    log.error("连接字符串无效");
                    return null;
            }
        }
        return null;
    }

    /**
     * The parameter order is the reverse of the private constructor: the znode parent comes first
     * and the quorum last.
     */
    public static EpointHBaseUtil getHbaseNativeInstance(String znodeparent, String clientPort, String quorum) {
        return new EpointHBaseUtil(quorum, clientPort, znodeparent);
    }

    /**
     * Unlike newInstanceFromDS(DataSourceConfig), this does not check for the jdbc:phoenix prefix.
     * Only the part count matters, and parts 2, 3 and 4 become the quorum, port and znode parent:
     * a:b:h:2181:/hbase gives h, 2181 and /hbase.
     */
    public static EpointHBaseUtil getInstance(String hbaseUrl) {
        String[] split = hbaseUrl.split(":");
        int len = split.length;
        switch (len) {
            case 5:
            case 7:
                return new EpointHBaseUtil(split[2].trim(), split[3].trim(), split[4].trim());
            default:
                log.error("连接字符串无效");
                return null;
        }
    }

    public static EpointHBaseUtil getInstance(Connection connection) {
        return new EpointHBaseUtil(connection);
    }

    /**
     * Passes the stored connection string directly to getInstance(String), so only the colon form
     * is handled. A ';'-separated string is not rewritten and returns null unless its colon split
     * happens to give 5 or 7 parts.
     */
    public static EpointHBaseUtil newInstanceFromDS(String dsname) {
        DataSourceConfig dsfg = DataSourceService9.initDataSourceConfig(dsname);
        return EpointHBaseUtil.getInstance(dsfg.getConntectionStr());
    }

    /**
     * After this, no Table or Admin from this instance can be used, and a wrapped external
     * connection is closed as well.
     */
    public void close() throws IOException {
        if (connection != null) {
            connection.close();
        }
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Opens an Admin only for this one lookup; an IOException from the lookup reaches the caller
     * unchanged.
     */
    public boolean tableExists(String table) throws IOException {
        Admin hAdmin = null;
        try {
            TableName tableName = TableName.valueOf(table);
            hAdmin = connection.getAdmin();
            boolean exists = hAdmin.tableExists(tableName);
            hAdmin.close();
            return exists;
        }
        catch (IOException e) {
            throw e;
        }
        finally {
            if (hAdmin != null) {
                hAdmin.close();
            }
        }
    }

    /**
     * I/O failures become unchecked exceptions, and errors raised while closing the Admin are
     * ignored.
     */
    public List<String> listTableNames() {
        Admin hAdmin = null;
        try {
            hAdmin = connection.getAdmin();
            final TableName[] lst = hAdmin.listTableNames();
            List<String> ret = new ArrayList<String>();
            for (TableName item : lst) {
                ret.add(item.getNameAsString());
            }
            hAdmin.close();
            return ret;
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        finally {
            if (hAdmin != null) {
                try {
                    hAdmin.close();
                }
                catch (IOException e) {

                }
            }
        }
    }

    /**
     * Reads the table descriptor and returns its family names; a missing table arrives as an
     * unchecked exception wrapping the IOException.
     */
    public List<String> getColumnFamilies(String table) {
        Admin hAdmin = null;
        try {

            hAdmin = connection.getAdmin();
            TableName tableName = TableName.valueOf(table);
            HTableDescriptor desc = hAdmin.getTableDescriptor(tableName);
            final Collection<HColumnDescriptor> lst = desc.getFamilies();
            List<String> ret = new ArrayList<String>();
            for (HColumnDescriptor item : lst) {
                ret.add(item.getNameAsString());
            }
            hAdmin.close();
            return ret;
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        finally {
            if (hAdmin != null) {
                try {
                    hAdmin.close();
                }
                catch (IOException e) {

                }
            }
        }
    }

    /**
     * A disabled table rejects reads and writes until enableTable is called.
     */
    public void disableTable(String table) {
        Admin hAdmin = null;
        try {
            TableName tableName = TableName.valueOf(table);
            hAdmin = connection.getAdmin();
            hAdmin.disableTable(tableName);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        finally {
            if (hAdmin != null) {
                try {
                    hAdmin.close();
                }
                catch (IOException e) {

                }
            }
        }
    }

    public void enableTable(String table) {
        Admin hAdmin = null;
        try {
            TableName tableName = TableName.valueOf(table);
            hAdmin = connection.getAdmin();
            hAdmin.enableTable(tableName);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        finally {
            if (hAdmin != null) {
                try {
                    hAdmin.close();
                }
                catch (IOException e) {

                }
            }
        }
    }

    /**
     * Asks whether the table's regions are online, which can lag behind tableExists right after
     * the table is created or enabled.
     */
    public boolean isTableavailable(String table) {
        Admin hAdmin = null;
        try {
            TableName tableName = TableName.valueOf(table);
            hAdmin = connection.getAdmin();
            return hAdmin.isTableAvailable(tableName);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        finally {
            if (hAdmin != null) {
                try {
                    hAdmin.close();
                }
                catch (IOException e) {

                }
            }
        }
    }

    /**
     * HBase deletes only disabled tables, so the table is disabled first. If the table is already
     * disabled, that first call throws and the delete never runs. All of the table's data goes
     * with it.
     */
    public void dropTable(String table) {
        Admin hAdmin = null;
        try {
            TableName tableName = TableName.valueOf(table);
            hAdmin = connection.getAdmin();
            hAdmin.disableTable(tableName);
            hAdmin.deleteTable(tableName);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        finally {
            if (hAdmin != null) {
                try {
                    hAdmin.close();
                }
                catch (IOException e) {

                }
            }
        }
    }

    /**
     * Creates the single family "default", which the family-less write, delete and history
     * overloads rely on.
     */
    public void createTable(String table) throws IOException {
        createTable(table, "default");
    }

    /**
     * Returns at once if the table exists, so families passed for an existing table are not added.
     * Each new table gets the aggregation coprocessor, which the AggregationClient behind
     * getTableRowCount needs on the server side.
     */
    public void createTable(String table, String... familyColumnNames) throws IOException {

        if (tableExists(table)) {
            return;
        }
        Admin hAdmin = null;
        try {
            TableName tableName = TableName.valueOf(table);
            hAdmin = connection.getAdmin();
            HTableDescriptor descriptor = new HTableDescriptor(tableName);
            for (String familyName : familyColumnNames) {
                descriptor.addFamily(new HColumnDescriptor(familyName));
            }
            String coprocessorClassName = "org.apache.hadoop.hbase.coprocessor.AggregateImplementation";
            descriptor.addCoprocessor(coprocessorClassName);
            hAdmin.createTable(descriptor);
            hAdmin.close();
        }
        catch (IOException e) {
            throw e;
        }
        finally {
            if (hAdmin != null) {
                hAdmin.close();
            }
        }
    }

    /**
     * Adds the aggregation coprocessor to an existing table that lacks it, such as a table not
     * made by createTable. The table is disabled, modified and re-enabled in that order, so it is
     * briefly offline. If the coprocessor is already registered, nothing is changed.
     */
    public void endableTableCoproc(String table) throws IOException {
        final String coprocessorClassName = "org.apache.hadoop.hbase.coprocessor.AggregateImplementation";
        Admin admin = connection.getAdmin();
        TableName tableName = TableName.valueOf(table);
        // HBase 2 hands back a read-only descriptor: change a copy
        HTableDescriptor htd = new HTableDescriptor(admin.getTableDescriptor(tableName));
        boolean flag = htd.hasCoprocessor(coprocessorClassName);
        if (!flag) {
            admin.disableTable(tableName);
            htd.addCoprocessor(coprocessorClassName);
            admin.modifyTable(tableName, htd);
            admin.enableTable(tableName);
        }
        admin.close();
    }

    /**
     * Returns a new lightweight Table handle from the shared connection on every call; the caller
     * is responsible for closing it.
     */
    public Table getTable(String table) {
        try {
            final TableName tableName = TableName.valueOf(table);
            return connection.getTable(tableName);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each call creates a new client, which the caller must close, as getTableRowCount does.
     */
    public AggregationClient getAggregationClient() {
        return new AggregationClient(connection);
    }

    /**
     * Counts every row of the table with an unrestricted scan.
     */
    public long getTableRowCount(String table) throws Throwable {
        Scan scan = new Scan();
        return getTableRowCount(table, scan);
    }

    /**
     * Counts rows on the region servers through the aggregation coprocessor instead of streaming
     * them to the client, so the table must have AggregateImplementation loaded, as createTable
     * and endableTableCoproc arrange. The scan can narrow the key range or the families. Failures,
     * including a missing coprocessor, reach the caller as Throwable.
     */
    public long getTableRowCount(String table, Scan scan) throws Throwable {
        TableName tableName = TableName.valueOf(table);
        AggregationClient ac = getAggregationClient();
        long rowCount = ac.rowCount(tableName, (ColumnInterpreter) new LongColumnInterpreter(), scan);
        ac.close();
        return rowCount;
    }

    /**
     * Writes into the "default" family; row key handling is described at insertOrupdateData2.
     */
    public int insertOrupdateData(String table, String keyfield, Record data) throws IOException {
        return insertOrupdateData(table, keyfield, data, "default");
    }

    public int insertOrupdateData(String table, String keyfield, List<Record> data) throws IOException {
        return insertOrupdateData(table, keyfield, data, "default");
    }

    public boolean checkAndPutData(String table, String keyfield, Record data) throws IOException {
        return checkAndPutData(table, keyfield, data, "default");
    }

    public boolean checkAndPutData(String table, String keyfield, List<Record> data) throws IOException {
        return checkAndPutData(table, keyfield, data, "default");
    }

    public boolean checkAndPutData(String table, String keyfield, Record data, String family) throws IOException {
        List<Record> lst = new ArrayList<Record>();
        lst.add(data);
        return checkAndPutData(table, keyfield, lst, family);
    }

    /**
     * Wraps each record as a one-family map so that checkAndPutData2 handles single-family and
     * multi-family input alike.
     */
    public boolean checkAndPutData(String table, String keyfield, List<Record> data, String family)
            throws IOException {
        List<Map<String, Record>> data2 = new ArrayList<Map<String, Record>>();
        for (Record item : data) {
            Map<String, Record> map = new HashMap<String, Record>();
            map.put(family, item);
            data2.add(map);
        }
        return checkAndPutData2(table, keyfield, data2);
    }

    /**
     * Performs a conditional write for each row, with the check repeated per field as described
     * below. An empty list returns true without opening the table, whereas insertOrupdateData2
     * returns 0 for the same input.
     */
    public boolean checkAndPutData2(String table, String keyfield, List<Map<String, Record>> data) throws IOException {
        boolean success = false;
        if (data.size() == 0) {
            return true;
        }
        Table htable = getTable(table);
        String keyfamily = "";
        // The family holding the key field is found from the first map only and then used for
        // every row, so every map must hold that field under the same family.
        for (String item : data.get(0).keySet()) {
            if (data.get(0).get(item).containsKey(keyfield)) {
                keyfamily = item;
                break;
            }
        }
        for (Map<String, Record> item : data) {
            Put put = new Put(Bytes.toBytes(item.get(keyfamily).getStr(keyfield)));
            for (String columnfamily : item.keySet()) {

                Record rec = item.get(columnfamily);
                for (String field : rec.keySet()) {
                    // The key field becomes the row key and is not stored as a column. Field names
                    // are compared with the lowercased key name, so for keyfield RowGuid a field
                    // named rowguid is skipped.
                    if (field.equals(keyfield.toLowerCase())) {
                        continue;
                    }
                    put.addColumn(Bytes.toBytes(columnfamily), Bytes.toBytes(field), rec.getBytes(field));
                    // Runs once per field, and the Put already holds every column added so far, so
                    // each call writes all of them. The returned flag is true when any checkAndPut
                    // wrote.
                    success = htable.checkAndPut(Bytes.toBytes(item.get(keyfamily).getStr(keyfield)),
                            Bytes.toBytes(columnfamily), Bytes.toBytes(field), CompareFilter.CompareOp.NOT_EQUAL,
                            rec.getBytes(field), put) || success;
                }
            }
        }
        htable.close();
        return success;

    }

    public int insertOrupdateData(String table, String keyfield, Record data, String family) throws IOException {
        List<Record> lst = new ArrayList<Record>();
        lst.add(data);
        return insertOrupdateData(table, keyfield, lst, family);
    }

    /**
     * Wraps each record as a one-family map under the given family before the batch write.
     */
    public int insertOrupdateData(String table, String keyfield, List<Record> data, String family) throws IOException {
        List<Map<String, Record>> data2 = new ArrayList<Map<String, Record>>();
        for (Record item : data) {
            Map<String, Record> map = new HashMap<String, Record>();
            map.put(family, item);
            data2.add(map);
        }
        return insertOrupdateData2(table, keyfield, data2);
    }

    /**
     * Builds one Put per map and sends them all in a single batch. Writing to an existing row key
     * adds new cell versions, so the same call serves as insert and update. Returns the number of
     * rows sent, for example 3 for 3 maps, and 0 for an empty list without opening the table.
     */
    public int insertOrupdateData2(String table, String keyfield, List<Map<String, Record>> data) throws IOException {
        if (data.size() == 0) {
            return 0;
        }
        Table htable = getTable(table);
        String keyfamily = "";
        // Uses the first family whose record holds the key field, checking only the first map; the
        // value of that field becomes the row key of every row.
        for (String item : data.get(0).keySet()) {
            if (data.get(0).get(item).containsKey(keyfield)) {
                keyfamily = item;
                break;
            }
        }
        List<Put> puts = new ArrayList<Put>();
        for (Map<String, Record> item : data) {
            // The row key bytes are the UTF-8 encoding of the key field's string value.
            Put put = new Put(Bytes.toBytes(item.get(keyfamily).getStr(keyfield)));
            for (String columnfamily : item.keySet()) {
                Record rec = item.get(columnfamily);

                for (String field : rec.keySet()) {
                    // Uses the same lowercase comparison as checkAndPutData2, so the key field is
                    // written as the row key and not as a column.
                    if (field.equals(keyfield.toLowerCase())) {
                        continue;
                    }
                    // The map key is the column family and each record field becomes a qualifier,
                    // so a map holding two families writes both families of the same row.
                    put.addColumn(Bytes.toBytes(columnfamily), Bytes.toBytes(field), rec.getBytes(field));
                }
            }
            puts.add(put);
        }
        htable.put(puts);
        htable.close();
        return puts.size();
    }

    /**
     * Writes a Put built by the caller; try-with-resources closes the table even when the write
     * fails.
     */
    public void SaveTable(String table, Put put) {
        try (Table htable = getTable(table)) {
            htable.put(put);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads every row of the table into beans of cls with an unrestricted scan, and the whole
     * result is held in memory.
     */
    public <T extends Record> List<T> getData(String table, Class<? extends HBaseRecord> cls) throws IOException {
        Scan scan = new Scan();

        return getData(table, cls, scan);
    }

    /**
     * Pages over a full-table scan; the Scan overload explains how first and pageSize are counted.
     */
    public <T extends Record> List<T> getPageSizeData(String table, Class<? extends HBaseRecord> cls, int first,
            int pageSize) throws IOException {
        Scan scan = new Scan();
        return getPageSizeData(table, cls, scan, first, pageSize);
    }

    /**
     * Turns each scanned row into a bean through createBean; the finally block closes the scanner
     * on both success and failure.
     */
    public <T extends Record> List<T> getData(String table, Class<? extends HBaseRecord> cls, Scan scan)
            throws IOException {
        List<T> list = new ArrayList<T>();

        ResultScanner resultScanner = null;
        try {

            Table htable = getTable(table);
            resultScanner = htable.getScanner(scan);
            for (Result result : resultScanner) {
                T t = createBean(result, cls);
                list.add(t);
            }
            htable.close();
            return list;
        }
        catch (IOException e) {
            throw e;
        }
        finally {
            if (resultScanner != null) {
                resultScanner.close();
            }
        }
    }

    /**
     * Paging is done on the client: each call starts the scan at the first matching row and
     * discards earlier rows, so later pages read every row before them. Rows are counted from 1,
     * so first=11 with pageSize=10 keeps rows 11 to 20 and stops when row 21 is read.
     */
    public <T extends Record> List<T> getPageSizeData(String table, Class<? extends HBaseRecord> cls, Scan scan,
            int first, int pageSize) throws IOException {
        List<T> list = new ArrayList<T>();

        ResultScanner resultScanner = null;
        try {

            Table htable = getTable(table);
            resultScanner = htable.getScanner(scan);
            Iterator<Result> iterator = resultScanner.iterator();
            int i = 0;
            while (iterator.hasNext()) {
                // The counter goes up before the checks, so the first row read has position 1.
                i++;
                Result rs = iterator.next();
                if (i < first) {
                    continue;
                }
                if (i >= first + pageSize) {
                    break;
                }
                T t = createBean(rs, cls);
                list.add(t);
            }
            htable.close();
            return list;
        }
        catch (IOException e) {
            throw e;
        }
        finally {
            if (resultScanner != null) {
                resultScanner.close();
            }
        }
    }

    public void deleteColumns(String table, String rowKeyValue, String columnName) throws IOException {
        deleteColumns(table, rowKeyValue, "default", columnName);
    }

    /**
     * addColumns deletes every version of the column in that row, whereas deleteColumn deletes
     * only the newest version.
     */
    public void deleteColumns(String table, String rowKeyValue, String familyName, String columnName)
            throws IOException {
        Table htable = getTable(table);
        Delete delete = new Delete(Bytes.toBytes(rowKeyValue));
        delete.addColumns(Bytes.toBytes(familyName), Bytes.toBytes(columnName));
        htable.delete(delete);
        htable.close();
    }

    public void deleteColumn(String table, String rowKeyValue, String columnName) throws IOException {
        deleteColumn(table, rowKeyValue, "default", columnName);
    }

    /**
     * addColumn deletes only the latest version, so if the family keeps several versions, an older
     * value becomes visible again.
     */
    public void deleteColumn(String table, String rowKeyValue, String familyName, String columnName)
            throws IOException {
        Table htable = getTable(table);
        Delete delete = new Delete(Bytes.toBytes(rowKeyValue));
        delete.addColumn(Bytes.toBytes(familyName), Bytes.toBytes(columnName));
        htable.delete(delete);
        htable.close();
    }

    /**
     * Builds one whole-row Delete per key and sends them in one batch.
     */
    public void deleteBatchRow(String table, List<String> rowKeyValue) {
        try {
            Table htable = getTable(table);
            List<Delete> lstDeletes = new ArrayList<Delete>();

            for (String sKey : rowKeyValue) {
                Delete delete = new Delete(Bytes.toBytes(sKey));
                lstDeletes.add(delete);
            }
            htable.delete(lstDeletes);
            htable.close();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Encodes the key with Bytes.toBytes, the same UTF-8 encoding the write methods use for row
     * keys.
     */
    public void deleteRow(String table, String rowKeyValue) {
        deleteRow(table, Bytes.toBytes(rowKeyValue));

    }

    public void deleteRow(String table, byte[] rowKeyValue) {
        try {
            Table htable = getTable(table);
            Delete delete = new Delete(rowKeyValue);
            htable.delete(delete);
            htable.close();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes the newest version of one column from each row the scan returns. The deletes are
     * collected in memory and sent in one batch after the scan ends, so on large tables the scan
     * should be narrowed with a key range or filter.
     */
    public void deleteAllColumn(String table, String family, String column, Scan scan) throws IOException {
        Table htable = getTable(table);
        ResultScanner resultScanner = null;
        List<Delete> lsts = new ArrayList<Delete>();
        resultScanner = htable.getScanner(scan);
        for (Result result : resultScanner) {
            Delete delete = new Delete(result.getRow());
            delete.addColumn(Bytes.toBytes(family), Bytes.toBytes(column));
            lsts.add(delete);
        }
        htable.delete(lsts);
        htable.close();
    }

    /**
     * Reads one row as a plain HBaseRecord.
     */
    public HBaseRecord getDataRow(String table, String rowKeyValue) {
        return getDataRow(table, HBaseRecord.class, rowKeyValue);
    }

    /**
     * A missing row gives a Result with no row, which createBean turns into an empty bean rather
     * than null.
     */
    public <T extends Record> T getDataRow(String table, Class<? extends HBaseRecord> cls, String rowKeyValue) {
        try (Table htable = getTable(table)) {
            Get get = new Get(rowKeyValue.getBytes());
            Result r = htable.get(get);
            return createBean(r, cls);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns plain HBaseRecord beans for the given keys.
     */
    public List<HBaseRecord> getDataRows(String table, List<String> rowkeylist, Scan scan) {

        return getDataRows(table, HBaseRecord.class, rowkeylist);

    }

    /**
     * Fetches all keys in one multi-get. Keys with no row are dropped, so the list can be shorter
     * than rowkeylist; found rows keep the order of their keys, because a batch get returns
     * results in request order.
     */
    public <T extends Record> List<T> getDataRows(String table, Class<? extends HBaseRecord> cls,
            List<String> rowkeylist) {
        try {
            List<Get> getList = new ArrayList<Get>();
            List<T> list = new ArrayList<T>();
            Table htable = getTable(table);
            for (String rowkey : rowkeylist) {
                Get get = new Get(Bytes.toBytes(rowkey));
                getList.add(get);
            }
            Result[] results = htable.get(getList);
            htable.close();
            for (Result result : results) {
                if (!result.isEmpty()) {
                    T t = createBean(result, cls);
                    list.add(t);
                }
            }
            return list;
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes prepared Get objects, so callers can narrow columns, versions or time ranges per row;
     * empty results are dropped as in getDataRows.
     */
    public <T extends Record> List<T> getDataRowByGet(String table, Class<? extends HBaseRecord> cls,
            List<Get> getlists) {
        try {
            List<T> list = new ArrayList<T>();
            Table htable = getTable(table);
            Result[] results = htable.get(getlists);
            for (Result result : results) {
                if (!result.isEmpty()) {
                    T t = createBean(result, cls);
                    list.add(t);
                }
            }
            return list;
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Checks whether the row exists on the server without transferring any cell values.
     */
    public boolean existKey(String table, byte[] rowKeyValue) {
        try {
            Table htable = getTable(table);
            Get get = new Get(rowKeyValue);
            return htable.exists(get);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a bean of cls through its no-argument constructor, so cls needs an accessible one.
     * The row key is stored under the bean's key name, and each cell's qualifier becomes a field
     * name. The column family is ignored, so equal qualifiers from different families fill one
     * field, and the one read later wins.
     */
    public <T extends Record> T createBean(Result r, Class<? extends HBaseRecord> cls) {
        Object obj = null;
        try {
            obj = cls.newInstance();
        }
        catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        HBaseRecord entity = (HBaseRecord) obj;
        // An empty Result, such as a Get for a missing key, has no row, and the bean is returned
        // with no fields set.
        if (r.getRow() == null) {
            return (T) entity;
        }
        entity.set(entity.getKeyName(), new String(r.getRow()));
        for (Cell cell : r.rawCells()) {
            String keyname = new String(cell.getQualifierArray(), cell.getQualifierOffset(),
                    cell.getQualifierLength());
            Class<?> type = entity.getFieldtype(keyname);
            Object val = null;
            // An empty cell value stores null for the field. Otherwise the value bytes are copied
            // out of the cell's backing array, which also holds other data of the cell.
            if (cell.getValueLength() > 0) {

                val = new byte[cell.getValueLength()];

                System.arraycopy(cell.getValueArray(), cell.getValueOffset(), (byte[]) val, 0,
                        cell.getValueLength());
                // A field with a declared type is converted in two steps, from bytes to String and
                // then from String to that type; a field without one keeps the raw byte array.
                if (type != null) {
                    String temp = (String) ConvertUtil.convertDataType(String.class, val);
                    val = ConvertUtil.convertDataType(type, temp);

                }

            }
            entity.put(keyname, val);

        }

        return (T) entity;
    }

    /**
     * Turns each cell into its own bean, so a row holding three versions of name and two of age
     * yields five beans. Each bean carries the row key, the cell's timestamp converted to a date
     * under historyversion, and the value of that one column, converted as in createBean.
     */
    private <T extends HBaseRecord> List<T> createBeanList(Result r, Class<?> cls) {

        List<T> list = new ArrayList<T>();

        for (Cell cell : r.rawCells()) {
            Object obj = null;
            try {
                obj = cls.newInstance();
            }
            catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            T entity = (T) obj;
            entity.set(entity.getKeyName(), new String(r.getRow()));
            entity.set("historyversion", EpointDateUtil.convertLongToDate(cell.getTimestamp()));
            String keyname = new String(cell.getQualifierArray(), cell.getQualifierOffset(),
                    cell.getQualifierLength());
            Class<?> type = entity.getFieldtype(keyname);
            Object val = null;
            if (cell.getValueLength() > 0) {

                val = new byte[cell.getValueLength()];

                System.arraycopy(cell.getValueArray(), cell.getValueOffset(), (byte[]) val, 0,
                        cell.getValueLength());
                if (type != null) {
                    String temp = (String) ConvertUtil.convertDataType(String.class, val);
                    val = ConvertUtil.convertDataType(type, temp);

                }

            }
            entity.set(keyname, val);
            list.add(entity);
        }

        return list;
    }

    /**
     * Requests every stored version of every column in the row; how many versions exist depends on
     * each family's max-versions setting. createBeanList then flattens the result into one bean
     * per cell.
     */
    public <T extends HBaseRecord> List<T> getDataHistory(String table, Class<?> cls, String rowKeyValue)
            throws IOException {
        List<T> list = new ArrayList<T>();

        Result result = null;
        Table htable = null;
        try {
            htable = getTable(table);
            Get get = new Get(rowKeyValue.getBytes());
            get.setMaxVersions();
            result = htable.get(get);
            list = createBeanList(result, cls);
            htable.close();
            return list;
        }
        catch (IOException e) {
            throw e;
        }
        finally {
            htable.close();
        }
    }

    /**
     * Limits the history to the listed columns of family "default" and to timestamps from
     * firsttime inclusive to lasttime exclusive, in the same units as cell timestamps. With no
     * column names, the whole row is read within that range.
     */
    public <T extends HBaseRecord> List<T> getDataHistory(String table, Class<?> cls, String rowKeyValue,
            long firsttime, long lasttime, String... column) throws IOException {
        List<T> list = new ArrayList<T>();
        Result result = null;
        Table htable = null;
        try {
            htable = getTable(table);
            Get get = new Get(rowKeyValue.getBytes());
            for (String strColumn : column) {
                get.addColumn(Bytes.toBytes("default"), Bytes.toBytes(strColumn));
            }
            get.setMaxVersions();
            get.setTimeRange(firsttime, lasttime);
            result = htable.get(get);
            list = createBeanList(result, cls);
            htable.close();
            return list;
        }
        catch (IOException e) {
            throw e;
        }
        finally {
            htable.close();
        }
    }

    /**
     * Replaces the table's descriptor with a new one that holds only the listed families and the
     * aggregation coprocessor, whereas endableTableCoproc copies the existing descriptor. Every
     * family the table should keep must therefore be passed in, and the table is not disabled
     * before the change.
     */
    public void openProcess(String table, String... familyColumnNames) throws IOException {

        Admin hAdmin = null;
        try {
            TableName tableName = TableName.valueOf(table);
            hAdmin = connection.getAdmin();
            HTableDescriptor descriptor = new HTableDescriptor(tableName);
            for (String familyName : familyColumnNames) {
                descriptor.addFamily(new HColumnDescriptor(familyName));
            }
            String coprocessorClassName = "org.apache.hadoop.hbase.coprocessor.AggregateImplementation";
            descriptor.addCoprocessor(coprocessorClassName);
            hAdmin.modifyTable(tableName, descriptor);
            hAdmin.close();
        }
        catch (IOException e) {
            throw e;
        }
        finally {
            if (hAdmin != null) {
                hAdmin.close();
            }
        }
    }

    public void getCheck(String table) {
        try {
            final TableName tableName = TableName.valueOf(table);
            Table htable = connection.getTable(tableName);

            Put put = new Put(Bytes.toBytes("531662176"));
            put.addColumn(Bytes.toBytes("default"), Bytes.toBytes("name"), Bytes.toBytes("ppp12"));
            put.addColumn(Bytes.toBytes("default"), Bytes.toBytes("age"), Bytes.toBytes("13"));
            System.out.println("返回值:" + htable.checkAndPut(Bytes.toBytes("531662176"), Bytes.toBytes("default"),
                    Bytes.toBytes("name"), CompareFilter.CompareOp.NOT_EQUAL, Bytes.toBytes("ppp12"), put));
            htable.close();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
