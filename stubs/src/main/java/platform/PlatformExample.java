package platform;

import java.io.File;
import java.lang.annotation.Annotation;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.quaralia.core.grammar.Record;
import com.quaralia.database.jdbc.config.EpointDataSource;
import com.quaralia.database.jdbc.config.IDataSourceConfigHelper;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.database.jdbc.database.Database;
import com.quaralia.database.peisistence.datadefine.impl.model.TableStructure;

/**
 * stubs: the web platform's part for the library's plug-ins, not the platform itself. It loads the
 * plug-ins by their annotations the way the platform does and calls them as the platform would.
 *
 *   datasource &lt;jdbc url&gt;   the @EpointDataSource helper that answers the URL, and its dialect
 */
public class PlatformExample
{
    public static void main(String[] args) throws Exception {
        if (args.length >= 2 && "datasource".equals(args[0])) {
            datasource(args[1]);
        }
        else {
            System.out.println("usage: datasource <jdbc url>");
            System.exit(2);
        }
    }

    private static void datasource(String url) throws Exception {
        for (Class<?> cls : scan("com/quaralia/database/jdbc/extern/", EpointDataSource.class)) {
            IDataSourceConfigHelper helper = (IDataSourceConfigHelper) cls.getDeclaredConstructor().newInstance();
            DataSourceConfig ds = new DataSourceConfig(url, "user", "pwd");
            String[] info = helper.analysisURL(url, ds);
            if (info == null) {
                continue;
            }
            System.out.println("identity=" + helper.getIdentity() + " name=" + helper.getName());
            System.out.println("driver=" + helper.getDriver());
            System.out.println("server=" + info[0] + " database=" + info[1]);
            System.out.println("url=" + helper.getUrl(info[0], info[1]));
            System.out.println("dsType=" + ds.getDsType() + " closeAuto=" + ds.isCloseAuto() + " poolPreparedStatements="
                    + ds.isPoolPreparedStatements() + " connectionProperties=" + ds.getConnectionProperties()
                    + " username=" + ds.getUsername());
            Database db = helper.getDBHelper(ds);
            System.out.println("page=" + db.getLimitString("select * from T", true, 10));
            System.out.println("tableExists=" + db.isExistTable("T", info[1]));
            TableStructure column = new TableStructure();
            column.setFieldname("price");
            column.setDatatype(23);
            column.setFieldlength(10);
            column.setAccuracy(2);
            System.out.println("addColumn=" + db.addColumn("T", column));
            System.out.println("editColumn=" + db.editColumn("T", column));
            System.out.println("index=" + db.createIndex("idx_t_price", null, "T", "price"));
            if ("phoenix".equals(helper.getIdentity()) || "presto".equals(helper.getIdentity())) {
                Record record = new Record("T");
                record.set("id", 1).set("price", 9.5);
                List<Object> paras = new ArrayList<Object>();
                List<String> names = new ArrayList<String>();
                System.out.println("save=" + db.forDbSave(null, record, paras, names) + " params=" + paras);
            }
            return;
        }
        System.out.println("no data source helper answers " + url);
    }

    /**
     * The classes under a package folder of the library that carry the annotation.
     */
    static List<Class<?>> scan(String folder, Class<? extends Annotation> annotation) throws Exception {
        List<String> names = new ArrayList<String>();
        URL location = annotation.getProtectionDomain().getCodeSource().getLocation();
        File file = new File(location.toURI());
        if (file.isDirectory()) {
            collect(new File(file, folder), folder, names);
        }
        else {
            try (JarFile jar = new JarFile(file)) {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                    String name = e.nextElement().getName();
                    if (name.startsWith(folder) && name.endsWith(".class")) {
                        names.add(name);
                    }
                }
            }
        }
        Collections.sort(names);
        List<Class<?>> result = new ArrayList<Class<?>>();
        for (String name : names) {
            Class<?> cls = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'));
            if (cls.isAnnotationPresent(annotation)) {
                result.add(cls);
            }
        }
        return result;
    }

    private static void collect(File dir, String path, List<String> names) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                collect(files[i], path + files[i].getName() + "/", names);
            }
            else if (files[i].getName().endsWith(".class")) {
                names.add(path + files[i].getName());
            }
        }
    }
}
