/*
 * Handles POST operations by matching the operation name: building container images, reading
 * compile task state, listing the services that can be compiled, paging ConfigRecord rows, and
 * uploading a jar into one service's WEB-INF/lib. Image builds run at once through DockerUtils on
 * the XC platform. Elsewhere they are submitted to ImageCompileTaskService, and the client reads
 * the task back by id or as the latest one. The services allowed for compiling are the same in the
 * listing and in the compile check: server type E10_MICRO or server name e10-front. A jar upload
 * runs in a fixed order: save to a temp directory, look up the service, copy into lib, clean lower
 * versions, then delete the temp file.
 */
package weaver.monitor.rule.common.ui.control;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

import weaver.monitor.common.ActionType;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.model.BaseException;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.container.service.ImageCompileTaskService;
import weaver.monitor.rule.common.entity.ConfigRecord;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.ConfigRecordMapper;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.util.DockerUtils;
import weaver.monitor.rule.common.util.JarVersionCleaner;
import weaver.monitor.rule.common.util.LoggerUtil;

public class ContainerController extends BaseControl {


    /**
     * Each branch returns an HttpResponse wrapper or throws BaseException. An operation name that
     * matches no branch falls through to a null return at the end.
     */
    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        // 生成镜像操作
        if ("compileImage.json".equals(operation)) {
            // serverIds is a comma-separated id string. The cast needs the body value to be a
            // String or null; any other type throws ClassCastException.
            String serverIds = (String) requestBody.get("serverIds");
            // On XC the build runs inside this request and replies "1" on success or "0" on
            // failure. The task-service path below is skipped entirely.
            if (PlatformConfigHelper.isXC()) {
                List<String> serverIdList = StrUtil.split(serverIds, ",");
                // The static dockerLoading flag is checked before anything else, so a second click
                // during a running build is rejected with this message.
                if (DockerUtils.dockerLoading) {
                    throw new BaseException(500, "当前有任务，请勿重复点击，请等待");
                }
                DockerUtils dockerUtils = new DockerUtils();
                // The selected ids are written into the Docker config before generation, because
                // doGenerateDockerImage takes no id list of its own.
                DockerUtils.updateDockerConfigOnly(serverIdList);
                boolean succ = dockerUtils.doGenerateDockerImage(true);
                if (succ) {
                    return HttpResponse.createInstance("1");
                } else {
                    return HttpResponse.createInstance("0");
                }
            }
            try {
                // Ids are validated and resolved first, so an empty, blank or unsupported id fails
                // before any task is submitted. Whatever submitTask returns is passed to the
                // client unchanged.
                List<ServerInfo> selectedServerInfos = getSelectedCompileServerInfos(serverIds);
                return HttpResponse.createInstance(ImageCompileTaskService.getInstance().submitTask(selectedServerInfos));
            } catch (BaseException exception) {
                throw exception;
            } catch (Exception exception) {
                LoggerUtil.writeErrorLog(exception, "compileImage error");
                // The wrapper message comes from the exception when it has one; otherwise the
                // default submit-failure text is used.
                throw new BaseException("500", resolveErrorMessage(exception), exception);
            }
        } else if ("getCompileImageTask.json".equals(operation)) {
            // A missing taskId becomes "" and is trimmed, so an id of only spaces is also rejected
            // below.
            String taskId = StrUtil.emptyToDefault((String) requestBody.get("taskId"), "").trim();
            if (StrUtil.isBlank(taskId)) {
                throw new BaseException("500", "taskId不能为空");
            }
            return HttpResponse.createInstance(ImageCompileTaskService.getInstance().getTask(taskId));
        } else if ("getLatestCompileImageTask.json".equals(operation)) {
            return HttpResponse.createInstance(ImageCompileTaskService.getInstance().getLatestTask());
        } else if ("getPendingServices.json".equals(operation)) {
            // 获取服务列表
            ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);
            // Only services with type E10_MICRO or the name e10-front stay in the list. This
            // matches isCompileSupportedServer, so every id listed here can pass the compile
            // check.
            List<ServerInfo> allServerInfos = serverInfoManager.getAllServerInfos();
            // 只保留微服务和e10-front服务
            allServerInfos.removeIf(f -> !("E10_MICRO".equals(f.getServertype()) || "e10-front".equals(f.getServerName())));
            JSONArray jsonArray = new JSONArray();
            for (ServerInfo serverInfo : allServerInfos) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("serverId", serverInfo.getId());
                jsonObject.put("serverName", serverInfo.getServerName());
                jsonArray.add(jsonObject);
            }
            return HttpResponse.createInstance(jsonArray);
        } else if ("queryNacosConfig.json".equals(operation)) {
            // currentPage and pageSize must be numeric strings. A missing or non-numeric value
            // makes Integer.valueOf throw NumberFormatException before the query runs.
            Integer currentPage = Integer.valueOf((String) requestBody.get("currentPage"));
            Integer pageSize = Integer.valueOf((String) requestBody.get("pageSize"));
            // Missing filters become empty strings after trimming. Whether an empty filter matches
            // all rows is decided inside queryRecord.
            String dataId = StrUtil.emptyToDefault((String) requestBody.get("dataId"), "").trim();
            String key = StrUtil.emptyToDefault((String) requestBody.get("key"), "").trim();
            String value = StrUtil.emptyToDefault((String) requestBody.get("value"), "").trim();
            JSONArray array = new JSONArray();
            JSONObject obj = new JSONObject();
            ConfigRecordMapper configRecordMapper = new ConfigRecordMapper();
            Map<String, Object> map = null ;
            try {
                 map = configRecordMapper.queryRecord(dataId, key, value, currentPage, pageSize);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "查询 ConfigRecord 表数据失败");
                throw new BaseException("500", "查询 ConfigRecord 表数据失败", e);
            }
            // The query result must hold a "data" list and a "totalSize" value. The reply has the
            // shape {total, data:[{id, dataId, key, value}]}, and configKey and configValue are
            // renamed to key and value.
            List<ConfigRecord> ConfigRecordList = (List<ConfigRecord>) map.get("data");
            for (ConfigRecord configRecord : ConfigRecordList) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", configRecord.getId());
                jsonObject.put("dataId", configRecord.getDataId());
                jsonObject.put("key", configRecord.getConfigKey());
                jsonObject.put("value", configRecord.getConfigValue());
                array.add(jsonObject);
            }
            obj.put("total", map.get("totalSize"));
            obj.put("data", array);
            return HttpResponse.createInstance(obj);
        } else if ("uploadJarFile.json".equals(operation)) {
            LoggerUtil.writeInfoLog("开始执行jar文件上传操作，operation: " + operation);
            try {
                // The file is read from the request attribute "file", while serverId is a normal
                // request parameter.
                MultipartFile multipartFile = (MultipartFile) request.getAttribute("file");
                String serverId = request.getParameter("serverId");
                LoggerUtil.writeInfoLog("获取上传参数 - serverId: " + serverId + ", 文件是否为空: " + (multipartFile == null ? "null" : multipartFile.isEmpty()));

                if (multipartFile == null || multipartFile.isEmpty()) {
                    LoggerUtil.writeInfoLog("文件上传失败：上传的文件为空");
                    throw new BaseException("500", "文件上传失败");
                }

                // 验证文件类型 - 只允许jar文件
                List<String> allowTypeList = Collections.singletonList("jar");
                // 只取文件名部分，防止路径穿越
                String filename = FileNameUtil.getName(StrUtil.emptyToDefault(multipartFile.getOriginalFilename(), ""));
                // The extension is taken from the name part only, so "dir/foo-1.2.jar" gives
                // "foo-1.2.jar" and "jar". The check is case-sensitive, so "foo.JAR" is rejected,
                // and so is a name with no extension, which gives "".
                String type = FileNameUtil.extName(filename);

                LoggerUtil.writeInfoLog("文件类型验证 - 原始文件名: " + multipartFile.getOriginalFilename() + ", 处理后文件名: " + filename + ", 文件扩展名: " + type + ", 文件大小: " + multipartFile.getSize() + " bytes");

                if (!allowTypeList.contains(type)) {
                    LoggerUtil.writeInfoLog("文件类型验证失败：不允许上传的文件类型 " + type + "，仅允许: " + allowTypeList);
                    throw new BaseException("500", "不允许上传的文件类型");
                }
                LoggerUtil.writeInfoLog("文件类型验证通过，开始处理文件上传");

                // 保存文件到临时目录
                File fileUploadPath = new File(ConfigPath.TEMP_DIR_PATH + "upload");
                // The temp copy keeps the uploaded name. A file with the same name already in the
                // temp directory is deleted first so the transfer starts from nothing.
                File uploadFile = new File(fileUploadPath + File.separator + filename);

                LoggerUtil.writeInfoLog("上传路径配置 - 临时上传目录: " + fileUploadPath.getAbsolutePath() + ", 目标文件路径: " + uploadFile.getAbsolutePath());

                try {
                    FileUtil.mkdir(fileUploadPath);
                    LoggerUtil.writeInfoLog("创建上传目录: " + fileUploadPath.getAbsolutePath() + ", 目录是否存在: " + fileUploadPath.exists());

                    // 删除临时目录中已存在的同名文件
                    if (uploadFile.exists()) {
                        LoggerUtil.writeInfoLog("检测到同名文件已存在，准备删除: " + uploadFile.getAbsolutePath());
                        FileUtil.del(uploadFile);
                        LoggerUtil.writeInfoLog("删除同名文件完成，文件是否仍存在: " + uploadFile.exists());
                    }

                    LoggerUtil.writeInfoLog("开始保存上传文件到临时目录");
                    // Existence is checked after transferTo, so a transfer that returns normally
                    // but writes nothing still reports an upload failure.
                    multipartFile.transferTo(uploadFile);

                    if (!uploadFile.exists()) {
                        LoggerUtil.writeInfoLog("文件保存验证失败：文件未成功保存到 " + uploadFile.getAbsolutePath());
                        throw new BaseException("500", "文件上传失败");
                    }

                    LoggerUtil.writeInfoLog("文件成功保存到临时目录，文件大小: " + uploadFile.length() + " bytes");

                } catch (IOException e) {
                    LoggerUtil.writeErrorLog(e, "文件上传过程中发生IO异常: " + e.getMessage());
                    throw new BaseException("500", "文件上传失败");
                }

                // 获取服务信息和安装路径
                LoggerUtil.writeInfoLog("开始获取服务器信息，serverId: " + serverId);
                // A missing serverId parameter arrives as null. Only the first matching server is
                // used. If this lookup fails, the temp copy stays until a later upload with the
                // same name deletes it.
                List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByID(serverId);
                ServerInfo serverInfo = CollUtil.getFirst(serverInfos);

                LoggerUtil.writeInfoLog("服务器信息查询结果 - 找到服务器数量: " + (serverInfos == null ? 0 : serverInfos.size()) + ", 当前服务器信息: " + (serverInfo == null ? "null" : "已找到"));

                if (serverInfo == null) {
                    LoggerUtil.writeInfoLog("服务器信息获取失败：未找到serverId为 " + serverId + " 的服务器数据");
                    throw new BaseException("500", "未找到该服务数据信息");
                }

                // 构建jar包存放路径：installpath/webapps/ROOT/WEB-INF/lib
                String installPath = serverInfo.getInstallPath();
                String originalInstallPath = installPath;
                // The install path is formatted before the paths are built. For example, /opt/svc
                // and foo-1.2.jar give the lib directory /opt/svc/webapps/ROOT/WEB-INF/lib and the
                // target /opt/svc/webapps/ROOT/WEB-INF/lib/foo-1.2.jar.
                installPath = SharedUtility.formatLinuxPath(installPath);
                String targetLib = installPath + "/webapps/ROOT/WEB-INF/lib";
                String targetFile = installPath + "/webapps/ROOT/WEB-INF/lib/" + filename;

                LoggerUtil.writeInfoLog("目标路径构建 - 原始安装路径: " + originalInstallPath + ", 格式化后安装路径: " + installPath + ", 目标lib目录: " + targetLib + ", 目标文件路径: " + targetFile);

                // 检查目标目录是否存在
                File targetLibDir = new File(targetLib);
                // A missing lib directory is created, so the first jar for a new install can still
                // be copied.
                if (!targetLibDir.exists()) {
                    LoggerUtil.writeInfoLog("目标lib目录不存在，尝试创建: " + targetLib);
                    FileUtil.mkdir(targetLibDir);
                    LoggerUtil.writeInfoLog("目标lib目录创建结果: " + targetLibDir.exists());
                }

                // 复制文件到目标位置
                LoggerUtil.writeInfoLog("开始复制文件到目标位置 - 源文件: " + uploadFile.getAbsolutePath() + ", 目标文件: " + targetFile);
                try {
                    // The copy overwrites, so a jar with the same name in lib is replaced. The
                    // BaseException thrown just below is caught by this block's own catch and
                    // thrown again with the same copy-failure message.
                    FileUtil.copy(uploadFile, new File(targetFile), true);

                    File copiedFile = new File(targetFile);
                    if (!copiedFile.exists()) {
                        LoggerUtil.writeInfoLog("文件复制验证失败：目标文件不存在 " + targetFile);
                        throw new BaseException("500", "文件复制失败");
                    }

                    LoggerUtil.writeInfoLog("文件复制成功 - 目标文件大小: " + copiedFile.length() + " bytes, 源文件大小: " + uploadFile.length() + " bytes");

                } catch (Exception e) {
                    LoggerUtil.writeErrorLog(e, "文件复制过程中发生异常: " + e.getMessage());
                    throw new BaseException("500", "文件复制失败");
                }

                // 执行jar包版本清理
                LoggerUtil.writeInfoLog("开始清理重复版本jar文件");
                // Other versions found by the cleaner are backed up into lib_duplicateJar, a
                // sibling of lib, rather than being lost.
                String duplicateJarPath = installPath + "/webapps/ROOT/WEB-INF/lib_duplicateJar";
                LoggerUtil.writeInfoLog("重复jar备份目录: " + duplicateJarPath);

                JarVersionCleaner.CleanerConfig configWithBackup = JarVersionCleaner.CleanerConfig.defaultConfig().enableBackup(duplicateJarPath);
                JarVersionCleaner cleanerWithBackup = new JarVersionCleaner(configWithBackup);
                LoggerUtil.writeInfoLog("执行jar版本清理 - 目标目录: " + targetLib + ", 上传文件: " + filename);
                // The cleaner is given the lib directory and the uploaded name, so it can keep
                // that file and act on other versions of the same jar. Its result is only logged
                // and does not change the reply.
                JarVersionCleaner.CleanResult result = cleanerWithBackup.cleanLowerVersionJars(targetLib, filename);
                LoggerUtil.writeInfoLog("jar版本清理完成 - 详细结果: " + result.toString());

                // 清理临时文件
                LoggerUtil.writeInfoLog("开始清理临时文件: " + uploadFile.getAbsolutePath());
                // The temp file is deleted only after the copy and the cleaning both succeed. A
                // failed delete is logged and the upload is still reported as successful.
                boolean deleteResult = FileUtil.del(uploadFile);
                LoggerUtil.writeInfoLog("临时文件清理结果: " + (deleteResult ? "成功" : "失败") + ", 文件是否仍存在: " + uploadFile.exists());

                LoggerUtil.writeInfoLog("jar文件上传操作完成 - serverId: " + serverId + ", 文件名: " + filename + ", 目标路径: " + targetFile);
                return HttpResponse.createInstance("文件上传成功");

            } catch (BaseException e) {
                throw e;
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "jar文件上传操作发生未预期异常: " + e.getMessage());
                throw new BaseException("500", "文件上传过程中发生系统异常");
            }
        }
        return null;
    }



    /**
     * Ids are split on commas, trimmed, stripped of blanks and de-duplicated in their first-seen
     * order, then resolved against the compile-capable servers. For example, "a, b,,a" gives a
     * then b. Any id that is unknown or not supported fails the whole request.
     */
    private List<ServerInfo> getSelectedCompileServerInfos(String serverIds) {
        List<String> rawServerIds = StrUtil.split(serverIds, ",");
        if (CollUtil.isEmpty(rawServerIds)) {
            throw new BaseException("500", "未选择需要编译的服务");
        }
        // Only servers that pass isCompileSupportedServer are placed in this lookup map, keyed by
        // server id.
        Map<String, ServerInfo> availableServerMap = new HashMap<String, ServerInfo>();
        List<ServerInfo> allServerInfos = ServerInfoManager.getInstance(ActionType.UPGRADE).getAllServerInfos();
        for (ServerInfo serverInfo : allServerInfos) {
            if (isCompileSupportedServer(serverInfo)) {
                availableServerMap.put(serverInfo.getId(), serverInfo);
            }
        }
        LinkedHashSet<String> orderedServerIds = new LinkedHashSet<String>();
        for (String serverId : rawServerIds) {
            String normalizedServerId = StrUtil.emptyToDefault(serverId, "").trim();
            if (StrUtil.isNotBlank(normalizedServerId)) {
                orderedServerIds.add(normalizedServerId);
            }
        }
        // This second emptiness check catches input such as " , ,", which splits into parts but
        // leaves no usable id.
        if (CollUtil.isEmpty(orderedServerIds)) {
            throw new BaseException("500", "未选择需要编译的服务");
        }
        List<ServerInfo> selectedServerInfos = new ArrayList<ServerInfo>();
        for (String serverId : orderedServerIds) {
            ServerInfo serverInfo = availableServerMap.get(serverId);
            if (serverInfo == null) {
                throw new BaseException("500", "未找到待编译服务: " + serverId);
            }
            selectedServerInfos.add(serverInfo);
        }
        return selectedServerInfos;
    }

    private boolean isCompileSupportedServer(ServerInfo serverInfo) {
        // A null entry counts as unsupported. Either condition alone is enough, so an E10_MICRO
        // service with any name qualifies.
        return serverInfo != null && ("E10_MICRO".equals(serverInfo.getServertype()) || "e10-front".equals(serverInfo.getServerName()));
    }

    /**
     * Returns the exception's message, or the default submit-failure text when the exception is
     * null or its message is empty.
     */
    private String resolveErrorMessage(Throwable throwable) {
        if (throwable == null) {
            return "镜像编译任务提交失败";
        }
        if (throwable instanceof BaseException) {
            return StrUtil.emptyToDefault(((BaseException) throwable).getMessage(), "镜像编译任务提交失败");
        }
        return StrUtil.emptyToDefault(throwable.getMessage(), "镜像编译任务提交失败");
    }


}
