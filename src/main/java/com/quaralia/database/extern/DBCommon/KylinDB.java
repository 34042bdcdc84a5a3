/*
 * Kylin SQL dialect for the shared Database abstraction, built like the Hive dialect in the same
 * package. A lazily created single instance registers mappings from internal type codes to JDBC
 * types and column type names, then returns dialect-specific SQL strings on request. Column DDL
 * takes its type name from the registered mapping and lets isAppendLength add precision and scale
 * for numeric codes. Paging uses a two-placeholder limit clause, and with no getSqlType override,
 * code 31 follows the base class.
 */
package com.quaralia.database.extern.DBCommon;

import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.database.jdbc.database.Database;
import com.quaralia.database.peisistence.datadefine.impl.model.TableStructure;

/**
 * Kylin 数据库方言
 *
 */
public class KylinDB extends Database {

    /**
     * Shared by all callers of getInstance; created on the first call and kept for the rest of the
     * run.
     */
    private static Database dialect;

    public static Database getInstance() {
        if (dialect == null) {
            dialect = new KylinDB();
        }
        return dialect;
    }

    private KylinDB() {

        // 注册KylinDB 数据类型
        registerType(1, java.sql.Types.CHAR, "CHAR"); // 固定长度，复用当前系统字段长度
        // NVARCHAR, VARCHAR and OTHER share code 2 and all map to STRING; the same grouping
        // repeats below for small integers, floats, decimals, large text and binaries.
        registerType(2, java.sql.Types.NVARCHAR, "STRING");
        registerType(2, java.sql.Types.VARCHAR, "STRING"); // 动长的字符数组
        registerType(2, java.sql.Types.OTHER, "STRING");

        registerType(11, java.sql.Types.BIT, "SMALLINT"); // 小型数字
        registerType(11, java.sql.Types.SMALLINT, "SMALLINT"); // 小型数字
        registerType(11, java.sql.Types.TINYINT, "TINYINT");

        registerType(12, java.sql.Types.INTEGER, "INT"); // integer

        registerType(13, java.sql.Types.BIGINT, "BIGINT");

        registerType(21, java.sql.Types.FLOAT, "FLOAT");// 单精度浮点
        registerType(21, java.sql.Types.REAL, "FLOAT"); // 单精度浮点

        registerType(22, java.sql.Types.DOUBLE, "DOUBLE PRECISION"); // 双精度浮点

        registerType(23, java.sql.Types.NUMERIC, "NUMERIC");
        registerType(23, java.sql.Types.DECIMAL, "NUMERIC");

        // Code 31 maps to TIMESTAMP and, with no getSqlType override here, the base class handles
        // it like any other code.
        registerType(31, java.sql.Types.DATE, "TIMESTAMP"); // 时间

        registerType(32, java.sql.Types.TIME, "TIMESTAMP"); // 时间
        registerType(33, java.sql.Types.TIMESTAMP, "TIMESTAMP"); // 时间

        registerType(41, java.sql.Types.CLOB, "LONGTEXT"); // 大对象类型
        registerType(41, java.sql.Types.LONGVARCHAR, "LONGTEXT");
        registerType(41, java.sql.Types.NCLOB, "LONGTEXT");

        registerType(43, java.sql.Types.LONGVARBINARY, "LONGBLOB");
        registerType(43, java.sql.Types.VARBINARY, "LONGBLOB");
        registerType(43, java.sql.Types.BLOB, "LONGBLOB");

        registerType(61, java.sql.Types.BINARY, "LONGBLOB");

    }

    // -- DB相关 -- //

    /**
     * 根据源sql、分页信息，获取支持该db的分页sql
     * 
     * @param sql
     * @param hasOffset
     * @param limit
     * @return
     */
    @Override
    public String getLimitString(String sql, boolean hasOffset, int limit) {
        // With an offset the clause is limit ?, ?, which in the usual limit offset, count form
        // binds the rows to skip first and the row count second, e.g. 20 then 10 for rows 21 to
        // 30; without an offset one placeholder takes the count.
        return sql + (hasOffset ? " limit ?, ?" : " limit ?");
    }

    /**
     * 判断此表是否存在的sql
     * 
     * @param tableName
     * @param dbName
     * @return
     */
    @Override
    public String isExistTable(String tableName, String dbName) {
        // The name goes between single quotes as given; dbName plays no part in the statement.
        return "show tables like '" + tableName + "' ;";
    }

    /**
     * 根据批量字段 获取批量的表sql
     * 
     * @param tableName
     * @return
     */
    @Override
    public String getAllTableName(String tableName, String[] Columns, boolean HasOrNot, String dbName) {
        // Wrapping the name in * matches it anywhere, e.g. order finds sales_order_item.
        String sql = "show tables like '*" + tableName + "*';";

        return sql;
    }

    /**
     * 根据批量字段  获取批量的表sql
     * 
     * @param tableName
     * @param dbName
     * @return
     */
    @Override
    public String getAllViewName(String tableName, String dbName) {
        return "";
    }

    /**
     * 删除索引的sql
     * 
     * @param indexName
     * @param sqlTableName
     * @return
     */
    @Override
    public String deleteIndex(String indexName, String sqlTableName) {
        return "DROP INDEX " + indexName + " on " + sqlTableName + "; ";
    }

    /**
     * 根据索引名和表名判断索引是否存在 sql
     * 
     * @param sqlTableName
     * @param indexName
     * @return
     */
    @Override
    public String isExistThisIndex(String sqlTableName, String indexName, String dbName) {
        return "";
    }

    @Override
    public String createConstraint(String sqlTableName, String fieldName, String constrainName, String constraintType,
            DataSourceConfig config) {
        return "";
    }

    @Override
    public String transferConstraintType(String constraintType) {
        // Exact, case-sensitive match: only primary key gives P and not null gives C; any other
        // text returns null, and a null argument throws NullPointerException.
        if (constraintType.equals("primary key")) {
            return "P";
        }
        else if (constraintType.equals("not null")) {
            return "C";
        }
        return null;
    }

    /**
     * 增加字段
     * 
     * @return
     */
    @Override
    public String addColumn(String sqlTableName, TableStructure item) {
        StringBuffer sb = new StringBuffer();
        // Table t and field AMOUNT with code 21, length 8 and no accuracy give Alter table t add
        // columns( AMOUNT FLOAT(8)) ;, taking FLOAT as the name registered for 21.
        sb.append("Alter table ");
        sb.append(sqlTableName);
        sb.append(" ");
        sb.append("add columns(");
        sb.append(" ");
        sb.append(item.getFieldname());
        sb.append(" ");
        String newFieldType = getSqlTypeName(item.getDatatype());
        sb.append(newFieldType);
        // A null accuracy is passed as 0, which isAppendLength treats as no scale.
        isAppendLength(item.getDatatype(), item.getFieldlength(),
                item.getAccuracy() == null ? 0 : item.getAccuracy(), sb);
        sb.append(") ;");
        return sb.toString();
    }

    @Override
    public String editColumn(String sqlTableName, TableStructure item) {
        StringBuffer sb = new StringBuffer();
        sb.append("Alter table ");
        sb.append(sqlTableName);
        sb.append(" ");
        sb.append("CHANGE");
        sb.append(" ");
        sb.append(item.getFieldname());
        sb.append(" ");
        // The name is repeated as the old and new column names, so CHANGE keeps the name and
        // replaces only the type.
        sb.append(item.getFieldname());
        sb.append(" ");
        String newFieldType = getSqlTypeName(item.getDatatype());
        sb.append(newFieldType);
        isAppendLength(item.getDatatype(), item.getFieldlength(),
                item.getAccuracy() == null ? 0 : item.getAccuracy(), sb);
        sb.append(";");
        return sb.toString();
    }

    /**
     * 建立indexName为名称的index
     * 
     * @return
     */
    @Override
    public String createIndex(String indexName, String indexType, String sqlTableName, String fieldName) {
        // Produces CREATE INDEX name ON TABLE tbl(field), covering a single field per call.
        return "CREATE INDEX " + indexName + " ON TABLE " + sqlTableName + "(" + fieldName + ")";
    }

    /**
     * 根据表名和约束类型来查找约束的名称
     */
    @Override
    public String getConstraintName(String sqlTableName, String constraintType, String fieldName, String dbName) {
        return "";
    }

    @Override
    public String deleteConstrain(String sqlTableName, String constrainName, DataSourceConfig config) {
        return "";
    }

    /**
     * 判断字段类型是否为数字类，若为数字类，判断字段的精度，若符合，根据传入的sb中追加长度；
     */
    public void isAppendLength(int fieldType, int fieldLength, int bak, StringBuffer sb) {
        if (fieldLength != 0 && (fieldType == 21
                || fieldType == 22
                || fieldType == 23)) {
            // For example code 22 with length 16 and bak 4 appends (16,4), while a length of 0, 39
            // or below zero appends nothing.
            if (fieldLength > 0 && fieldLength < 39) {
                sb.append("(");
                sb.append(fieldLength);
                if (bak != 0) {
                    sb.append(",");
                    sb.append(bak);
                }
                sb.append(")");
            }
        }
    }

    @Override
    public String deleteColumn(String sqlTableName, String fieldName) {
        StringBuffer sb = new StringBuffer();
        sb.append("alter table ");
        sb.append(sqlTableName);
        sb.append(" drop column ");
        sb.append(fieldName);
        // This statement has no trailing semicolon, unlike addColumn and editColumn.
        return sb.toString();
    }

    @Override
    public String getScheme(DataSourceConfig config) {
        return null;
    }

    @Override
    public String getScheme(String dbName) {
        return null;
    }

    @Override
    public String getPK(String sqlTableName, String dbName) {
        return null;
    }

    @Override
    public String getDbInstance(DataSourceConfig config) {
        return null;
    }

    @Override
    public String getTableColComments(String tableName, String columnName, String dbName) {
        return null;
    }

    @Override
    public String getTableColumnByTableName(String tableName, String dbName) {
        return null;
    }

    @Override
    public String getTableComments(String tableName, String dbName) {
        return null;
    }

    @Override
    public String updateTableColComments(String tableName, String columnName, String comment, String dbName) {
        return null;
    }

    @Override
    public String updateTableComments(String tableName, String comment, String dbName) {
        return null;
    }
}
