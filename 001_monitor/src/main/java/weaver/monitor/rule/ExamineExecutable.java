package weaver.monitor.rule;

import java.util.Map;

import weaver.monitor.common.ExamineType;

/**
 * An inspection rule run on demand: examine reports, repair and rollback act on what it found.
 */
public interface ExamineExecutable extends Executable {

    String getName();

    String getDesc();

    ExamineType getExamineType();

    ExamineResult examine(Map<String, Object> data);

    RepairResult repair(Map<String, Object> data);

    RepairResult rollback(Map<String, Object> data);
}
