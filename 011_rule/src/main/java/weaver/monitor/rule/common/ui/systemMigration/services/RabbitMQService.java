package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;

/**
 * The RabbitMQ of a migration: its definitions (users, vhosts, exchanges, queues, bindings) as the
 * management API exports them.
 */
public class RabbitMQService {

    /**
     * Saves the definitions of the RabbitMQ whose management API is at rabbitMQUrl into file.
     */
    public static boolean bakRabbitMQ(String rabbitMQUrl, String username, String password, String fileName, File file) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(rabbitMQUrl + "/api/definitions"))
                    .timeout(Duration.ofSeconds(60))
                    .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)))
                    .GET().build();
            HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                SystemMigrationLogger.info("RabbitMq数据导出失败:" + fileName + "," + response.statusCode());
                return false;
            }
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), response.body().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            SystemMigrationLogger.info("RabbitMq数据导出异常:" + fileName + "," + e);
            return false;
        }
    }
}
