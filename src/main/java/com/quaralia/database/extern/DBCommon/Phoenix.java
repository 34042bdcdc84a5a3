/*
 * Supplies the SQL dialect for Phoenix tables. The constructor maps the framework's column type
 * codes to Phoenix type names, and the overrides build table lookup, DDL, paging and upsert
 * statements as strings for a caller to run. Each getInstance call returns one shared instance.
 * Each call also keeps hbase-site.xml in the classes directory in step with whether krb5.conf and
 * user.keytab are present there. The static dialect and isloged fields are the only shared state,
 * and methods returning an empty string or null yield no statement for that operation.
 */
package com.quaralia.database.extern.DBCommon;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.DbKit;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.database.jdbc.database.Database;
import com.quaralia.database.peisistence.datadefine.impl.model.TableStructure;
import com.quaralia.graphfactory.gesimpl.ConfigUtils;

import java.util.List;
import java.util.Map;

/**
 * phoenix 数据库
 * 
 */
public class Phoenix extends Database
{
    /**
     * Created on the first getInstance call and returned unchanged by every later call.
     */
    private static Database dialect;

    /**
     * Set once hbase-site.xml has been written and never cleared here, so the file is generated at
     * most once per class load, even if the deleting branch runs in between.
     */
    private static boolean isloged = false;

    /**
     * The instance is created before any file handling, so the same object is returned whichever
     * branch below runs.
     */
    public static Database getInstance(String userName, String password) {
        if (dialect == null) {
            dialect = new Phoenix();
        }

        // 存在 kerberos 认证文件时生成 hbase-site.xml
        String confpath = ClassPathUtil.getClassesPath();

        // Both credential files must be present; if either is absent, the generated file is
        // removed instead.
        if (FileManagerUtil.isExist(confpath + "krb5.conf", false)
                && FileManagerUtil.isExist(confpath + "user.keytab", false)) {

            if (!isloged) {
                String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
                content += "<configuration>";
                // The eiAnalyse key is read first; the second key is consulted only when this one
                // is blank, so at most one property string is used.
                String phoenixproperty = ConfigUtils.getConfigValue("eiAnalyse", "phoenixproperty");
                if (StringUtil.isNotBlank(phoenixproperty)) {
                    // The string packs pairs as name$value joined by #. For example, a$1#b$2
                    // becomes a</name><value>1</value></property><property><name>b</name><value>2
                    // after the two replacements, and the outer wrapper completes both property
                    // elements. The $ is escaped because replaceAll takes a regular expression.
                    content += "<property><name>" + phoenixproperty.replaceAll("\\$", "</name><value>")
                            .replaceAll("#", "</value></property><property><name>") + "</value></property>";
                }
                else {
                    phoenixproperty = ConfigUtils.getConfigValue("epointframe", "phoenixproperty");
                    if (StringUtil.isNotBlank(phoenixproperty)) {
                        content += "<property><name>" + phoenixproperty.replaceAll("\\$", "</name><value>")
                                .replaceAll("#", "</value></property><property><name>") + "</value></property>";
                    }
                }
                // 配置hbase.master.kerberos.principal
                String hbasemasterprincipal = ConfigUtils.getConfigValue("epointframe",
                        "hbase.master.kerberos.principal");
                // A blank setting falls back to a built-in principal, so the block below always
                // adds both the master and the regionserver principal properties with the same
                // value.
                if (StringUtil.isBlank(hbasemasterprincipal)) {
                    hbasemasterprincipal = "hbase/_HOST@EXAMPLE";
                }
                if (StringUtil.isNotBlank(hbasemasterprincipal)) {
                    content += "<property><name>hbase.master.kerberos.principal</name><value>" + hbasemasterprincipal
                            + "</value></property>";
                    content += "<property><name>hbase.regionserver.kerberos.principal</name><value>"
                            + hbasemasterprincipal + "</value></property>";
                }
                // The authentication mode is fixed and this append also closes the configuration
                // element, so it must stay the last addition before the write.
                content += "<property><name>hbase.security.authentication</name><value>kerberos</value></property></configuration>";
                // Writes into the same directory in which the two credential files were found.
                FileManagerUtil.writeContentToFile(confpath, "hbase-site.xml", content);
                isloged = true;
            }
        }
        else {
            // 删除hbase-site.xml
            if (FileManagerUtil.isExist(confpath + "/hbase-site.xml", false)) {
                FileManagerUtil.deleteFile(confpath + "/hbase-site.xml");
            }
        }

        return dialect;
    }

    /**
     * Each registerType call links a framework type code (first argument) with a second code and
     * the type name used in DDL. Several second codes share one framework code and name, and
     * addColumn and editColumn pass only the framework code to getSqlTypeName.
     */
    private Phoenix() {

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

        // Codes 21 to 23 are the only ones for which isAppendLength writes a length and scale.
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
     * The limit is not inlined; the caller binds it, plus the offset when hasOffset is true, to
     * the placeholders. For example, select * from t with an offset becomes select * from t limit
     * ? offset ?.
     */
    @Override
    public String getLimitString(String sql, boolean hasOffset, int limit) {
        return sql + (hasOffset ? " limit ? offset ?" : " limit ?");
    }

    /**
     * The name is quoted as given, without the asterisks that getAllTableName adds.
     */
    @Override
    public String isExistTable(String tableName, String dbName) {
        String sql = "show tables like " + "'" + tableName + "' ;";
        return sql;
    }

    /**
     * Wraps the name in * on both sides; for user this gives show tables like '*user*';.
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
     * Matching is exact and case-sensitive: PRIMARY KEY or any other text yields null, and a null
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
     * With table T, fieldname F, datatype 23 (registered as NUMERIC), length 10 and accuracy 2,
     * this returns Alter table T add columns( F NUMERIC(10,2)) ;. A null accuracy is passed as 0,
     * which drops the scale part.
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
        // The field name is written twice, as old and new name, so the statement keeps the name
        // and only restates the type.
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
     * The strict bounds admit lengths 1 through 38. Negative lengths, or lengths of 39 and above,
     * add nothing. A bak of 0 leaves only the length, for example (12) rather than (12,4).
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
     * Returned as true whether getLimitString emitted one placeholder or two.
     */
    @Override
    public boolean bindLimitParametersInReverseOrder() {
        return true;
    }

    /**
     * Builds upsert into table(col, ...) values(?, ...), appending each value to paras and each
     * column name to paramNames in record iteration order. For a record {id=1, name=a}, this gives
     * upsert into t(id, name) values(?, ?) with paras [1, a].
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends Record> String forDbSave(Map<String, Integer> fieldType, T record, List<Object> paras,
            List<String> paramNames) {
        StringBuilder sql = new StringBuilder();
        String tableName = DbKit.getSqlTableName(record);
        sql.append("upsert into ");
        sql.append(tableName).append('(');
        StringBuilder temp = new StringBuilder();
        temp.append(") values(");
        boolean filter = true;
        // A null or empty fieldType turns filtering off, so every record entry becomes a column.
        // Otherwise only keys whose upper-case form is a fieldType key are kept.
        if (fieldType == null || fieldType.isEmpty()) {
            filter = false;
        }

        for (Map.Entry<String, Object> e : record.entrySet()) {
            if (filter) {
                if (fieldType.containsKey(e.getKey().toUpperCase())) {
                    // The separator depends on paras.size(), so paras must be empty on entry or
                    // the first column gets a leading comma. If no entry is kept, the result is
                    // upsert into t() values().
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

    /**
     * Returns the save statement unchanged, since upsert writes the row whether or not it already
     * exists.
     */
    @Override
    public <T extends Record> String forDbUpdate(Map<String, Integer> fieldType, T record, List<Object> paras,
            List<String> paramNames, Object split) {
        return forDbSave(fieldType, record, paras, paramNames);
    }

    /**
     * Returns null instead of SQL, as do the comment and column lookups that follow.
     */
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

}
