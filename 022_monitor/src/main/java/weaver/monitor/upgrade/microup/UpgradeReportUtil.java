/*
 * Builds the upgrade report JSON for one task. For each report type that the two display settings
 * keep, it loads the stored report rows for the task and turns them into a table definition, table
 * rows and a one-line risk summary. The non-empty sections are collected into a success response.
 * loadUpgradeReport drives the loop, and loadReportByType fetches rows through the mapper and
 * dispatches by type. The three detail builders share the same four-column layout made by
 * constructColumn, sum the listed items across servers and pick a risk label from that total. No
 * state is kept between calls.
 */
package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import weaver.monitor.upgrade.domain.UpgradeReport;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.infrastructure.mapper.UpgradeReportMapper;
import weaver.monitor.util.Util;

public class UpgradeReportUtil {
    /**
     *  回传升级报告
     */
    public JSONObject loadUpgradeReport(String taskId){
        // Holds one JSON section per report type that produced a non-empty result, in the order
        // the enum declares its values.
        JSONArray resData = new JSONArray();
        // When either setting reads "1", the matching section is removed from the types to load,
        // so no rows of that type are queried or shown.
        String dontShowFileChange = UpSettingEnum.DONT_SHOW_FILECHANGE.getPropVal("1");
        String dontShowFileList = UpSettingEnum.DONT_SHOW_FILELIST.getPropVal("1");
        JSONObject parseJson = null;
        try {
            // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and the
            // remove calls below would throw UnsupportedOperationException on it.
            ArrayList<UpgradeReport.ReportEnum> enumList = new ArrayList<>(Arrays.asList(UpgradeReport.ReportEnum.values()));
            if (dontShowFileChange.equals("1")){
                enumList.remove(UpgradeReport.ReportEnum.FILE_CHANGE);
            }
            if (dontShowFileList.equals("1")){
                enumList.remove(UpgradeReport.ReportEnum.FILE_LIST);
            }
            //获取升级报告数据，区分类型
            for (UpgradeReport.ReportEnum upReportEnum : enumList) {
                // A null result means the task has no rows of that type, or that loadReportByType
                // has no builder for the type; both cases are skipped here.
                parseJson = loadReportByType(taskId,upReportEnum);
                if(parseJson!=null&&!parseJson.isEmpty()){
                    resData.add(parseJson);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // loadReportByType declares a checked Exception, so it is wrapped as unchecked; the
            // caller then gets no partial report.
            throw new RuntimeException(e);
        }
        JSONObject resJson = UpHelper.successed("获取升级报告成功");
        // The "upgradeReport" key is added only when at least one section was built; otherwise the
        // success response carries just its message.
        if(!Util.isEmpty(resData)){
            resJson.put("upgradeReport",resData);
        }
        return resJson;
    }

    /*********************************报告详情数据获取方法*********************************/

    public JSONObject loadReportByType(String taskId,UpgradeReport.ReportEnum upReportEnum ) throws Exception  {
        JSONObject resJson = null;
        try {
            UpgradeReportMapper mapper = new UpgradeReportMapper();
            // Rows are selected by task id and by the enum's key, so each call reads only one
            // report type.
            List<UpgradeReport> reports = mapper.getListInEM(taskId, upReportEnum.getKey());
            // Returns null, not an empty object, when the task has no rows of this type.
            if(Util.isEmpty(reports)){
                return resJson;
            }
            // A type other than these three leaves resJson null, so loadUpgradeReport drops it.
            if(upReportEnum==UpgradeReport.ReportEnum.FILE_CHANGE){
                //获取变动文件检测结果详情
                resJson = getFileChangeReportDetail(reports);
            } else if (upReportEnum==UpgradeReport.ReportEnum.FILE_LIST){
                //获取文件列表检测结果详情
                resJson = getFileListReportDetail(reports);
            } else if (upReportEnum == UpgradeReport.ReportEnum.JAR_DUPLICATE) {
                //获取Jar包冲突检查结果详情
                resJson = getJarDuplicateReportDetail(reports);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return resJson;
    }

    /**
     * 获取变动文件检测结果详情
     */
    public JSONObject getFileChangeReportDetail(List<UpgradeReport> reports ){
        JSONObject resJson = new JSONObject();
        JSONArray columnData = new JSONArray();
        JSONArray columns = new JSONArray();
        columns.add(constructColumn("服务名","serverName","15"));
        columns.add(constructColumn("ip","ip","15"));
        // The empty width means constructColumn adds no "width" entry for the type column.
        columns.add(constructColumn("类型","detailType",""));
        columns.add(constructColumn("详细内容","content","40%",true));

        int count=0 ;
        for (UpgradeReport report : reports) {
            // Only rows whose type is FILE_CHANGE are used, and rows with a blank detail are
            // skipped.
            if(!(report.getReportType()==UpgradeReport.ReportEnum.FILE_CHANGE)){
                continue;
            }
            if(Util.isBlank(report.getDetail())){
                continue;
            }
            try {
                // The detail is a JSON object with up to three arrays of file names, and each
                // non-empty array becomes its own row. For example, an insertFileList of two names
                // gives detailType "新增文件：2个", with content in the List.toString form such as "[a,
                // b]".
                JSONObject detailJson = JSON.parseObject(report.getDetail());
                JSONArray insertFileList = detailJson.getJSONArray("insertFileList");
                JSONArray updateFileList = detailJson.getJSONArray("updateFileList");
                JSONArray deleteFileList = detailJson.getJSONArray("deleteFileList");
                JSONObject record;
                if (!Util.isEmpty(insertFileList)) {
                    record=new JSONObject();
                    record.put("serverName",report.getServerName());
                    record.put("ip",report.getIp());
                    record.put("detailType","新增文件："+insertFileList.size()+"个");
                    record.put("content",insertFileList.toJavaList(String.class).toString());
                    // The count sums file names from all servers and all three arrays, so it is
                    // the total number of changed files.
                    count+=insertFileList.size();
                    columnData.add(record);
                }
                if (!Util.isEmpty(updateFileList)) {
                    record=new JSONObject();
                    record.put("serverName",report.getServerName());
                    record.put("ip",report.getIp());
                    record.put("detailType","修改文件："+updateFileList.size()+"个");
                    record.put("content",updateFileList.toJavaList(String.class).toString());
                    count+=updateFileList.size();
                    columnData.add(record);
                }
                if (!Util.isEmpty(deleteFileList)) {
                    record=new JSONObject();
                    record.put("serverName",report.getServerName());
                    record.put("ip",report.getIp());
                    record.put("detailType","删除文件："+deleteFileList.size()+"个");
                    record.put("content",deleteFileList.toJavaList(String.class).toString());
                    count+=deleteFileList.size();
                    columnData.add(record);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // If the detail fails to parse, an error row carrying the exception text is shown
                // instead; it adds nothing to count.
                JSONObject record=new JSONObject();
                record.put("serverName",report.getServerName());
                record.put("ip",report.getIp());
                record.put("detailType","获取明细报告出错");
                record.put("content","出错详情："+e);
                columnData.add(record);
            }
        }

        String level = "";
        // Thresholds: up to 20 files gives "风险：", 21 to 50 gives "高风险：" and above 50 gives
        // "超高风险：". For example, 3 inserted, 15 updated and 5 deleted files make 23, which gives
        // "高风险：".
        if(count<=20){
            level ="风险：";
        }else if(count>20&& count<=50){
            level ="高风险：";
        }else{
            level ="超高风险：";
        }
        // The summary line combines the risk label, the type name and the total; count is also
        // stored on its own for numeric use.
        resJson.put("reportMain","- "+level+"【"+ UpgradeReport.ReportEnum.FILE_CHANGE.getName()+"】不通过，共检测到"+count+"个文件在升级前已发生过变动；");
        resJson.put("reportDetailColumns",columns);
        resJson.put("reportDetail",columnData);
        resJson.put("reportDetailTitle","文件变动检查结果详情");
        resJson.put("count",count);
        // Tags the section with the same key that was used to query its rows.
        resJson.put("reportEnum", UpgradeReport.ReportEnum.FILE_CHANGE.getKey());

        return resJson;
    }

    /**
     * 获取文件列表检测结果详情
     */
    public JSONObject getFileListReportDetail(List<UpgradeReport> reports ){
        JSONObject resJson = new JSONObject();
        JSONArray columnData = new JSONArray();
        JSONArray columns = new JSONArray();
        columns.add(constructColumn("服务名","serverName","15"));
        columns.add(constructColumn("ip","ip","15"));
        columns.add(constructColumn("类型","detailType",""));
        columns.add(constructColumn("详细内容","content","40%",true));

        int count=0 ;
        for (UpgradeReport report : reports) {
            // Works like the file change builder, but reads only the upgPrivateFile array and
            // takes the row's type text from the report title.
            if(!(report.getReportType()==UpgradeReport.ReportEnum.FILE_LIST)){
                continue;
            }
            if(Util.isBlank(report.getDetail())){
                continue;
            }
            try {
                JSONObject detailJson = JSON.parseObject(report.getDetail());
                //私有文件
                JSONArray upgPrivateFile = detailJson.getJSONArray("upgPrivateFile");
                JSONObject record;
                if (!Util.isEmpty(upgPrivateFile)) {
                    record=new JSONObject();
                    record.put("serverName",report.getServerName());
                    record.put("ip",report.getIp());
                    record.put("detailType",report.getTitle());
                    record.put("content",upgPrivateFile.toJavaList(String.class).toString());
                    count+=upgPrivateFile.size();
                    columnData.add(record);
                }
            } catch (Exception e) {
                e.printStackTrace();
                JSONObject record=new JSONObject();
                record.put("serverName",report.getServerName());
                record.put("ip",report.getIp());
                record.put("detailType","获取明细报告出错");
                record.put("content","出错详情："+e);
                columnData.add(record);
            }
        }

        String level_tmp = "";
        // The thresholds are lower than for file changes: up to 10 files gives "风险：", 11 to 20
        // gives "高风险：" and above 20 gives "超高风险：". For example, 15 files gives "高风险：".
        if(count<=10){
            level_tmp ="风险：";
        }else if(count>10 && count<=20){
            level_tmp ="高风险：";
        }else{
            level_tmp ="超高风险：";
        }

        resJson.put("reportMain","- "+level_tmp+"【"+ UpgradeReport.ReportEnum.FILE_LIST.getName()+"】不通过，共检测到"+count+"个文件与总部备案不一致；");
        resJson.put("reportDetailColumns",columns);
        resJson.put("reportDetail",columnData);
        resJson.put("reportDetailTitle","文件列表检查结果详情");
        resJson.put("count",count);
        resJson.put("reportEnum", UpgradeReport.ReportEnum.FILE_LIST.getKey());

        return resJson;
    }


    /**
     * 获取Jar包冲突检查结果详情
     */
    public JSONObject getJarDuplicateReportDetail(List<UpgradeReport> reports) {
        JSONObject resJson = new JSONObject();
        JSONArray columnData = new JSONArray();
        JSONArray columns = new JSONArray();
        columns.add(constructColumn("服务名","serverName","15"));
        columns.add(constructColumn("ip","ip","15"));
        columns.add(constructColumn("类型","detailType",""));
        columns.add(constructColumn("详细内容","content","40%",true));

        int count=0 ;
        for (UpgradeReport report : reports) {
            // Same pattern again: each JAR_DUPLICATE row with a non-empty duplicateJars array adds
            // one table row, and its size is added to the count.
            if(!(report.getReportType()== UpgradeReport.ReportEnum.JAR_DUPLICATE)){
                continue;
            }
            if(Util.isBlank(report.getDetail())){
                continue;
            }
            try {
                JSONObject detailJson = JSON.parseObject(report.getDetail());
                //冲突Jar
                JSONArray duplicateJars = detailJson.getJSONArray("duplicateJars");
                JSONObject record;
                if (!Util.isEmpty(duplicateJars)) {
                    record=new JSONObject();
                    record.put("serverName",report.getServerName());
                    record.put("ip",report.getIp());
                    record.put("detailType",report.getTitle());
                    record.put("content",duplicateJars.toJavaList(String.class).toString());
                    count+=duplicateJars.size();
                    columnData.add(record);
                }
            } catch (Exception e) {
                e.printStackTrace();
                JSONObject record=new JSONObject();
                record.put("serverName",report.getServerName());
                record.put("ip",report.getIp());
                record.put("detailType","获取明细报告出错");
                record.put("content","出错详情："+e);
                columnData.add(record);
            }
        }

        // Unlike the other two types, the label is always "风险：" whatever the count, and the text
        // states that the conflicts were handled automatically.
        resJson.put("reportMain","- 风险：【"+ UpgradeReport.ReportEnum.JAR_DUPLICATE.getName()+"】 升级过程中共检测到"+count+"项Jar包冲突,已自动处理；");
        resJson.put("reportDetailColumns",columns);
        resJson.put("reportDetail",columnData);
        resJson.put("reportDetailTitle","Jar包冲突检查结果详情");
        resJson.put("count",count);
        resJson.put("reportEnum", UpgradeReport.ReportEnum.JAR_DUPLICATE.getKey());

        return resJson;
    }


    /**
     * 构建明细表头
     */
    private static JSONObject constructColumn(String coloumName,String coloumField,String length){
        JSONObject json=new JSONObject();
        json.put("title",coloumName);
        json.put("dataIndex",coloumField);
        // The width is set only for a non-blank length, so columns given "" size themselves.
        if(!Util.isBlank(length)){
            json.put("width",length);
        }
        return json;
    }
    /**
     * Builds the base column and then nests {"showTitle": showTitle} under an "ellipsis" key; all
     * three builders use it only for the content column.
     */
    private static JSONObject constructColumn(String coloumName,String coloumField,String length,boolean showTitle){
        JSONObject json = constructColumn(coloumName,coloumField,length);
        JSONObject json1=new JSONObject();
        json1.put("showTitle",showTitle);
        json.put("ellipsis",json1);
        return json;
    }


}
