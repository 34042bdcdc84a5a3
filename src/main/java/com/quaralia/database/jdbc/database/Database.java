/*
 * Base class for SQL dialects. It keeps a per-dialect table of type names keyed by field-type
 * group, picks how each group's column is read from a ResultSet, and builds insert and update
 * statements from a Record's entries. Subclasses register their type names and supply the
 * dialect-specific text through the abstract methods.
 */
package com.quaralia.database.jdbc.database;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.quaralia.core.grammar.Record;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.database.jdbc.sqltype.DateSqlType;
import com.quaralia.database.jdbc.sqltype.SqlType;
import com.quaralia.database.peisistence.datadefine.impl.model.TableStructure;

/**
 * 数据库方言基类。字段类型分组：1定长字符、2变长字符、11小整数、12整数、13长整数、21单精度、22双精度、
 * 23数值、31日期、32时间、33时间戳、41大文本、43及61二进制
 */
public abstract class Database
{
    /**
     * 分组 -> 该分组登记的第一个类型名
     */
    private final Map<Integer, String> typeNames = new HashMap<Integer, String>();

    /**
     * 登记字段类型：分组、java.sql.Types代码与数据库类型名；一个分组可登记多个代码，类型名取第一次登记的
     */
    protected void registerType(int group, int sqlType, String name) {
        // The first registration for a group wins: registering group 2 as "varchar" and then as
        // "nvarchar" keeps "varchar".
        if (!typeNames.containsKey(group)) {
            typeNames.put(group, name);
        }
    }

    /**
     * 分组对应的数据库类型名，未登记时为null
     */
    public String getSqlTypeName(int group) {
        // Groups that were never registered give null, so callers must handle dialects that lack a
        // group.
        return typeNames.get(group);
    }

    /**
     * 分组对应的取值方式
     */
    public SqlType getSqlType(int group) {
        switch (group) {
            case 11:
                // getShort, getInt, getLong and getDouble return 0 for SQL NULL, so getObject is
                // checked first to keep null distinct from zero.
                return (rs, i) -> rs.getObject(i) == null ? null : rs.getShort(i);
            case 12:
                return (rs, i) -> rs.getObject(i) == null ? null : rs.getInt(i);
            case 13:
                return (rs, i) -> rs.getObject(i) == null ? null : rs.getLong(i);
            case 21:
            case 22:
                return (rs, i) -> rs.getObject(i) == null ? null : rs.getDouble(i);
            case 23:
                // getBigDecimal already returns null for SQL NULL, so no check is needed.
                return (rs, i) -> rs.getBigDecimal(i);
            case 31:
            case 32:
            case 33:
                // A new reader is created on each call.
                return new DateSqlType();
            case 43:
            case 61:
                return (rs, i) -> rs.getBytes(i);
            default:
                // Groups 1, 2 and 41, and any unknown group, are read as strings.
                return (rs, i) -> rs.getString(i);
        }
    }

    /**
     * 分页参数是否倒序绑定
     */
    public boolean bindLimitParametersInReverseOrder() {
        return false;
    }

    /**
     * 执行后是否关闭Statement
     */
    public boolean isCloseStatement() {
        return true;
    }

    /**
     * 按字段类型在类型名后追加长度与精度
     */
    public abstract void isAppendLength(int fieldType, int fieldLength, int bak, StringBuffer sb);

    /**
     * 新增记录的SQL：insert into 表(字段...) values(?...)，fieldType非空时只取其中（大写）存在的字段
     */
    public <T extends Record> String forDbSave(Map<String, Integer> fieldType, T record, List<Object> paras,
            List<String> paramNames) {
        // paras and paramNames are appended in step, so index i of each list matches the i-th ? in
        // the statement.
        StringBuilder sql = new StringBuilder("insert into ").append(record.getSqlTableName()).append('(');
        StringBuilder values = new StringBuilder(") values(");
        for (Map.Entry<String, Object> e : record.entrySet()) {
            // fieldType keys are compared in upper case, while record keys are lower case. With
            // fieldType {NAME}, a record {name="a", age=3} gives "insert into t(name) values(?)",
            // paras ["a"] and paramNames ["name"]. A null or empty fieldType keeps every entry.
            if (fieldType != null && !fieldType.isEmpty() && !fieldType.containsKey(e.getKey().toUpperCase())) {
                continue;
            }
            // The separator is decided from paramNames, so the list must be empty on entry or the
            // column list starts with a comma.
            if (!paramNames.isEmpty()) {
                sql.append(", ");
                values.append(", ");
            }
            sql.append(e.getKey());
            values.append('?');
            paramNames.add(e.getKey());
            paras.add(e.getValue());
        }
        return sql.append(values).append(')').toString();
    }

    /**
     * 修改记录的SQL：update 表 set 字段=?... where 主键=?，split为主键字段名
     */
    public <T extends Record> String forDbUpdate(Map<String, Integer> fieldType, T record, List<Object> paras,
            List<String> paramNames, Object split) {
        // split is turned into text, so a null split becomes the column name "null".
        String key = String.valueOf(split);
        StringBuilder sql = new StringBuilder("update ").append(record.getSqlTableName()).append(" set ");
        boolean first = true;
        for (Map.Entry<String, Object> e : record.entrySet()) {
            // The key column is left out of the set list whatever its case.
            if (e.getKey().equalsIgnoreCase(key) || (fieldType != null && !fieldType.isEmpty()
                    && !fieldType.containsKey(e.getKey().toUpperCase()))) {
                continue;
            }
            sql.append(first ? "" : ", ").append(e.getKey()).append("=?");
            first = false;
            paramNames.add(e.getKey());
            paras.add(e.getValue());
        }
        // The key value is bound last, matching the ? in the where clause. record.get lower-cases
        // the key, so split "ID" still finds the value stored under "id". A record {id=1,
        // name="a"} with split "id" gives "update t set name=? where id=?" and paras ["a", 1].
        paramNames.add(key);
        paras.add(record.get(key));
        return sql.append(" where ").append(key).append("=?").toString();
    }

    /**
     * Each remaining abstract method returns a String that a subclass builds for its own database
     * from the arguments.
     */
    public abstract String getLimitString(String sql, boolean hasOffset, int limit);

    public abstract String isExistTable(String tableName, String dbName);

    public abstract String getAllTableName(String tableName, String[] Columns, boolean HasOrNot, String dbName);

    public abstract String getAllViewName(String tableName, String dbName);

    public abstract String deleteIndex(String indexName, String sqlTableName);

    public abstract String isExistThisIndex(String sqlTableName, String indexName, String dbName);

    public abstract String createConstraint(String sqlTableName, String fieldName, String constrainName,
            String constraintType, DataSourceConfig config);

    public abstract String transferConstraintType(String constraintType);

    public abstract String addColumn(String sqlTableName, TableStructure item);

    public abstract String editColumn(String sqlTableName, TableStructure item);

    public abstract String createIndex(String indexName, String indexType, String sqlTableName, String fieldName);

    public abstract String getConstraintName(String sqlTableName, String constraintType, String fieldName,
            String dbName);

    public abstract String deleteConstrain(String sqlTableName, String constrainName, DataSourceConfig config);

    public abstract String deleteColumn(String sqlTableName, String fieldName);

    public abstract String getScheme(DataSourceConfig config);

    public abstract String getScheme(String dbName);

    public abstract String getPK(String sqlTableName, String dbName);

    public abstract String getDbInstance(DataSourceConfig config);

    public abstract String updateTableComments(String tableName, String comment, String schema);

    public abstract String updateTableColComments(String tableName, String comment, String schema, String colName);

    public abstract String getTableColComments(String tableName, String schema, String columnName);

    public abstract String getTableComments(String tableName, String schema);

    public abstract String getTableColumnByTableName(String tableName, String schema);
}
