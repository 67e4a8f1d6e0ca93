package weaver.monitor.rule.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 表清理规则类
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class TableRule {
    private String tableName;
    /**
     * Null when neither file sets the sql key; DataClear skips such rules.
     */
    private String sql;
    /**
     * Null means no retention limit, and the SQL then runs without a parameter.
     */
    private Integer retainDays; // 保留天数
    private String timeColumn;
    private boolean isLargeVolume;


    /**
     * Every other field stays null or false until a matching key is loaded.
     */
    public TableRule(String tableName) {
        this.tableName = tableName;
    }

    // 获取表名
    public String getTableName() {
        return tableName;
    }

    // 获取SQL语句
    public String getSql() {
        return sql;
    }

    // 获取保留天数
    public Integer getRetainDays() {
        return retainDays;
    }

    // 获取时间列
    public String getTimeColumn() {
        return timeColumn;
    }

    // 是否是大数据量表
    public boolean isLargeVolume() {
        return isLargeVolume;
    }

    // 设置表名
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    // 设置SQL语句
    public void setSql(String sql) {
        this.sql = sql;
    }

    // 设置保留天数
    public void setRetainDays(Integer retainDays) {
        this.retainDays = retainDays;
    }

    // 设置时间列
    public void setTimeColumn(String timeColumn) {
        this.timeColumn = timeColumn;
    }

    // 设置是否是大数据量表
    public void setLargeVolume(boolean large) {
        this.isLargeVolume = large;
    }
}
