package weaver.monitor.rule.template;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.ExamineExecutable;

/**
 * Base of the examine (inspection) rules: each rule names itself and does its own examine,
 * repair and rollback.
 */
public abstract class ExamineExecutableTemplate implements ExamineExecutable {

    protected Logger logger = Logger.getLogger(getClass());
}
