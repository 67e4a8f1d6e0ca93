package weaver.monitor.upgrade.microup.policy;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import weaver.monitor.upgrade.domain.SelectServerVO;

/**
 * An upgrade policy: how the selected server nodes are split into upgrade batches (by batch
 * title, in order).
 */
public interface Policy {

    LinkedHashMap<String, LinkedHashSet<SelectServerVO>> getResult(List<SelectServerVO> selectServerVOs) throws Exception;
}
