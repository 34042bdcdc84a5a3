package platform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import com.quaralia.bigdata.Hadoop;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.hadoop.EpointHBaseUtil;
import com.quaralia.database.jdbc.config.EpointDataSource;
import com.quaralia.database.jdbc.config.IDataSourceConfigHelper;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.database.jdbc.database.Database;
import com.quaralia.database.peisistence.datadefine.impl.model.TableStructure;
import com.quaralia.frame.service.attach.api.EpointAttach;
import com.quaralia.frame.service.attach.api.IAttach;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;

/**
 * stubs: the web platform's part for the library's plug-ins, not the platform itself. It loads the
 * plug-ins by their annotations the way the platform does and calls them as the platform would.
 *
 *   datasource &lt;jdbc url&gt;   the @EpointDataSource helper that answers the URL, and its dialect
 *   attach &lt;identity&gt; &lt;connection string&gt;   an @EpointAttach storage: add, get, update, rename, delete
 *   listener   the servlet listener's start-up, as a container runs it
 */
public class PlatformExample
{
    public static void main(String[] args) throws Exception {
        if (args.length >= 2 && "datasource".equals(args[0])) {
            datasource(args[1]);
        }
        else if (args.length >= 3 && "attach".equals(args[0])) {
            attach(args[1], args[2]);
        }
        else if (args.length >= 1 && "listener".equals(args[0])) {
            // Each ServletContext call answers null here, where a servlet container returns the
            // web application's real attributes, paths and parameters.
            ServletContext context = (ServletContext) Proxy.newProxyInstance(PlatformExample.class.getClassLoader(),
                    new Class<?>[] {ServletContext.class }, (proxy, method, margs) -> null);
            new Hadoop().contextInitialized(new ServletContextEvent(context));
            System.out.println("hadoop.home.dir=" + System.getProperty("hadoop.home.dir"));
        }
        else {
            System.out.println("usage: datasource <jdbc url> | attach <identity> <connection string> | listener");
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

    private static void attach(String identity, String connection) throws Exception {
        for (Class<?> cls : scan("com/quaralia/basic/bizlogic/base/attach/extern/", EpointAttach.class)) {
            IAttach attach = (IAttach) cls.getConstructor(DataSourceConfig.class)
                    .newInstance(new DataSourceConfig(connection, null, null));
            if (!identity.equals(attach.getIdentity())) {
                continue;
            }
            if (connection.startsWith("jdbc:phoenix:")) {
                // the platform's set-up creates the HBase attachment table
                EpointHBaseUtil util = EpointHBaseUtil.getInstance(connection);
                util.createTable("Attach_Storage");
                util.close();
            }
            String guid = UUID.randomUUID().toString();
            FrameAttachStorage storage = new FrameAttachStorage();
            storage.setAttachGuid(guid);
            storage.setAttachFileName("example.txt");
            storage.setContent(new ByteArrayInputStream("first content".getBytes(StandardCharsets.UTF_8)));
            System.out.println("added path=" + attach.addAttach(storage));
            FrameAttachInfo info = new FrameAttachInfo();
            info.setAttachGuid(guid);
            info.setAttachStorageGuid(guid);
            info.setAttachFileName("example.txt");
            info.setFilePath(storage.getFilePath());
            System.out.println("content=" + read(attach.getAttach(info).getContent()));
            attach.updateAttach(info, new ByteArrayInputStream("second content".getBytes(StandardCharsets.UTF_8)));
            System.out.println("updated content=" + read(attach.getAttach(info).getContent()));
            CommonDao dao = CommonDao.getInstance();
            dao.execute("insert into frame_attachinfo(attachguid, attachfilename, filepath) values(?, ?, ?)",
                    new Object[] {guid, "example.txt", info.getFilePath() });
            dao.close();
            attach.reNameAttach(info, "renamed.txt");
            System.out.println("renamed path=" + info.getFilePath());
            System.out.println("deleted=" + attach.deleteAttach(info));
            return;
        }
        System.out.println("no attachment storage " + identity);
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = is.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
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
