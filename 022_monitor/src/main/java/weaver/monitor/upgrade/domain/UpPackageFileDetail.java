package weaver.monitor.upgrade.domain;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * What a package brings for one service: the service's directory in the package, the jars it
 * holds and the jars it removes.
 */
@Data
public class UpPackageFileDetail {
    private String pgCode;
    private String serverName;
    private String projectname;
    private List<String> jarList = new ArrayList<>();
    private List<String> delHis = new ArrayList<>();
}
