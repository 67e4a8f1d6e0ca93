package weaver.monitor.rule.common.warn.entity;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The raw values a warn data source returns for one target.
 */
@Data
public class WarnRawDataList {

    private List<WarnRawData> warnRawDataList = new ArrayList<>();

    /**
     * A list of one value: a WarnRawData as it is, any other value (number, boolean, text) as its
     * data.
     */
    public static WarnRawDataList newWarnRawDataList(Object data) {
        WarnRawDataList list = new WarnRawDataList();
        list.getWarnRawDataList().add(data instanceof WarnRawData ? (WarnRawData) data : WarnRawData.builder().data(data).build());
        return list;
    }
}
