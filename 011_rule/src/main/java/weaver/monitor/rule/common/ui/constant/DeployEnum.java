package weaver.monitor.rule.common.ui.constant;

/**
 * 部署（安装）方式，type 为 server_install_task.install_type 等处记录的文本（如 "add"）
 */
public enum DeployEnum {
    ADD, SPLIT, FUSION, MERGE, STANDALONE, MICRO;

    public String getType() {
        return name().toLowerCase();
    }
}
