package weaver.monitor.rule.common.util;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.artifactory.client.Artifactory;
import org.jfrog.artifactory.client.ArtifactoryClientBuilder;

/**
 * Artifactory through its Java client: the client of an address and account, and the upload of a
 * file to a path of a repository.
 */
public class ArtifactoryUtil {

    /**
     * The client of the Artifactory at url (e.g. http://host:8081/artifactory); null when no url is set.
     */
    public static Artifactory createArtifactory(String username, String password, String url) {
        if (StringUtils.isBlank(url)) {
            return null;
        }
        return ArtifactoryClientBuilder.create().setUrl(url).setUsername(username).setPassword(password).build();
    }

    /**
     * Puts the file at filePath to targetPath of the repository; the uploaded item as Artifactory answers it.
     */
    public static org.jfrog.artifactory.client.model.File uploadFile(Artifactory artifactory, String repoName, String targetPath, String filePath) {
        return artifactory.repository(repoName).upload(targetPath, new File(filePath)).doUpload();
    }
}
