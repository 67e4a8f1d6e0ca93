/*
 * Works out which jars an upgrade should delete and add, from a JSON file of replacement rules and
 * the versions of the jars on hand. getExeJars first drops every jar that JarHandler reports as
 * duplicated. It then reads the rule file's replaceItemList and syntax-checks every item through
 * preCheckCondition before any item runs. The list form of exeMulCondition then runs
 * exeSingleCondition per item and unions the sets. Jar names in conditions become identifiers by
 * turning '-' and '.' into '_' before VersionExpressionEvaluator sees them. For multi-jar
 * conditions, version numbers are zero-padded per segment first.
 */
package weaver.monitor.infracore.util;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.upgrade.domain.JarVersionInfo;
import weaver.monitor.upgrade.microup.JarHandler;
import weaver.monitor.upgrade.microup.UpHelper;

/**
 * jar包升级语义化解析工具类
 *
 */
public class JarUpgradeSemanticUtil {
    /**
     * Shared static logger; exeSingleCondition records here whether each rule matched, did not
     * match or lacked a source jar.
     */
    private static UpgradeLogger upLogger  = new UpgradeLogger();

    /**
     * Only static members, so no instances are made.
     */
    private JarUpgradeSemanticUtil() {
    }

    /**
     * jar包升级语义化检测
     *
     * @return
     */
    public static JSONObject preCheckCondition(String condition,List<String> sourceJars,Map<String,String> deleteTargetJars){
        // Returns success when there is neither a condition nor delete targets. Returns failure
        // when a condition exists but no source jars are listed, or a listed jar is missing from
        // it. Otherwise it trial-evaluates each expression and turns any exception into a
        // syntax-error failure.
        try{
            //1、判空
            if(isEmpty(condition) && (deleteTargetJars==null || deleteTargetJars.isEmpty())){
                return UpHelper.successed("预检通过！");
            }else if(!isEmpty(condition) && (sourceJars==null || sourceJars.isEmpty())){
                return UpHelper.failed("sourceJar（条件判断需要的Jar）字段中的jar与condition（条件逻辑详情）字段中的jar不一致！");
            }else if(!isEmpty(condition)){
                //2、sourceJars与condition是否对应
                for(String singleJar : sourceJars){
                    // A plain substring test, so a source jar "a" passes inside a condition that
                    // only names "ab".
                    if(condition.indexOf(singleJar)==-1){
                        return UpHelper.failed("sourceJar（条件判断需要的Jar）字段中的jar与condition（条件逻辑详情）字段中的jar不一致！");
                    }
                }
            }

            //3、condition与deleteTargetJars中的条件语法是否正确
            Set<Map.Entry<String, String>> entry  = deleteTargetJars == null ? new HashMap<String, String>().entrySet() : deleteTargetJars.entrySet();
            Iterator<Map.Entry<String, String>> iterator =  entry.iterator();
            // Dummy versions for the trial runs. The map is shared, so the delete expressions
            // below also see the source jar names.
            Map<String,String> testVersions = new HashMap<>();
            if(!isEmpty(condition)){
                for(String singleJar : sourceJars){
                    String formatSingleJar = singleJar.replaceAll("-|\\.","_");
                    // Every source jar name is rewritten to its "_" form, as the real evaluation
                    // (exeSingleCondition and exeMulCondition) does.
                    condition = condition.replace(singleJar,formatSingleJar);
                }

                for(String singleJar : sourceJars){
                    String formatSingleJar = singleJar.replaceAll("-|\\.","_");
                    testVersions.put(formatSingleJar,"0");
                }

                // The boolean result is ignored; only an exception matters, and the catch turns it
                // into the syntax-error failure.
                VersionExpressionEvaluator.evaluate(condition,testVersions);

                for(String singleJar : sourceJars){
                    String formatSingleJar = singleJar.replaceAll("-|\\.","_");
                    testVersions.put(formatSingleJar,"999");
                }

                // Evaluated again with every version set to "999", so the expression is exercised
                // with a second set of values.
                VersionExpressionEvaluator.evaluate(condition,testVersions);
            }

            // Delete expressions are trial-evaluated only when source jars are listed; with none,
            // they pass unchecked.
            if(sourceJars!=null && !sourceJars.isEmpty()) {
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entryItem = iterator.next();
                    // An empty value means an unconditional delete, so there is no expression to
                    // parse.
                    if(isEmpty(entryItem.getValue())){
                        continue;
                    }

                    String formatKey = entryItem.getKey().replaceAll("-|\\.","_");
                    String formatCondition = entryItem.getValue().replaceAll("-|\\.","_");
                    testVersions.put(formatKey, "0");
                    VersionExpressionEvaluator.evaluate(formatCondition, testVersions);

                    testVersions.put(formatKey, "999");
                    VersionExpressionEvaluator.evaluate(formatCondition, testVersions);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            // The evaluator's message is appended, so the caller sees where parsing failed.
            return UpHelper.failed("语法错误！"+e.getMessage());
        }

        return UpHelper.successed("预检通过！");
    }

    /**
     * 获得能删除或者更新的jar集合，返回格式如下：
     * <ul>
     *     <li>{
     *     "deleteJarSet":[xxxxx1.jar,xxxx2.jar,xxxx3.jar],
     *     "addJarSet":[xxxxx1.jar,xxxx2.jar,xxxx3.jar]
     * }</li>
     * </ul>
     *
     * @param jars
     * @param fullFileName
     * @return
     */
    public static JSONObject getExeJars(List<String> jars, String fullFileName) throws Exception{
        // 初始化执行成功
        JSONObject resultJson = UpHelper.successed("执行成功");
        // Returned with the result even when empty, so callers can always read the key.
        Set<String> duplicateJarSet = new HashSet();
        if(jars != null && !jars.isEmpty() && !isEmpty(fullFileName)){
            Map<String, List<JarVersionInfo>> duplicateJars = null;
            try {
                // A failure from the duplicate check ends the call with its message before the
                // rule file is touched.
                duplicateJars = JarHandler.geDuplicateJars(jars);
            } catch (Exception e) {
                e.printStackTrace();
                // 处理jar包重复异常的情况
                return UpHelper.failed(e.getMessage());
            }
            try{
                // 处理重复的jar包
                if(duplicateJars!= null && !duplicateJars.isEmpty()) {
                    // Every version of a duplicated jar is collected, not only the extra copies.
                    List<String> jarNames = duplicateJars.values()
                            .stream()
                            .filter(Objects::nonNull)
                            .flatMap(Collection::stream)
                            .map(JarVersionInfo::getJarName)
                            .filter(Objects::nonNull)
                            .filter(jarName -> !jarName.isEmpty())
                            .collect(Collectors.toList());
                    duplicateJarSet.addAll(jarNames);
                    // Removes them from the caller's list, so that list must be modifiable; the
                    // rule evaluation below never sees duplicated jars.
                    jars.removeAll(duplicateJarSet);
                }

                String replaceRuleStr;
                Map<String, Object> replaceRuleMap;
                // 读取jar包替换规则配置文件内容
                File file = new File(fullFileName);

                if(!file.exists()) {
                    return UpHelper.failed("目录不存在!\tfullFileName:" + fullFileName);
                }

                // Reached only after the existence check above, so a missing file gives its own
                // failure message.
                replaceRuleStr = FileUtilInner.readFileContentByPath(fullFileName);

                try{
                    replaceRuleMap = JsonUtil.toObjectMap(replaceRuleStr);
                }catch(Exception e){
                    return UpHelper.failed("replaceRule文件的json格式错误！文件："+fullFileName);
                }

                // A missing replaceItemList throws here, and the outer catch reports it as an
                // execution failure.
                List replaceItemList = (ArrayList<HashMap>)replaceRuleMap.get("replaceItemList");
                for (Object object : replaceItemList) {
                    Map itemMap = (HashMap) object;
                    List<String> sourceJars = (List)itemMap.get("sourceJars");
                    String condition = (String) itemMap.get("condition");
                    Map<String, String> deleteTargetJars = (Map<String, String>)itemMap.get("deleteTargetJars");
                    JSONObject preCheckRes = preCheckCondition(condition,sourceJars,deleteTargetJars);
                    // Any status other than 1 aborts the whole run with that item's result, before
                    // any item is executed.
                    if(preCheckRes.getIntValue("status")!=1){
                        return preCheckRes;
                    }
                }

                resultJson = exeMulCondition(jars,replaceItemList);
            }catch (Exception e){
                e.printStackTrace();
                return UpHelper.failed("执行失败！"+e.getMessage());
            }
        }else {
            return UpHelper.failed("入参不合法！jars"+jars+"\tfullFileName:"+fullFileName);
        }
        // Only the success path gets this key; every earlier return is a failure result without
        // it.
        resultJson.put("duplicateJarSet", duplicateJarSet);
        return resultJson;
    }

    /**
     * 多条件执行，返回Map集合，依次为删除的jar集合、新增的jar集合
     * @param jars
     * @param replaceItemList
     * @return
     */
    private static JSONObject exeMulCondition(List<String> jars,List replaceItemList){
        // 初始化执行成功
        JSONObject resultJson = UpHelper.successed("执行成功！");
        // Items run in file order against the same jar list, and their sets are unioned, so order
        // does not change the outcome.
        for (Object object : replaceItemList) {
            Map itemMap = (HashMap) object;
            Map<String,Object> singleMap = exeSingleCondition(jars,itemMap);

            // 合并新增的jar集合
            if(resultJson.containsKey("addJarSet")){
                if (singleMap.containsKey("addJarSet")) {
                    Set<String> addJarSet = (Set<String>)resultJson.get("addJarSet");
                    Set<String> addJarSetTemp = (Set<String>)singleMap.get("addJarSet");
                    addJarSet.addAll(addJarSetTemp);
                    resultJson.put("addJarSet",addJarSet);
                }
            }else if(singleMap.containsKey("addJarSet")){
                resultJson.put("addJarSet",singleMap.get("addJarSet"));
            }

            // 合并删除的jar集合
            if(resultJson.containsKey("deleteJarSet")) {
                if(singleMap.containsKey("deleteJarSet")) {
                    Set<String> deleteJarSet = (Set<String>)resultJson.get("deleteJarSet");
                    Set<String> deleteJarSetTemp = (Set<String>)singleMap.get("deleteJarSet");
                    deleteJarSet.addAll(deleteJarSetTemp);
                    resultJson.put("deleteJarSet", deleteJarSet);
                }
            }else{
                if(singleMap.containsKey("deleteJarSet")) {
                    resultJson.put("deleteJarSet", singleMap.get("deleteJarSet"));
                }
            }
        }

        return resultJson;
    }

    /**
     * 单条件执行，返回Map集合，依次为删除的jar集合、新增的jar集合
     * @param waitHandlejars
     * @param replaceRuleMap
     * @return
     */
    private static Map<String,Object> exeSingleCondition(List<String> waitHandlejars, Map replaceRuleMap) {
        // 结果集集合
        Map<String,Object> resultMap = new HashMap();

        // 删除数据集合
        Set<String> deleteJarSet= new HashSet();
        // 新增数据集合
        Set<String> addJarSet= new HashSet();

        // Any exception ends the item with resultMap as built so far. That is an empty map,
        // because keys are only put just before each return.
        try{
            List<String> sourceJarsInRule = (List)replaceRuleMap.get("sourceJars");
            String condition = (String)replaceRuleMap.get("condition");
            for(String sourceJar : sourceJarsInRule) {
                // Only the first source jar that prefixes the condition is rewritten here;
                // exeMulCondition maps the other names.
                if(condition.startsWith(sourceJar)) {
                    condition = condition.replace(sourceJar, sourceJar.replaceAll("-|\\.", "_"));
                    break;
                }
            }

            // With no delete targets, an empty map keeps the loops below working.
            Map<String,String> deleteTargetJars = replaceRuleMap.get("deleteTargetJars") == null ? new HashMap() : (Map)replaceRuleMap.get("deleteTargetJars");
            List<String> addTargetJars = (ArrayList)replaceRuleMap.get("addTargetJars");
            Map<String, JarVersionInfo> waitHandlejarsMap = new HashMap();

            // Each jar file is resolved on its own. The map is keyed by getJar(), which is what
            // rule keys and sourceJars are matched against, while delete sets receive
            // getJarName().
            for (String realJar : waitHandlejars) {
                Map<String, List<JarVersionInfo>> checkResult = JarHandler.checkJarWhitLocal(Arrays.asList(realJar));
                JarVersionInfo jarVersionInfo = ((List<JarVersionInfo>)((Map.Entry)checkResult.entrySet().iterator().next()).getValue()).get(0);
                waitHandlejarsMap.put(jarVersionInfo.getJar(), jarVersionInfo);
            }

            // 若没有配置条件逻辑详情，则直接全部更新，不用做条件判定
            if(isEmpty(condition)){
                addJarSet.addAll(addTargetJars);

                Set<Map.Entry<String, String>> entry  = deleteTargetJars.entrySet();
                Iterator<Map.Entry<String, String>> iterator =  entry.iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entryItem = iterator.next();
                    // An empty condition value deletes the local jar outright. Rule keys with no
                    // local jar are skipped in both branches.
                    if(isEmpty(entryItem.getValue()) && waitHandlejarsMap.containsKey(entryItem.getKey())){
                        String finalJar = waitHandlejarsMap.get(entryItem.getKey()).getJarName();
                        deleteJarSet.add(finalJar);
                    }else if(waitHandlejarsMap.containsKey(entryItem.getKey()) && exeCondition(entryItem.getValue(),entryItem.getKey(),waitHandlejarsMap.get(entryItem.getKey()).getOriginalVersion())) {
                        String finalJar = waitHandlejarsMap.get(entryItem.getKey()).getJarName();
                        deleteJarSet.add(finalJar);
                    }
                }

                resultMap.put("deleteJarSet",deleteJarSet);
                resultMap.put("addJarSet",addJarSet);
                return resultMap;
            }

            // 若配置了条件逻辑详情，则先判断相关jar是否满足条件
            if(!isEmpty(condition)) {
                //校验jar是否存在，有不存在的直接跳过
                Map<String, JarVersionInfo> waitHandleJarsMap4Rules = new HashMap();
                // All source jars must be present locally. One missing jar logs and returns an
                // empty map, so the item adds and deletes nothing.
                for(String sourceJar : sourceJarsInRule) {
                    JarVersionInfo jvi = waitHandlejarsMap.get(sourceJar);
                    if(jvi != null) {
                        waitHandleJarsMap4Rules.put(sourceJar, jvi);
                    }else {
                        upLogger.info("jarRuleReplace[" + condition + "],didn't findJars[" + sourceJar + "]");
                        return new HashMap();
                    }
                }

                //开始执行
                List<String> jarNamesWithVersion = (List)waitHandleJarsMap4Rules.values().stream().map((jarVersionInfo) -> {
                    return jarVersionInfo.getJarName() + " -> " + jarVersionInfo.getOriginalVersion();
                }).collect(Collectors.toList());
                boolean conditionExe;
                try {
                    conditionExe = exeMulCondition(condition, waitHandleJarsMap4Rules);
                } catch (Exception e) {
                    e.printStackTrace();
                    String errorMsg = "jarRuleReplace[" + condition + "],findJars[" + String.join(",", jarNamesWithVersion) + "],Exception " + e.getMessage();
                    upLogger.info(errorMsg);
                    // This is caught by the outer catch of this method, so the item ends with an
                    // empty map and the message is only printed.
                    throw new Exception(errorMsg);
                }

                // A non-matching condition still returns both keys, with empty sets.
                if (!conditionExe) {
                    upLogger.info("jarRuleReplace[" + condition + "],findJars[" + String.join(",", jarNamesWithVersion) + "],don't match");
                    resultMap.put("deleteJarSet",deleteJarSet);
                    resultMap.put("addJarSet",addJarSet);
                    return resultMap;
                } else {
                    upLogger.info("jarRuleReplace[" + condition + "],findJars[" + String.join(",", jarNamesWithVersion) + "],matched");
                }

                // From here on it is the same add-and-delete logic as the branch with no
                // condition.
                addJarSet.addAll(addTargetJars);

                Set<Map.Entry<String, String>> entry  = deleteTargetJars.entrySet();
                Iterator<Map.Entry<String, String>> iterator =  entry.iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entryItem = iterator.next();
                    if(isEmpty(entryItem.getValue()) && waitHandlejarsMap.containsKey(entryItem.getKey())){
                            String finalJar = waitHandlejarsMap.get(entryItem.getKey()).getJarName();
                            deleteJarSet.add(finalJar);
                    }else if(waitHandlejarsMap.containsKey(entryItem.getKey()) && exeCondition(entryItem.getValue(),entryItem.getKey(),waitHandlejarsMap.get(entryItem.getKey()).getOriginalVersion())) {
                        String finalJar = waitHandlejarsMap.get(entryItem.getKey()).getJarName();
                        deleteJarSet.add(finalJar);
                    }
                }

                resultMap.put("deleteJarSet",deleteJarSet);
                resultMap.put("addJarSet",addJarSet);

                return resultMap;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return resultMap;
    }

    /**
     * 判断条件conditionContent是否成立
     * @param conditionContent
     * @param jarName
     * @param jarVersion
     * @return
     */
    private static boolean exeCondition(String conditionContent, String jarName, String jarVersion) {
        //condition判空，若为空的话默认直接返回true，即符合条件
        if(isEmpty(conditionContent)){
            // No condition means the jar always qualifies for deletion.
            return true;
        }

        // For jar "nacos-server", the key becomes "nacos_server". The condition only has '-'
        // turned into '_', so "nacos-server" in the text maps to that key.
        String formatJarName = jarName.replaceAll("-|\\.","_");
        conditionContent = conditionContent.replaceAll("-","_");

        Map<String,String> versionMap = new HashMap<>();
        versionMap.put(formatJarName,jarVersion);

        boolean conditionRes = VersionExpressionEvaluator.evaluate(conditionContent,versionMap);
        return conditionRes;
    }

    /**
     * 判断多jar条件condition是否成立
     * @param condition
     * @param waitHandleJarsMap4Rules
     * @return
     */
    private static boolean exeMulCondition(String condition, Map<String, JarVersionInfo> waitHandleJarsMap4Rules) {
        //condition判空，若为空的话默认直接返回true，即符合条件
        if(isEmpty(condition)){
            return true;
        }

        // Every '-' in the condition is dropped, so "weaver-project-api" in the text becomes
        // "weaverprojectapi" before the loop below.
        condition = condition.replace("-","");

        Map<String,String> versionMap = new HashMap<>();
        Set<Map.Entry<String, JarVersionInfo>> entry  = waitHandleJarsMap4Rules.entrySet();
        Iterator<Map.Entry<String, JarVersionInfo>> iterator =  entry.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, JarVersionInfo> entryItem = iterator.next();
            JarVersionInfo jarVersionInfo = entryItem.getValue();
            // The version is padded the same way as the quoted literals, e.g. "2.3.0.RELEASE"
            // becomes "00002.00003.00000.RELEASE".
            String version = mulTransferStr(jarVersionInfo.getOriginalVersion());
            //先转换操成功，才加入集合
            String formatKey = entryItem.getKey().replaceAll("-|\\.","_");
            // The dash-free name is swapped for the '_' form. Key "weaver-project-api" turns
            // "weaverprojectapi" into "weaver_project_api", matching the versionMap key.
            condition = condition.replace(entryItem.getKey().replace("-",""), formatKey);
            versionMap.put(formatKey,version);
        }

        // Splitting on '"' isolates quoted literals so they can be padded like the versions. For x
        // >= "1.2" the pieces are 'x >= ' and '1.2', and rejoining gives x >= "00001.00002".
        String[] evalValues = condition.split("\"");
        StringBuilder sb = new StringBuilder();
        for (String string : evalValues) {
            string = mulTransferStr(string);
            sb.append(string).append("\"");
        }
        condition = sb.toString().substring(0,sb.toString().length());

        boolean conditionRes = VersionExpressionEvaluator.evaluate(condition,versionMap);
        return conditionRes;
    }

    /**
     * 多次调用transferStr方法
     * @param content
     * @return
     */
    private static String mulTransferStr(String content){
        // Pads digit groups around each separator in turn. "2.3.0.RELEASE" becomes
        // "00002.00003.00000.RELEASE" after the first pass; the later passes find no numeric
        // pieces and leave it as is.
        content = transferStr(content,".");
        content = transferStr(content,"hotfix");
        content = transferStr(content,"RELEASE");
        content = transferStr(content,"Final");
        return content;
    }

    /**
     * 字符串补0操作，数字的长度小于5的话，则长度补位到5
     * @param content
     * @param splitStr
     * @return
     */
    private static String transferStr(String content, String splitStr) {
        StringBuilder sb = new StringBuilder();
        String[] contents;
        // split takes a regex, so "." must be escaped. The other separators are plain letters and
        // pass through unescaped.
        if (".".equals(splitStr)) {
            contents = content.split("\\.");
        } else {
            contents = content.split(splitStr);
        }

        // split drops trailing empty pieces, so "1.2." comes back as "00001.00002" without the
        // final dot.
        for (String string : contents) {
            if (isNumber(string)) {
                // Pieces of five or more characters stay unchanged, e.g. "123456". Zero-padded
                // groups of equal length order the same as text as they do as numbers, e.g.
                // "00002" < "00010".
                switch (string.length()) {
                    case 1:
                        string = "0000" + string;
                        break;
                    case 2:
                        string = "000" + string;
                        break;
                    case 3:
                        string = "00" + string;
                        break;
                    case 4:
                        // Falls through into the empty default, which adds nothing.
                        string = "0" + string;
                    default:
                }
            }

            sb.append(string).append(splitStr);
        }

        // Strips the one separator appended after the last piece.
        return sb.toString().substring(0, sb.toString().length() - splitStr.length());
    }


    /**
     * 判断字符串是否为数字
     * @param str
     * @return
     */
    public static boolean isNumber(String str) {

        // parseDouble also accepts forms such as "-1", "1e3" and "NaN", which are then padded by
        // length. A null argument throws NullPointerException, which this catch does not handle.
        try {
            Double.parseDouble(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static final boolean isEmpty(String value) {
        // Null, whitespace-only and the text "null" in any letter case all count as empty. This
        // lets JSON rule fields written as "null" behave like missing ones.
        return value == null || "".equals(value.trim()) || "null".equals(value.trim().toLowerCase());
    }

    public static void main(String[] args) throws Exception {
        // A modifiable ArrayList is needed because getExeJars removes duplicated jars from it.
        List<String> jars = new ArrayList();
        jars.add("weaver-project-api-2.3.0.RELEASE.jar");
        jars.add("weaver-meeting-api-2.3.0.RELEASE.jar");
        jars.add("jarC.jar");
        jars.add("nacos-server-1.0.0.RELEASE.jar");
        jars.add("weaver-project-api-1.2.jar");
        Map<String,Object> jarMap = getExeJars(jars,"D:\\DEMO\\json.txt");
        System.out.println("获取所需jar:"+jarMap.toString());
    }
}
