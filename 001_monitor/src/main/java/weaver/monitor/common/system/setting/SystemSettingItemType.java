/*
 * Lists the input kinds a setting item can use: free text, number, on/off switch or a choice among
 * options.
 */
package weaver.monitor.common.system.setting;

public enum SystemSettingItemType {
    TEXT,
    NUMBER,
    SWITCH,
    SELECT
}
