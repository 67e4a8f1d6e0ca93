package weaver.monitor.rule.common.bus.complexOpe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.Util;

/**
 * The IM services (weaver-im) after an upgrade: the E10 system version they serve is written into
 * each one's WEB-INF/prop/weaver-im.properties (sysVersion), on its machine.
 */
public class ImServerAction {

    private static final ImServerAction instance = new ImServerAction();
    private static final String PROP_FILE = "/webapps/ROOT/WEB-INF/prop/weaver-im.properties";
    private static final String KEY = "sysVersion";

    public static ImServerAction getInstance() {
        return instance;
    }

    public UpdateImPropResult updateImPropAfterUpgrade(String sysVersion) {
        List<ServerInfo> ims = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName("weaver-im");
        if (ims == null || ims.isEmpty()) {
            return new UpdateImPropResult(true, "未发现IM服务，无需更新IM配置");
        }
        if (Util.isBlank(sysVersion)) {
            return new UpdateImPropResult(false, "系统版本号为空，无法更新IM配置");
        }
        for (ServerInfo im : ims) {
            String path = im.getInstallPath() + PROP_FILE;
            String content = RemoteFileUtil.read(path, im.getMachineId());
            List<String> lines = new ArrayList<>(Util.isBlank(content) ? List.of() : Arrays.asList(content.split("\r?\n")));
            lines.removeIf(line -> line.trim().startsWith(KEY + "="));
            lines.add(KEY + "=" + sysVersion);
            if (!RemoteFileUtil.writeToFile(path, String.join("\n", lines) + "\n", im.getMachineId())) {
                return new UpdateImPropResult(false, "写入IM配置" + path + "失败");
            }
        }
        return new UpdateImPropResult(true, "IM配置已更新为系统版本" + sysVersion);
    }

    public static class UpdateImPropResult {
        private final boolean success;
        private final String msg;

        public UpdateImPropResult(boolean success, String msg) {
            this.success = success;
            this.msg = msg;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMsg() {
            return msg;
        }
    }
}
