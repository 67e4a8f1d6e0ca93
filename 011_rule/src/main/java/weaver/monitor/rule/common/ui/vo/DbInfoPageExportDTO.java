/*
 * Row model for an EasyExcel export of database-to-service links, with four fixed columns.
 */
package weaver.monitor.rule.common.ui.vo;

import com.alibaba.excel.annotation.ExcelIgnoreUnannotated;
import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ContentRowHeight;
import com.alibaba.excel.annotation.write.style.HeadRowHeight;

import java.io.Serializable;

/**
 * Header rows are 30 points high and data rows 20. Because of ExcelIgnoreUnannotated, only fields
 * that carry ExcelProperty become columns, so adding an unannotated field leaves the sheet
 * unchanged.
 */
@HeadRowHeight(value = 30)
@ContentRowHeight(value = 20)
@ExcelIgnoreUnannotated
public class DbInfoPageExportDTO implements Serializable {
    /**
     * index fixes the column position, 0 to 3, whatever the field order is, and value gives the
     * header text.
     */
    @ExcelProperty(index = 0, value = "当前库名")
    private String dbName;
    @ExcelProperty(index = 1, value = "关联服务")
    private String relatedService;
    @ExcelProperty(index = 2, value = "原始服务名")
    private String originalServiceName;
    @ExcelProperty(index = 3, value = "原始库名")
    private String originalDbName;

    /**
     * The no-argument constructor lets the library create row objects by reflection, for example
     * when reading a sheet back.
     */
    public DbInfoPageExportDTO() {
    }
    
    /**
     * The arguments follow column order: dbName, relatedService, originalServiceName,
     * originalDbName.
     */
    public DbInfoPageExportDTO(String dbName, String relatedService, String originalServiceName, String originalDbName) {
        this.dbName = dbName;
        this.relatedService = relatedService;
        this.originalServiceName = originalServiceName;
        this.originalDbName = originalDbName;
    }
    
    public String getDbName() {
        return dbName;
    }
    
    public void setDbName(String dbName) {
        this.dbName = dbName;
    }
    
    public String getRelatedService() {
        return relatedService;
    }
    
    public void setRelatedService(String relatedService) {
        this.relatedService = relatedService;
    }
    
    public String getOriginalServiceName() {
        return originalServiceName;
    }
    
    public void setOriginalServiceName(String originalServiceName) {
        this.originalServiceName = originalServiceName;
    }
    
    public String getOriginalDbName() {
        return originalDbName;
    }
    
    public void setOriginalDbName(String originalDbName) {
        this.originalDbName = originalDbName;
    }
}
