/*
 * Hive SQL dialect for the shared Database abstraction. A lazily created single instance registers
 * mappings from internal type codes to JDBC types and Hive column type names, then answers the
 * base class's requests for dialect-specific SQL strings. addColumn and editColumn look up the
 * type name for a field's code and let isAppendLength add precision and scale for numeric codes.
 * Operations without a Hive statement here return an empty string or null, and date code 31 gets a
 * date-only SqlType.
 */
package com.quaralia.database.extern.DBCommon;

import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.database.jdbc.database.Database;
import com.quaralia.database.jdbc.sqltype.DateNoTimeSqlType;
import com.quaralia.database.jdbc.sqltype.SqlType;
import com.quaralia.database.peisistence.datadefine.impl.model.TableStructure;

/**
 * Hive 数据库方言
 *
 */
public class Hive extends Database {

    /**
     * Shared by every caller of getInstance; created on the first call and never replaced.
     */
    private static Database dialect;

    public static Database getInstance(String userName, String password) {
        if (dialect == null) {
            dialect = new Hive();
        }
        return dialect;
    }

    private Hive() {
        // 注册Hive 数据类型
        registerType(1, java.sql.Types.CHAR, "CHAR"); // 固定长度，复用当前系统字段长度
        // Several JDBC types share one internal code, so NVARCHAR, VARCHAR and OTHER all become
        // Hive STRING columns.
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
        // Codes 21 to 23 form the numeric group that isAppendLength gives precision and scale.
        registerType(22, java.sql.Types.DOUBLE, "DOUBLE PRECISION"); // 双精度浮点
        registerType(23, java.sql.Types.NUMERIC, "NUMERIC");
        registerType(23, java.sql.Types.DECIMAL, "NUMERIC");

        // Date, time and timestamp codes all map to TIMESTAMP, though getSqlType hands code 31 a
        // date-only SqlType.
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
        // With an offset the caller's SQL must end in a condition and select an rnum column,
        // because the bounds are joined with and: select * from v where 1=1 becomes select * from
        // v where 1=1 and  rnum>=? and rnum<=? with two placeholders. Without an offset a single
        // placeholder takes the row count; the limit argument is not written into the text.
        return sql + (hasOffset ? " and  rnum>=? and rnum<=? " : " limit ?");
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
        // The table name goes between quotes as given and dbName is not part of the statement, so
        // Hive searches the current database.
        return "show tables like '" + tableName + "' ;";
    }

    /**
     * 根据批量字段 获取批量的表sql
     * 
     * @param tableName
     * @param Columns
     * @param HasOrNot
     * @param dbName
     * @return
     */
    @Override
    public String getAllTableName(String tableName, String[] Columns, boolean HasOrNot, String dbName) {
        // SHOW TABLES treats * as a wildcard, so the name matches anywhere, e.g. user finds
        // sys_user_info.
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
     * @param dbName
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

    /**
     * @return PRIMARY KEY 为 P；`NOT NULL` 为 C;
     */
    @Override
    public String transferConstraintType(String constraintType) {
        // The comparison is exact and case-sensitive, so PRIMARY KEY or any other text returns
        // null, and a null argument throws NullPointerException.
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
        // For table t and field AMOUNT with code 23, length 10 and accuracy 2 this yields Alter
        // table t add columns( AMOUNT NUMERIC(10,2)) ;, taking NUMERIC as the name registered for
        // 23.
        sb.append("Alter table ");
        sb.append(sqlTableName);
        sb.append(" ");
        sb.append("add columns(");
        sb.append(" ");
        sb.append(item.getFieldname());
        sb.append(" ");
        String newFieldType = getSqlTypeName(item.getDatatype());
        sb.append(newFieldType);
        // A null accuracy is passed as 0, which adds no scale.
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
        // The name appears twice because CHANGE takes the old and new column names, so the name is
        // kept and only the type changes.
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
        return "CREATE INDEX " + indexName + " ON TABLE " + sqlTableName + "(" + fieldName + ")";
    }

    @Override
    public String getConstraintName(String sqlTableName, String constraintType, String fieldName, String dbName) {
        return "";
    }

    @Override
    public String deleteConstrain(String sqlTableName, String constrainName, DataSourceConfig config) {
        return "";
    }

    /**
     * Appends (length) or (length,scale) to a type name already in sb, and leaves sb unchanged in
     * every other case.
     */
    public void isAppendLength(int fieldType, int fieldLength, int bak, StringBuffer sb) {

        // 仅数字类型（21、22、23）追加长度与精度
        if (fieldLength != 0 && (fieldType == 21
                || fieldType == 22
                || fieldType == 23)) {
            // Length must be 1 to 38, so code 23 with length 10 and scale 2 gives (10,2), length
            // 40 adds nothing, and a string code such as 2 never gets a length.
            if (fieldLength > 0 && fieldLength < 39) {
                sb.append("(");
                sb.append(fieldLength);
                // A scale of 0 gives only the length, e.g. (10).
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
        // Unlike addColumn and editColumn, this statement has no trailing semicolon.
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

    @Override
    public SqlType getSqlType(int typeCode) {
        // 31 为日期类型
        if (typeCode == 31) {
            // A new DateNoTimeSqlType is created on each call for code 31; every other code goes
            // to Database.getSqlType.
            return new DateNoTimeSqlType();
        }
        else {
            return super.getSqlType(typeCode);
        }
    }
}
