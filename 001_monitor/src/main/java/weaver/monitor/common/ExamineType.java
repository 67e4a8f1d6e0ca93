package weaver.monitor.common;

/**
 * Category an examine (inspection) rule is listed under.
 */
public enum ExamineType {
    服务器
}
