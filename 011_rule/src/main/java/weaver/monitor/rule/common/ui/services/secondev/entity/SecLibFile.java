package weaver.monitor.rule.common.ui.services.secondev.entity;

import lombok.Data;

/**
 * A row of secondev_file_info: a secondev jar of a service's lib with its MD5.
 */
@Data
public class SecLibFile {

    private String name;
    private String installPath;
    private String md5sum;
}
