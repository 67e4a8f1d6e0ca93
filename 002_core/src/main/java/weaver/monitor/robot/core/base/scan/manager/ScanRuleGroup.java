package weaver.monitor.robot.core.base.scan.manager;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A group of scan rules finding one kind of server, as configured in conf/scanRule.json. The
 * scripts may hold ${serverDir} and ${serverName}. depScanRuleGroupNames name groups whose finds
 * are attached to each server of this group.
 */
@Data
public class ScanRuleGroup {
    private String scanRuleGroupName;
    private String serverName;
    private String serverType;
    private List<String> scanRules = new ArrayList<>();
    private List<String> depScanRuleGroupNames = new ArrayList<>();
    @JSONField(serialize = false, deserialize = false)
    private List<ScanRuleGroup> depScanRuleGroups = new ArrayList<>();
    private String startServerSh;
    private String startServerShDir;
    private String stopServerSh;
    private String stopServerShDir;
}
