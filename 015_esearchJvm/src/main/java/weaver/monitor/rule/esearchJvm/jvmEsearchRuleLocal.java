/*
 * Samples the garbage-collection utilisation of a local process whose pid comes from the
 * "searchPid" setting and stores it in the same JVM_MEM_INFO_JSTATE table. process() first checks
 * the pid and the configured Java executable. It then runs a jstat-gcutil script with the JDK's
 * jstat.exe and the pid as arguments. The script's output must split on "#monitor#" into exactly
 * two parts, and the second part must hold 11 whitespace-separated columns. The parsed values are
 * inserted with the local intranet IP, and the raw line is appended to a daily log file. Any
 * failed check returns without writing anything.
 */
package weaver.monitor.rule.esearchJvm;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.Const;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.MonitorConfig;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.util.SpringContextUtil;

public class jvmEsearchRuleLocal extends CronScheduleRuleTemplate{
    private JdbcTemplate jdbcTemplate;
    public jvmEsearchRuleLocal(){
        jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    }

    static {
        try{
            JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
            jdbcTemplate.execute("CREATE TABLE JVM_MEM_INFO_JSTATE (ID INTEGER PRIMARY KEY AUTO_INCREMENT" +
                    ", INFO_TIME DATETIME" +
                    ",S0 FLOAT " +
                    ",S1 FLOAT " +
                    ",E FLOAT" +
                    ",  O FLOAT " +
                    ", M FLOAT" +
                    ", CCS FLOAT" +
                    ",YGC INT" +
                    ",YGCT FLOAT" +
                    ",FGC INT" +
                    ",FGCT FLOAT" +
                    ",GCT FLOAT, IP VARCHAR(50)" +
                    ",SERVERNAME VARCHAR(50)" +
                    ")");
        }catch(Throwable e){
            //表已存在
        }

    }

    public void process(){
        logger.info("jvmEsearchRuleLocal:start----:");
        // Concatenating with "" turns a missing property into the text "null", which is why the
        // check below compares against "null".
        String pid = "" + MonitorConfig.getProperty("searchPid");
        logger.info("jvmEsearchRuleLocal:pid:"+pid);
        if("null".equals(pid) || StringUtils.isEmpty(pid) ) {
            logger.info("jvmEsearchRuleLocal pid == null");
            return;
        }
        String javaExePath = "" + MonitorConfig.getProperty("javaExe");
        logger.info("jvmEsearchRuleLocal:javaExePath:"+javaExePath);
        // The configured path may be given with or without ".exe"; the ".exe" form is tried first,
        // and if neither file exists the run stops.
        File javaExe = new File(javaExePath + ".exe");
        File java = new File(javaExePath);

        String javaBin = null;
        if(javaExe.exists()){
            javaBin = javaExe.getParent();
            logger.info("jvmEsearchRuleLocal:javaBin:"+javaBin);
        }else if(java.exists()){
            javaBin = java.getParent();
            logger.info("jvmEsearchRuleLocal:javaBin:"+javaBin);
        }else{
            return;
        }
        String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
        // One timestamp is used for the database row, the log file name and the log line, so all
        // three agree.
        long currentTime = System.currentTimeMillis();

        String jstatFileDir = RuntimeUtil.getWebAppRootPath() + File.separator + "data" + File.separator + "ESearchmem";
        logger.info("jvmEsearchRuleLocal:jstatFileDir:"+jstatFileDir);
        File dir = new File(jstatFileDir);
        if(!dir.exists()) dir.mkdirs();

        List<String> cmds = new ArrayList<>();
        cmds.add(new File(RuntimeUtil.getCmdPath(), "jstat-gcutil.bat").getAbsolutePath());
        // Removes every "jre" from java.home, so "C:\jdk\jre" gives "C:\jdk\" followed by
        // "\bin\jstat.exe".
        cmds.add(new File(System.getProperty("java.home").replace("jre","") + "\\bin\\jstat.exe").getAbsolutePath());
        cmds.add(pid);
        String result = weaver.monitor.util.UtilShell.getInstance().doWindowsCmd(cmds,null,"\n",10000L,"jstat","GBK");
        if(StringUtils.isEmpty(result))
        {
            logger.info("jstat failed : UtilShell result == null");
            return;
        }
        logger.info("jvmEsearchRuleLocal:result:"+result);
        // Exactly two parts are required, and only the second part is used as the data row.
        String lines[] = result.split("#monitor#");
        if(lines == null || lines.length != 2)
        {
            logger.info("jstat failed : UtilShell result lines length != 2");
            return;
        }
        String lineContent = lines[1];
        //jstat -gcutil 输出的11列
        String tmps[] = lineContent.trim().split("\\s+");

        // The 11 columns are, in order, S0 S1 E O M CCS YGC YGCT FGC FGCT GCT. Any other count
        // returns without a log entry.
        if(tmps.length != 11)
        {
            return;
        }
        double s0 = UtilString.toDouble(tmps[0]);
        double s1 = UtilString.toDouble(tmps[1]);
        double E = UtilString.toDouble(tmps[2]);
        double O = UtilString.toDouble(tmps[3]);
        double M = UtilString.toDouble(tmps[4]);
        double ccs = UtilString.toDouble(tmps[5]);
        int ygc=UtilString.toInt(tmps[6]);
        double ygct = UtilString.toDouble(tmps[7]);
        int fgc = UtilString.toInt(tmps[8]);
        double fgct = UtilString.toDouble(tmps[9]);
        double gct = UtilString.toDouble(tmps[10]);

        String sql = "INSERT INTO JVM_MEM_INFO_JSTATE (INFO_TIME,S0,S1, E, O, M, CCS, YGC, YGCT, FGC, FGCT, GCT,IP,SERVERNAME) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        String dateStr = Const.SIMPLE_DATE_FORMAT.format(currentTime);
        // An exception from this insert leaves process() before the file append below.
        jdbcTemplate.update(sql,dateStr,s0,s1,E,O,M,ccs,ygc,ygct,fgc,fgct,gct,ip,"esearch");

        // Builds one file per day, named "memory" plus the yyyy-MM-dd date plus ".log".
        String jstatFile = jstatFileDir + "/memory" + UtilDate.formateDate(currentTime,"yyyy-MM-dd") + ".log";
        logger.info("jvmEsearchRuleLocal:jstatFile:"+jstatFile);
        BufferedWriter bw =null;
        try{
            // Opens the file in append mode, so each run adds one line with the platform default
            // charset.
            bw= new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(jstatFile),true)));
            // Each entry is the timestamp, a tab, and the untrimmed jstat line, ended by "\r"
            // alone.
            bw.write(UtilDate.formateDate(currentTime,"yyyy-MM-dd HH:mm:ss")+"\t"+lines[1]+"\r");
        }catch(Exception ex){
            logger.error("write jstat result error :",ex);
        }finally{
            if(bw!=null){
                try{
                    bw.close();
                }catch(IOException e){ }
            }
        }
    }
}
