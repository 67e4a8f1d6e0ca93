package weaver.monitor.rule.common.mainWarning.vo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import weaver.monitor.rule.common.service.WarnMessageSolution;

/**
 * A main warning as the dashboard's page shows it: the warning's id, machine, name, description,
 * warn option, time (ms), and whom to contact with the solution.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MainWarningVO {
    private String id;
    private String IP;
    private String warn_name;
    private String EVENT_DESC;
    private String OPTION_ID;
    private Long INFO_TIME;
    private String contacts;
    private String solution;

    public static MainWarningVO msgToMainWarning(WarnMessageSolution warning) {
        return MainWarningVO.builder()
                .id(warning.getMessage().getId())
                .IP(warning.getMessage().getIp())
                .warn_name(warning.getWarnName())
                .EVENT_DESC(warning.getMessage().getTitle())
                .OPTION_ID(warning.getMessage().getMsgType())
                .INFO_TIME(warning.getMessage().getTime() == null ? null : warning.getMessage().getTime().getTime())
                .contacts(warning.getContacts())
                .solution(warning.getSolution())
                .build();
    }
}
