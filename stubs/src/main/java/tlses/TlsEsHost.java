package tlses;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * stubs: Debian's nginx in front of the Elasticsearch node (the es host), serving TLS with a
 * self-signed certificate made at start and asking for basic auth, as a hosted Elasticsearch does.
 * Its config is stubs/nginx/nginx.conf. The certificate's trust store is named on the READY line.
 * Arguments: [TLS port, default 9443] [ES port, default 9200] [user, default esuser] [password,
 * default espassword].
 */
public class TlsEsHost
{
    public static void main(String[] args) throws Exception {
        String port = args.length > 0 ? args[0] : "9443";
        String upstream = args.length > 1 ? args[1] : "9200";
        String user = args.length > 2 ? args[2] : "esuser";
        String password = args.length > 3 ? args[3] : "espassword";
        File dir = Files.createTempDirectory("tls-es-host").toFile();
        // nginx's workers read the password file
        dir.setReadable(true, false);
        dir.setExecutable(true, false);
        run(dir, "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30", "-subj", "/CN=localhost",
                "-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1", "-keyout", "key.pem", "-out", "cert.pem");
        String hash = run(dir, "openssl", "passwd", "-apr1", password).trim();
        Files.write(new File(dir, "htpasswd").toPath(), (user + ":" + hash + "\n").getBytes(StandardCharsets.UTF_8));
        run(dir, System.getProperty("java.home") + "/bin/keytool", "-importcert", "-noprompt", "-alias", "es", "-file",
                "cert.pem", "-storetype", "PKCS12", "-keystore", "trust.p12", "-storepass", "changeit");
        String conf = new String(Files.readAllBytes(Paths.get("nginx/nginx.conf")), StandardCharsets.UTF_8)
                .replace("@DIR@", dir.getAbsolutePath()).replace("@PORT@", port).replace("@UPSTREAM@", upstream);
        File confFile = new File(dir, "nginx.conf");
        Files.write(confFile.toPath(), conf.getBytes(StandardCharsets.UTF_8));
        Process nginx = new ProcessBuilder("nginx", "-c", confFile.getAbsolutePath(), "-p", dir.getAbsolutePath(),
                "-g", "daemon off;").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(nginx::destroy));
        Thread.sleep(1000);
        if (!nginx.isAlive()) {
            System.exit(1);
        }
        System.out.println("READY host=localhost:" + port + " truststore=" + new File(dir, "trust.p12").getAbsolutePath()
                + " user=" + user + " password=" + password);
        nginx.waitFor();
    }

    private static String run(File dir, String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", cmd) + ": " + out);
        }
        return out;
    }
}
