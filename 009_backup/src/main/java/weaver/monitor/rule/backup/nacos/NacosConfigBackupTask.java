/*
 * Each run creates a folder named by the current minute (yyyyMMddHHmm) under DAILY_TASK_PATH's
 * nacos-backup and hands that folder to NacosUtil.getAllConfig.
 */
package weaver.monitor.rule.backup.nacos;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.util.Date;

import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.template.CronScheduledExecutableTemplate;

public class NacosConfigBackupTask extends CronScheduledExecutableTemplate {
    @Override
    public void process() {
        backupNacos();
    }

    public void backupNacos(){
        // Runs that start in the same minute resolve to the same folder.
        String dailyBakupPath= ConfigPath.DAILY_TASK_PATH+"nacos-backup"+File.separator+ DateUtil.format(new Date(),"yyyyMMddHHmm");
        FileUtil.mkdir(dailyBakupPath);
        NacosUtil.getAllConfig(dailyBakupPath);
    }
}
