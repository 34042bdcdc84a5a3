/*
 * Tests Hadoop's servlet-startup hook and its resource reader, using the deploy and classes
 * folders that ClassPathUtil reports. The first test checks that contextInitialized copies
 * winutils.exe from the classes folder into tmp/hadoop/bin under the deploy path and points
 * hadoop.home.dir there, without overwriting an existing file or a preset property. The second
 * test reads a resource from a folder, from a jar path and from a class packed in a jar, and
 * expects null when the entry is absent. clean removes the files and the property after each test,
 * so tests do not see each other's state.
 */
package com.quaralia.bigdata;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.quaralia.core.utils.classpath.ClassPathUtil;

/**
 * Hadoop as the servlet listener a container starts, and its resource reading.
 */
class HadoopListenerTest
{
    private final File winutils = new File(ClassPathUtil.getDeployWarPath() + "tmp/hadoop/bin/winutils.exe");

    private final File classpathWinutils = new File(ClassPathUtil.getClassesPath() + "winutils.exe");

    @AfterEach
    void clean() {
        System.clearProperty("hadoop.home.dir");
        winutils.delete();
        classpathWinutils.delete();
    }

    @Test
    void startUpSetsHadoopHomeAndKeepsWhatExists() throws Exception {
        System.clearProperty("hadoop.home.dir");
        // The 1, 2, 3 marker proves that the deploy copy came from this classes-folder file.
        Files.write(classpathWinutils.toPath(), new byte[] {1, 2, 3 });
        // The hook is called with a null event, so it must not depend on the servlet context.
        new Hadoop().contextInitialized(null);
        assertEquals(ClassPathUtil.getDeployWarPath() + "tmp/hadoop/", System.getProperty("hadoop.home.dir"));
        assertArrayEquals(new byte[] {1, 2, 3 }, Files.readAllBytes(winutils.toPath()));

        // an existing winutils.exe is kept
        Files.write(winutils.toPath(), new byte[] {9 });
        // The property is cleared so the copy step runs again; the 9 marker must survive it.
        System.clearProperty("hadoop.home.dir");
        new Hadoop().contextInitialized(null);
        assertArrayEquals(new byte[] {9 }, Files.readAllBytes(winutils.toPath()));

        // a set hadoop.home.dir is kept
        System.setProperty("hadoop.home.dir", "/opt/hadoop");
        new Hadoop().contextInitialized(null);
        assertEquals("/opt/hadoop", System.getProperty("hadoop.home.dir"));
    }

    @Test
    void readsResourcesFromFoldersAndJars(@TempDir Path dir) throws Exception {
        byte[] settings = Files.readAllBytes(new File(ClassPathUtil.getClassesPath() + "eiAnalyse.properties").toPath());
        assertArrayEquals(settings, Hadoop.getResCotnet(Hadoop.class, "/eiAnalyse.properties"));
        assertNull(Hadoop.getResCotnet(Hadoop.class, "/missing.txt"));

        File jar = dir.resolve("res.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("conf/a.txt"));
            // The entry starts with a UTF-8 byte order mark (EF BB BF), and expecting just "ab"
            // shows that the reader strips it.
            out.write(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'a', 'b' });
        }
        assertArrayEquals("ab".getBytes(), Hadoop.getResCotnet(jar.getAbsolutePath(), "conf/a.txt"));
        assertNull(Hadoop.getResCotnet(jar.getAbsolutePath(), "conf/none.txt"));

        // a class that lives in a jar: its own class file comes back from the jar
        String entry = "org/apache/log4j/Logger.class";
        // Finds the jar holding log4j's Logger through its code source, so the expected bytes are
        // read straight from that jar.
        String jarPath = org.apache.log4j.Logger.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        try (JarFile lib = new JarFile(jarPath)) {
            byte[] expected = lib.getInputStream(lib.getJarEntry(entry)).readAllBytes();
            assertArrayEquals(expected, Hadoop.getResCotnet(org.apache.log4j.Logger.class, "/" + entry));
        }
    }
}
