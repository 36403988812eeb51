import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.elasticsearch.common.logging.LogConfigurator;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.env.Environment;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;

/**
 * Does the host's part of a start, and no more: no launcher of Elasticsearch is served, so this starts one real
 * Elasticsearch 8.14.3 node on 127.0.0.1 from a home laid out by the build (target/es-home: lib/, modules/, plugins/).
 * The plug-in is loaded by the node from plugins/ as Elasticsearch installs plug-ins.
 *
 * usage: java --module-path HOME/lib --add-modules ALL-MODULE-PATH start/Start.java HOME [HTTP_PORT]
 */
public class Start {
    public static void main(String[] args) throws Exception {
        Path home = Path.of(args[0]).toAbsolutePath();
        String port = args.length > 1 ? args[1] : "9200";
        Files.createDirectories(home.resolve("config"));
        Settings settings = Settings.builder()
            .put("path.home", home.toString())
            .put("path.data", home.resolve("data").toString())
            .put("path.logs", home.resolve("logs").toString())
            .put("node.name", "siren-node")
            .put("cluster.name", "siren")
            .put("discovery.type", "single-node")
            .put("network.host", "127.0.0.1")
            .put("http.port", port)
            // this one node runs the JDBC connector's jobs
            .put("node.attr.connector.jdbc", true)
            .build();
        LogConfigurator.configureESLogging();
        LogConfigurator.configureWithoutConfig(settings);
        Environment environment = InternalSettingsPreparer.prepareEnvironment(settings, Map.of(), home.resolve("config"),
            () -> "siren-node");
        Node node = new Node(environment);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }));
        node.start();
        System.out.println("node started: http://127.0.0.1:" + port);
        // the node's threads are daemons: keep the main thread alive
        Thread.currentThread().join();
    }
}
