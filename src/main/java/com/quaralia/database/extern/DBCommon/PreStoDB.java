/*
 * Supplies the SQL dialect for PrestoDB. The constructor maps framework column type codes to type
 * names, and the overrides build table lookup, DDL, paging and insert statements as strings for a
 * caller to run. getInstance lazily creates one shared instance held in a static field and has no
 * side effects. The statements match those of the Phoenix dialect except for the plain insert and
 * the comma-separated limit. Methods returning an empty string or null yield no statement.
 */
package com.quaralia.database.extern.DBCommon;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.DbKit;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.database.jdbc.database.Database;
import com.quaralia.database.peisistence.datadefine.impl.model.TableStructure;

import java.util.List;
import java.util.Map;

/**
 * PrestoDB 数据库
 * 
 */
public class PreStoDB extends Database
{
    /**
     * Filled on the first getInstance call; every later call returns the same object.
     */
    private static Database dialect;

    public static Database getInstance() {
        if (dialect == null) {
            dialect = new PreStoDB();
        }
        return dialect;
    }

    /**
     * The first argument of each registerType call is the framework type code that addColumn and
     * editColumn pass to getSqlTypeName. Several second codes map onto the same framework code and
     * name.
     */
    private PreStoDB() {

        registerType(1, 1, "CHAR");
        registerType(2, -9, "STRING");
        registerType(2, 12, "STRING");
        registerType(2, 1111, "STRING");

        registerType(11, -7, "SMALLINT");
        registerType(11, 5, "SMALLINT");
        // tinyint
        registerType(11, -6, "TINYINT");
        // int
        registerType(12, 4, "INT");
        // bigint
        registerType(13, -5, "BIGINT");

        registerType(21, 6, "FLOAT");
        registerType(21, 7, "FLOAT");
        registerType(22, 8, "DOUBLE PRECISION");
        registerType(23, 2, "NUMERIC");
        registerType(23, 3, "NUMERIC");
        registerType(31, 91, "TIMESTAMP");
        registerType(32, 92, "TIMESTAMP");
        registerType(33, 93, "TIMESTAMP");
        registerType(41, 2005, "LONGTEXT");
        registerType(41, -1, "LONGTEXT");
        registerType(41, 2011, "LONGTEXT");
        registerType(43, -4, "LONGBLOB");
        // varbinary
        registerType(43, -3, "LONGBLOB");
        registerType(43, 2004, "LONGBLOB");
        registerType(61, -2, "LONGBLOB");

    }

    /**
     * The values are not inlined; with an offset, the result is sql limit ?, ? and the caller
     * binds both placeholders, following bindLimitParametersInReverseOrder for their order.
     */
    @Override
    public String getLimitString(String sql, boolean hasOffset, int limit) {
        return sql + (hasOffset ? " limit ?, ?" : " limit ?");
    }

    /**
     * The name is quoted exactly as given, with no wildcards added.
     */
    @Override
    public String isExistTable(String tableName, String dbName) {
        String sql = "show tables like " + "'" + tableName + "' ;";
        return sql;
    }

    /**
     * Surrounds the name with *, so order gives show tables like '*order*';.
     */
    @Override
    public String getAllTableName(String tableName, String[] Columns, boolean HasOrNot, String dbName) {
        String sql = "show tables like " + "'*" + tableName + "*';";
        return sql;
    }

    @Override
    public String getAllViewName(String tableName, String dbName) {
        return "";
    }

    @Override
    public String deleteIndex(String indexName, String sqlTableName) {
        return "DROP INDEX " + indexName + " on " + sqlTableName + "; ";
    }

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
     * Only the exact lower-case phrases are recognised; other text yields null, and a null
     * argument throws NullPointerException.
     */
    @Override
    public String transferConstraintType(String constraintType) {
        if (constraintType.equals("primary key")) {
            return "P";
        }
        else if (constraintType.equals("not null")) {
            return "C";
        }
        else {
            return null;
        }
    }

    /**
     * With table T, fieldname F, datatype 21 (registered as FLOAT), length 8 and a null accuracy,
     * this returns Alter table T add columns( F FLOAT(8)) ;. The null accuracy becomes 0, so no
     * scale is written.
     */
    @Override
    public String addColumn(String sqlTableName, TableStructure item) {
        StringBuffer sb = new StringBuffer();
        sb.append("Alter table ");
        sb.append(sqlTableName);
        sb.append(" ");
        sb.append("add columns(");
        sb.append(" ");
        sb.append(item.getFieldname());
        sb.append(" ");
        String newFieldType = getSqlTypeName(item.getDatatype());
        sb.append(newFieldType);
        isAppendLength(item.getDatatype(), item.getFieldlength(),
                item.getAccuracy() == null ? 0 : item.getAccuracy().intValue(), sb);
        sb.append(") ;");
        return sb.toString();
    }

    @Override
    public String editColumn(String sqlTableName, TableStructure item) {
        StringBuffer sb = new StringBuffer();
        sb.append("Alter table ");
        sb.append(sqlTableName);
        sb.append(" ");
        // CHANGE takes the old and the new column name; repeating the same name keeps it and only
        // restates the type.
        sb.append("CHANGE");
        sb.append(" ");
        sb.append(item.getFieldname());
        sb.append(" ");
        sb.append(item.getFieldname());
        sb.append(" ");
        String newFieldType = getSqlTypeName(item.getDatatype());
        sb.append(newFieldType);
        isAppendLength(item.getDatatype(), item.getFieldlength(),
                item.getAccuracy() == null ? 0 : item.getAccuracy().intValue(), sb);
        sb.append(";");
        return sb.toString();
    }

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
     * Only codes 21 to 23 with a length from 1 to 38 get parentheses; bak is added as the second
     * number only when it is nonzero.
     */
    @Override
    public void isAppendLength(int fieldType, int fieldLength, int bak, StringBuffer sb) {
        // 字段长度不为0（即none长度）
        // 字段类型为浮点型或小数型且其长度在0~39之间的才可以在sql语句中定义其长度
        if (fieldLength != 0 && (fieldType == 21 || fieldType == 22 || fieldType == 23)) {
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

    /**
     * Builds insert into table(col, ...) values(?, ...), appending values to paras and column
     * names to paramNames in record iteration order. A null or empty fieldType keeps every entry;
     * otherwise only keys whose upper-case form is a fieldType key are kept. Separators depend on
     * paras.size(), so paras must be empty on entry. An empty result gives insert into t()
     * values().
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends Record> String forDbSave(Map<String, Integer> fieldType, T record, List<Object> paras,
            List<String> paramNames) {
        StringBuilder sql = new StringBuilder();
        String tableName = DbKit.getSqlTableName(record);
        sql.append("insert into ");
        sql.append(tableName).append('(');
        StringBuilder temp = new StringBuilder();
        temp.append(") values(");
        boolean filter = true;
        if (fieldType == null || fieldType.isEmpty()) {
            filter = false;
        }

        for (Map.Entry<String, Object> e : record.entrySet()) {
            if (filter) {
                if (fieldType.containsKey(e.getKey().toUpperCase())) {
                    if (paras.size() > 0) {
                        sql.append(", ");
                        temp.append(", ");
                    }
                    sql.append(e.getKey());
                    paramNames.add(e.getKey());
                    temp.append("?");
                    paras.add(e.getValue());
                }
            }
            else {
                if (paras.size() > 0) {
                    sql.append(", ");
                    temp.append(", ");
                }
                sql.append(e.getKey());
                paramNames.add(e.getKey());
                temp.append("?");
                paras.add(e.getValue());
            }
        }
        return sql.append(temp.toString()).append(")").toString();
    }

    @Override
    public String deleteColumn(String sqlTableName, String fieldName) {
        return "alter table " + sqlTableName + " drop column " + fieldName;
    }

    @Override
    public String getScheme(DataSourceConfig dsfg) {
        return null;
    }

    @Override
    public String getScheme(String dbname) {
        return null;
    }

    @Override
    public String getPK(String sqlTableName, String dbName) {
        return null;
    }

    /**
     * Answers true whether getLimitString produced one placeholder or two.
     */
    @Override
    public boolean bindLimitParametersInReverseOrder() {
        return true;
    }

    @Override
    public String getDbInstance(DataSourceConfig config) {
        return null;
    }

    @Override
    public String updateTableComments(String tableName, String comment, String schema) {
        return null;
    }

    @Override
    public String updateTableColComments(String tableName, String comment, String schema, String colName) {
        return null;
    }

    @Override
    public String getTableColComments(String tableName, String schema, String columnName) {
        return null;
    }

    @Override
    public String getTableComments(String tableName, String schema) {
        return null;
    }

    @Override
    public String getTableColumnByTableName(String tableName, String schema) {
        return null;
    }

    /**
     * Answers false for every statement.
     */
    @Override
    public boolean isCloseStatement() {
        return false;
    }

}
