package weaver.monitor.rule.common.mybatis;

import com.baomidou.mybatisplus.core.incrementer.IdentifierGenerator;
import com.baomidou.mybatisplus.core.toolkit.Sequence;

/**
 * Snowflake ids that stay unique however many generators are made: every instance draws from one
 * shared sequence.
 */
public class SafeSnowflakeIdGenerator implements IdentifierGenerator {

    private static final Sequence SEQUENCE = new Sequence(null);

    @Override
    public Long nextId(Object entity) {
        return SEQUENCE.nextId();
    }
}
