/*
 * Handles the final "upgrade succeeded" stage of the upgrade state machine, as one shared
 * instance. Actions that belong to earlier stages return null here. stopUpgrade only removes the
 * task. upgradeSuccess records each server's final process status, removes the task and, for a
 * real rather than rehearsal run, triggers the post-upgrade backup. The task is looked up through
 * taskManager, which this class inherits.
 */
package weaver.monitor.upgrade.microup.impl;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.upgrade.AfterUpgradeBackupUtil;
import weaver.monitor.upgrade.adapter.repository.impl.UpProcessRepositoryImpl;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.repository.UpProcessRepository;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.util.Util;

/**
 * 升级成功状态类
 **/
public class UpgradeSuccess extends State {

    private static Logger logger = LogManager.getLogger(UpgradeSuccess.class);

    /**
     * A private constructor plus the eagerly created static instance means every caller shares
     * this one object.
     */
    private UpgradeSuccess() {
    }

    private static UpgradeSuccess instance = new UpgradeSuccess();

    public static UpgradeSuccess getInstance() {

        return instance;
    }

    @Override
    public JSONObject createTask(HttpServletRequest request) {
        // Like the other null-returning actions, this does nothing in this state and leaves the
        // caller to handle the null.
        return null;
    }

    @Override
    public JSONObject startUpgrade(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject stopUpgrade(HttpServletRequest request) {
        // 移除升级进程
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
    public JSONObject stopServer(HttpServletRequest request) {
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
    public JSONObject executeSql(HttpServletRequest request) {
        return null;
    }
    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject restartServer(HttpServletRequest request) {
        return null;
    }


    @Override
    public JSONObject lastWork(HttpServletRequest request) {
        return null;
    }

    /**
     * Synchronized on the shared instance, so concurrent completion calls run one after another.
     */
    @Override
    public synchronized JSONObject upgradeSuccess(HttpServletRequest request) {
        // The task id must have been placed on the request as an attribute before dispatch; a
        // request parameter is not read.
        String taskId = (String) request.getAttribute("taskId");
        UpProcessRepository upProcessRepository = new UpProcessRepositoryImpl();
        if(Util.isBlank(taskId)){
            return failed("未找到要升级的任务!");
        }
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        if(upTask==null){
            return failed("后台未找到本次升级的进程,请重新升级!");
        }
        // 将升级完成的编码清除
        taskManager.deleteReconnectUpgradeCode();
        // 启动完成,升级完成
        for(UpProcess upProcess:upTask.getUpProcessMap().values()) {
            try {
                // A rehearsal (isPreUpgrade == 1) marks every server PRE_FINISH, including servers
                // marked NOT_UPGRADE.
                if(upTask.getIsPreUpgrade()==1){
                    uplogger.info("升级预演已完成");
                    upProcessRepository.updateProcessStatus(upProcess.getUpServerInfo().getServerId(),taskId, UpProcess.ProcessStatusEnum.PRE_FINISH);
                } else {
                    // 不用升级则跳过
                    if(upProcess.getProcessStatus()==UpProcess.ProcessStatusEnum.NOT_UPGRADE){
                        continue;
                    }
                    // 客户端如果汇报升级失败,状态变更为升级失败
                    else if(upProcess.getProcessStatus()== UpProcess.ProcessStatusEnum.UPGRADE_FAILED){
                        // A failure reported by the client is written as final; any status other
                        // than NOT_UPGRADE and UPGRADE_FAILED becomes FINISH.
                        upProcessRepository.updateProcessStatus(upProcess.getUpServerInfo().getServerId(),taskId, UpProcess.ProcessStatusEnum.UPGRADE_FAILED);
                    } else {
                        upProcessRepository.updateProcessStatus(upProcess.getUpServerInfo().getServerId(),taskId, UpProcess.ProcessStatusEnum.FINISH);
                    }
                }
            }catch ( Exception e) {
                e.printStackTrace();
                logger.error("",e);
            }
        }
        // 移除升级进程
        JSONObject resJson = TaskManager.getInstance().removeUpTask(request);
        // 非预演升级时触发 after 级别备份
        if(upTask.getIsPreUpgrade() != 1){
            // Triggered before the removal result is checked, so the backup still runs when the
            // task could not be removed.
            AfterUpgradeBackupUtil.triggerAfterUpgradeBackup(taskId);
        }
        // A status of 1 means the task was removed; otherwise the upgrade is still reported as
        // done, but with a failure response.
        if(resJson.getIntValue("status") == 1){
            uplogger.info("############################升级进程已关闭"+ taskId +"############################");
            return successed("升级成功!");
        }
        else {
            return failed("升级成功,升级进程未移除！");
        }


    }
}
