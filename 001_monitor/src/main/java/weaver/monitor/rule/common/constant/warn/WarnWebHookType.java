/*
 * Lists the chat platforms a warning webhook can target, each holding a name string matching its
 * constant.
 */
package weaver.monitor.rule.common.constant.warn;

/**
 * 告警信息webhook类型
 *
 */
public enum WarnWebHookType {

    WXWork("WXWork"),
    DingDing("DingDing"),
    FeiShu("FeiShu");
    private String msName;

    WarnWebHookType(String msName) {
        this.msName = msName;
    }
}
