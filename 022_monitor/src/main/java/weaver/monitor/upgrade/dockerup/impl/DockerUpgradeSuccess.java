/*
 * Handles requests for a Docker upgrade that is in its success state; every stage operation this
 * state does not handle returns null. stopUpgrade only removes the task. upgradeSuccess closes the
 * upgrade in a fixed order. It checks the taskId request attribute, looks up the UpTask, drops the
 * reconnect upgrade code and writes a final status for each server process. It then removes the
 * task, queues the asynchronous backup and answers according to whether removal succeeded.
 */
package weaver.monitor.upgrade.dockerup.impl;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.upgrade.AfterUpgradeBackupUtil;
import weaver.monitor.upgrade.adapter.repository.impl.UpProcessRepositoryImpl;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.repository.UpProcessRepository;
import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.util.Util;

public class DockerUpgradeSuccess extends DockerState{

    /**
     * Used only to record failures when a server process status is saved.
     */
    private static Logger logger = LogManager.getLogger(DockerUpgradeSuccess.class);
    @Override
    public JSONObject createTask(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject startUpgrade(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject stopUpgrade(HttpServletRequest request) {
        // The removal result is ignored, so this always answers with success.
        TaskManager.getInstance().removeUpTask(request);
        return successed("升级成功!");
    }

    @Override
    public JSONObject uploadPackage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject verifyCheckCode(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject getAllServers(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject selectServers(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject transferPackage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject checkDB(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject productImage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject executeSql(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject unzipPackage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject bakFiles(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject bakDB(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject overwriteFile(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject lastWork(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        // Read from request attributes, not parameters. A missing or blank value fails before any
        // state is changed.
        final String taskId = (String) request.getAttribute("taskId");
        final UpProcessRepository upProcessRepository = new UpProcessRepositoryImpl();
        if (Util.isBlank(taskId)) {
            return failed("未找到要升级的任务!");
        }
        // 升级进程
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        if (upTask == null) {
            return failed("后台未找到本次升级的进程,请重新升级!");
        } else {
            /**
             * 删除掉升级过程中需要连接的升级码
             */
            taskManager.deleteReconnectUpgradeCode();

            for (UpProcess upProcess :
                    upTask.getUpProcessMap().values()) {
                try {
                    // NOT_UPGRADE processes are left as they are in the repository. UPGRADE_FAILED
                    // is saved again as failed, and any other status is saved as FINISH.
                    if (upProcess.getProcessStatus() == UpProcess.ProcessStatusEnum.NOT_UPGRADE) {

                    } else if (upProcess.getProcessStatus() == UpProcess.ProcessStatusEnum.UPGRADE_FAILED) {
                        upProcessRepository.updateProcessStatus(
                                upProcess.getUpServerInfo().getServerId(),
                                taskId,
                                UpProcess.ProcessStatusEnum.UPGRADE_FAILED
                        );

                    } else {
                        upProcessRepository.updateProcessStatus(
                                upProcess.getUpServerInfo().getServerId(),
                                taskId,
                                UpProcess.ProcessStatusEnum.FINISH
                        );

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("", e);
                }
            }
            // Removal goes through the TaskManager singleton rather than the inherited taskManager
            // field.
            JSONObject resJson = TaskManager.getInstance().removeUpTask(request);
            // 触发升级后数据备份（异步执行，不阻塞升级主流程）
            AfterUpgradeBackupUtil.triggerAfterUpgradeBackup(taskId);
            // Status 1 means the task was removed. Any other value still reports the upgrade as
            // succeeded, but through failed, with a note that the process was not removed.
            if (resJson.getIntValue("status") == 1) {
                uplogger.info("############################升级进程已关闭"+taskId+"############################");
                return successed("升级成功!");
            } else {
                return failed("升级成功,升级进程未移除！");
            }
        }

    }
}
