package weaver.monitor.robot.server.action;

import java.io.File;

import weaver.monitor.robot.server.entity.FileAccessCheckResponse;

/**
 * Tells whether the robot's user may read, write and run a path.
 */
public class FileAccessHelper {

    public static FileAccessCheckResponse check(String filePath) {
        FileAccessCheckResponse response = new FileAccessCheckResponse();
        response.setPath(filePath);
        response.setRobotUser(FilePermissionHelper.getOwner());
        File file = new File(filePath);
        response.setExists(file.exists());
        if (!file.exists()) {
            response.setMessage("文件不存在");
            return response;
        }
        response.setDirectory(file.isDirectory());
        response.setReadable(file.canRead());
        response.setWritable(file.canWrite());
        response.setExecutable(file.canExecute());
        try {
            response.setOwner(FilePermissionHelper.getOwnerForPath(filePath));
        } catch (Exception e) {
            response.setMessage("获取文件属主失败：" + e.getMessage());
        }
        return response;
    }
}
