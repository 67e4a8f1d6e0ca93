package weaver.monitor.rule.common.ui.services;

/**
 * The attachment scan's service of rule-ui; ScanServerAttach keeps one and calls no member of it.
 */
public class ASMService {
}
