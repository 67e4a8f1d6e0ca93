package weaver.monitor.rule.common.base;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import weaver.monitor.common.RuntimeUtil;

/**
 * Where the e10 pool rule keeps its local logs.
 */
public class BaseConfig {

    /**
     * Today's druid pool log of one service: data/poolinfo/&lt;ip&gt;/&lt;servername&gt;_&lt;yyyyMMdd&gt;.log under
     * the web app root, its directory made when missing.
     */
    public static File getCurrentPoolInfoFile(String ip, String servername) {
        File dir = new File(RuntimeUtil.getAppDataPath() + File.separator + "poolinfo", ip);
        dir.mkdirs();
        return new File(dir, servername + "_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
    }
}
