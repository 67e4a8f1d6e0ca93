/*
 * Defines the catalogue of upgrade switches and thresholds stored as entries in the properties
 * file at GCONSTUClient.upgradeSettingPath, and reads, writes, matches and prunes those entries.
 * Each constant carries a file key, a description and an EncryptType. getPropVal reads the raw
 * entry. encryptEquals decides whether a switch holds a value, either by a plain prefix test or by
 * comparing the stored text with SecurityHelper.encryptUpKey computed from the customer id plus a
 * context value. isCloseEncryptConfig lets two entries switch every constant to the plain test,
 * and all encoded checks need TaskManager.envInfo set.
 */
package weaver.monitor.upgrade.entity;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import weaver.monitor.infracore.util.SecurityHelper;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;

public enum UpSettingEnum {
    /**
     * Each constant is built as (file key, description, EncryptType). The key is what appears in
     * the settings file and what keyOf and clearUnknowProp match against, and the EncryptType
     * picks how encryptEquals validates the stored value.
     */
    DONT_CHECK_FILELIST("dontCheckFileList", "文件列表检查开关（检查升级包中的pre_md5.txt文件与当前oa中的文件差异，目前只检查jar）", EncryptType.TASK_ID),
    DONT_CHECK_FILECHANGE("dontCheckFileChange", "文件变动开关（检查上次升级与这次升级之间，文件是否发生过变动）", EncryptType.TASK_ID),
    CLOSE_VERIFY_CHECKCODE("closeVerifyCheckCode", "补丁包校验码开关（上传文件后，校验补丁包校验码，关闭后输入任意值都将会通过）", EncryptType.TASK_ID),
    OPEN_SELECT_ALL("openSelectAll", "选择服务全选开关，默认为0，改为1后，允许自行选择升级的服务，而不是默认的全选", EncryptType.TASK_ID),
    RESTORE_SERVER("restoreServer", "还原按钮展示开关", EncryptType.DATE),
    CLOSE_PUBLIC_CHECK("closePublicCheck", "公共检测开关（升级前做公共检测，主要是数据库的参数检测）", EncryptType.TASK_ID),
    CLOSE_NACOS_CHECK("closeNacosCheck", "nacos检测开关（升级前做nacos检测运维平台中记录的nacos和E10服务实际使用的nacos是否一致）", EncryptType.NO),
    SKIP_NACOS_CHANGE_CHECK("skipNacosChangeCheck", "单次跳过nacos变化（检测nacos+服务器机器码的存档文件是否与当前实时计算出的一致，不一致则说明机器发生变化了。）", EncryptType.TASK_ID),
    CLOSE_UNZIP_COUNT_CHECK("closeUnzipCountCheck", "解压后文件数量检测开关", EncryptType.TASK_ID),
    DONT_CHECK_DB_RESTORE("dontCheckDbRestore", "数据库还原检测开关", EncryptType.TASK_ID),
    DONT_EXECUTE_MONGODB("dontExecuteMongodb", "当前升级任务自动跳过weaver-im中的mongodb脚本执行，", EncryptType.TASK_ID),
    DONT_CHECK_DISKSPACE("dontCheckDiskSpace", "磁盘空间检测开关", EncryptType.TASK_ID),
    DONT_CHECK_GENDIR_DISK_SPACE("dontCheckGenDirDiskSpace", "不检测磁盘根目录空间，默认检测，阈值是checkGendirSpaceGtIntGb配置的值，默认3G", EncryptType.TASK_ID),
    CLOSE_UPPOLICY_LIMIT("closeUpPolicyLimit", "关闭升级策略限制，即使是基线包，也允许选择半量升级等", EncryptType.CUSTOMERID),
    DONT_CHECK_INCOMPLETE_TASK("dontCheckIncompleteTask", "跳过未完成的任务检测", EncryptType.TASK_ID),
    DBTEST_TOOLS_AVAILABLE("dbtestToolsAvailable", "数据库测试工具开关", EncryptType.DATE),
    SHADING_MANAGER_TOOLS_AVAILABLE("shardingManagerToolsAvailable", "分库信息注册维护开关", EncryptType.DATE),
    DONT_CHECK_SHADING_INFO("dontCheckShadingInfo", "跳过分库信息检测", EncryptType.TASK_ID),
    OPEN_REPEATED_UPGRADE("openRepeatedUpgrade", "开启重复升级功能", EncryptType.TASK_ID),
    /**
     * Stored unencoded and multi-valued (0, 1 or 2 by its description), so it works with
     * encryptEquals' prefix test or a direct getPropVal read.
     */
    DONT_SCAN_MERGESERVICEMD5("dontScanMergeServiceMD5", "扫描合并服务的MD5开关，默认为0：扫描安装MD5,2：扫描实时MD5,1：不扫描安装MD5", EncryptType.NO),
    SKIP_IMAGE_PRODUCTION_ONCE("skipImageProductionOnce", "容器化升级时，跳过做镜像的步骤", EncryptType.TASK_ID),
    OPEN_UP_MAINTENANCE_TOOLS("openUpMaintenanceTools","开启维护工具", EncryptType.CUSTOMERID),

    OPEN_DOWNLOAD_UP_TABLE_LIST("openDownloadUpTableList", "开启备份数据库步骤下载升级涉及到的表名清单", EncryptType.NO),
    OPEN_ONLINE_UPG_TAB("openOnlineUpgTab", "开启在线升级下载功能", EncryptType.NO),
    CLOSE_DBINFO_PAGE_TAB("closeDbInfoPageTab", "关闭数据库信息页", EncryptType.NO),
    SKIP_ONLINE_UPG_CERT_VERIFY("skipOnlineUpgCertVerify", "在线下载跳过证书验证", EncryptType.TASK_ID),
    OPEN_HALF_UP_MANUAL_CONFIRM("openHalfUpManualConfirm", "开启半量升级，第二批需要手动继续的功能（客户定制配置）", EncryptType.NO),
    TEST_MONGO_CONNECTION_IN_LOCAL("testMongoConnectionInLocal", "使用本地方法测试mongo连接", EncryptType.TASK_ID),
    DONT_CHECK_DATA("dontCheckData", "当前升级任务执行脚本时，不检查运维平台中已执行过的sql脚本文件，仅对当前任务生效", EncryptType.TASK_ID),
    DONT_CHECK_SQL_DATA("dontCheckSqlData", "当前升级任务执行脚本时，不检查e10数据库中已执行过的sql脚本记录，仅对当前任务生效", EncryptType.TASK_ID),
    AUTO_IGNORE_ERRORSERVER("autoIgnoreErrorServer", "自动忽略升级包中错误的服务，例如：包中有某个服务但升级环境中没有该服务，则自动忽略该服务", EncryptType.TASK_ID),
    DONT_CHECK_VERSION_SNAPSHOT("dontCheckVersionSnapshot", "交叉校验开关（检查升级包中带的版本文件与当前系统中所有服务的安装形态是否一致）", EncryptType.TASK_ID),
    USE_JAVA_UNZIP("useJavaUnzip", "强制使用java解压开关", EncryptType.TASK_ID),
    DONT_CHECK_LABEL("dontCheckLabel", "跳包检查开关（升级包编号必须大于或者等于历史升级的最大包号）", EncryptType.TASK_ID),
    ALLOW_ZIPPACKAGEUPGRADE("allowZipPackageUpgrade", "允许升级zip包，仅测试时使用，客户环境严禁使用改配置！！！", EncryptType.NO),
    DONT_BAK_FILES("dontBakFiles", "升级前不备份e10服务文件，生效后，以后得升级都将永远不会备份，请勿乱用！", EncryptType.CUSTOMERID),
    DONT_BAK_FILES_ONCE("dontBakFilesOnce", "升级前不备份e10服务文件，仅对当前任务生效", EncryptType.TASK_ID),
    SKIP_JVM_CONFIG_BLOCK("skipJvmConfigBlock", "JVM参数配置报错时不阻塞升级，仅记录报错服务（放弃本次JVM配置）", EncryptType.TASK_ID),
    CLOSE_JVM_CONFIG("closeJvmConfig", "JVM参数自动配置总开关（不加密，默认0开启，改为1关闭；关闭后即使升级包带jvm配置文件也不处理，仅记录日志）", EncryptType.NO),
    DONT_CHECK_ZIPFILE_SAMECASE("dontCheckZipFileSameCase", "zip中同名大小写同步检测开关", EncryptType.TASK_ID),
    DONT_UPDATE_E10_ALLINONE_TOOLS("dontUpdateE10AllinoneTools","不更新王五那边的SDK工具包", EncryptType.TASK_ID),
    CLOSE_UPGRADEAFTERINSTALL("closeUpgradeAfterInstall","关闭安装后升级hotfix功能", EncryptType.NO),
    /**
     * Its value is a policy list rather than a number, so getPropVal returns it whole:
     * "default,half" has no underscore and is not numeric.
     */
    ALLOW_UPPOLICY( "allowUpPolicy", "允许的升级策略类型（value不是0、1，是：default,half...）", EncryptType.NO),
    OPEN_FRONT_WITH_HALF("openFrontWithHalf", "允许前端半量升级，在半量升级时会自动重启前端", EncryptType.NO),
    AUTO_DELETE_DUPLICATE_JAR("autoDeleteDuplicateJar", "自动根据sdk工具删除高低版本jar包，默认为1", EncryptType.NO),
    SUPPORT_SHARDING("supportSharding", "支持分库分表的开关，默认为1，即支持分库分表", EncryptType.NO),
    CLOSE_AUTO_SKIP_ERRORSQL("closeAutoSkipErrorSql", "关闭自动跳过错误sql脚本的开关，默认为0，即不关闭，自动跳过错误sql脚本的数量为CONTINUOUT_ERRORSQL_WARNING_NUM配置的值，默认跳过10次", EncryptType.NO),
    PUBLIC_CHECK_EXCLUDE("publicCheckExclude", "公共检测排除的错误类型（逗号分隔），值不是0,1", EncryptType.TASK_ID),
    CHECK_TABLES_SIZE_GT_NGB("checkTableSizeGtNgb", "大表检测的阈值GB，超过阈值，将会被检测并提示到前端", EncryptType.NO),
    CHECK_GENDIR_SPACE_GT_INT_GB("checkGendirSpaceGtIntGb", "磁盘根目录检测的阈值GB，超过阈值，将会被检测并提示到前端", EncryptType.NO),

    KEEP_HISTORY_UPGRADE_PACKAGE_NUM("keepHistoryUpgradePackageNum", "保留历史升级包的个数", EncryptType.NO),
    CLOSE_BIG_TABLE_CHECK("closeBigTableCheck", "关闭大表检测，一次更改，永久生效！", EncryptType.NO),

    CLOSE_SERVER_ENCODING_CHECK("closeServerEncodingCheck", "关闭服务器编码检测", EncryptType.TASK_ID),
    CLEAR_BAKRECORD_RESERVED_QUANTITY("clearBakRecordReservedQuantity", "自动清理备份保留的数量", EncryptType.NO),
    /**
     * Holds service names, not 0/1; getPropVal returns the name unchanged unless the part before
     * an underscore is numeric.
     */
    MANUAL_SKIP_RESTART_SERVER("manualSkipRestartServer", "服务重启时间过长，希望跳过这个服务的重启，不再等待重启完成，单次生效，后续升级该服务不会自动跳过重启，仍然会等待重启完成。注意：配置值不是0和1，是具体的服务名。", EncryptType.NO),
    SLOW_SQL_TIME_THRESHOLD_MS("slowSqlTimeThresholdMs", "设置慢sql的阈值，单位ms，默认1000ms", EncryptType.NO),
    DONT_CHECK_UP_CLUSTER("dontCheckUpCluster", "不检测集群信息，即使有集群节点之间版本不一致的情况，也会跳过", EncryptType.TASK_ID),
    DONT_CHECK_DATA_ID_CHANGE("dontCheckDataId", "不检测dataId是否发生变化，即使dataId发生变化的情况，也会跳过", EncryptType.TASK_ID),
    DONT_BLOCK_E10_SYSTEM_CHECK("dontBlockE10SystemCheck", "对E10系统检查结果进行阻断的开关", EncryptType.NO),
    SHOW_CLEAR_BAK_RECORD_BTN("showClearBakRecordBtn", "展示清理备份记录按钮", EncryptType.DATE),
    SHOW_JVM_CONFIG_ROLLBACK_BTN("showJvmConfigRollbackBtn", "展示JVM配置回滚按钮", EncryptType.DATE),
    SHOW_FRONT_OPERATION_BTN("showFrontOperationBtn", "展示前端操作按钮", EncryptType.DATE),
    DONT_CHECK_VERSION("dontCheckVersion", "微服务版本检查开关（检查服务历史版本与当前升级版本是否连续）",EncryptType.TASK_ID),
    DONT_UPDATE_IMPROP_AFTER_UPGRADE("dontUpdateImPropAfterUpgrade", "不做升级后更新IM配置的操作", EncryptType.TASK_ID),
    AUTO_SKIP_RESTART_ERROR_SERVER_MINUTE_TIME("autoSkipRestartErrorServerMinuteTime","autoSkipRestartErrorServerMinuteTime", EncryptType.NO),
    CONTINUOUT_ERRORSQL_WARNING_NUM("continuousErrorsqlWarningNum","continuousErrorsqlWarningNum", EncryptType.NO),
    USE_SDK_CHECK("useSdkCheck","useSdkCheck", EncryptType.DATE),
    USE_SDK_CHECK_FORCE("useSdkCheckForce","useSdkCheckForce", EncryptType.NO),
    SINGLE_SERVER_WITHOUT_EXPORT_MD5("singleServerWithoutExportMD5","singleServerWithoutExportMD5", EncryptType.NO),
    CHECK_INITSQL_DIR("checkInitsqlDir","checkInitsqlDir", EncryptType.NO),
    AUTO_REPAIRE_INSTALL_MD5("autoRepaireInstallMd5", "autoRepaireInstallMd5", EncryptType.NO),
    
    OPEN_EXECUTESQLBATCH("openExecuteSqlBatch", "openExecuteSqlBatch", EncryptType.TASK_ID),
    SCAN_REALTIME_FILE_EXCLUDE("scanRealTimeFileExclude","scanRealTimeFileExclude",EncryptType.NO),
    SCAN_REALTIME_FILE_NOT_CLEAR_HISTORY("scanRealTimeFileNotClearHistory", "scanRealTimeFileNotClearHistory", EncryptType.NO),
    OPEN_AUTO_ADD_NGINX_CONFIG("openAutoAddNginxConfig","openAutoAddNginxConfig",EncryptType.NO),
    BAKFILESEXCLUDE("bakFilesExclude","bakFilesExclude",EncryptType.NO),
    BAK_JARS_EXCLUDE("bakJarsExclude","备份时忽略的jar文件名关键字，逗号分隔",EncryptType.NO),
    AUTO_EXPROT_VERSIONINFO_UPGRADED("autoExprotSysVersionInfoUpgraded", "autoExprotSysVersionInfoUpgraded", EncryptType.NO),
    BAK_FILE_FILTER_RULES("bakFileFilterRules", "bakFileFilterRules", EncryptType.NO),
    IS_ECIM("isEcim","isEcim",EncryptType.NO),
    DONT_CHECK_FILECHANGE_4_ECIM("dontCheckFileChange4Ecim","dontCheckFileChange4Ecim",EncryptType.NO),
    DONT_SHOW_FILECHANGE("dontShowFileChange","dontShowFileChange",EncryptType.NO),
    DONT_SHOW_FILELIST("dontShowFileList","升级完成后，不展示文件列表检测信息，仅日志记录",EncryptType.NO),
    CONTAINER_TYPE("containerType","containerType",EncryptType.NO),
    REFRESH_FRONT_VERSION("refreshFrontVersion","refreshFrontVersion",EncryptType.NO),
    /**
     * The last two constants feed isCloseEncryptConfig: CLOSE_ENCRYPT_CONFIGTEMP is checked
     * against the current date string and CLOSE_ENCRYPT_CONFIG against the local IP, and a match
     * in either makes every encryptEquals call use the plain prefix test.
     */
    IS_TEST("isTest","isTest",EncryptType.IP),
    CLOSE_ENCRYPT_CONFIGTEMP("closeEncryptConfigTemp","closeEncryptConfigTemp",EncryptType.DATE),
    CLOSE_ENCRYPT_CONFIG("closeEncryptConfig","closeEncryptConfig",EncryptType.IP),
    ONLINE_UPG_URL("onlineUpgUrl", "在线下载升级包的外网接口地址", EncryptType.NO),
    UPGRADE_AFTER_INSTALL_URL("upgradeAfterInstallUrl", "安装后hotfix升级的外网接口地址", EncryptType.NO),
    ;
    /**
     * Human-readable description, passed as the constructor's second argument.
     */
    private String name;
    /**
     * Property name in the settings file; keyOf also accepts it besides the constant name.
     */
    private String key;
    /**
     * Chooses the comparison encryptEquals applies and whether getPropVal strips an underscore
     * suffix.
     */
    private EncryptType encryptType;
    private String defaultValue;
    /**
     * Parameters arrive as key then name, the reverse of the field declaration order, so a new
     * constant must list its file key first.
     */
    UpSettingEnum(String key, String name, EncryptType encryptType) {
        this.key = key;
        this.name = name;
        this.encryptType = encryptType;
    }

    /**
     * Returns true when either bypass entry holds the encoding of "1" for its context: the
     * temporary one is checked first against TimeUtil.getCurrentDateString(), so it only matches
     * while that string is unchanged, then the permanent one against the local machine IP. Stored
     * text of length two or less, including a missing entry read with the default, is rejected
     * before any encoding is computed.
     */
    public static boolean isCloseEncryptConfig() {
        String closeEncryptConfigPropValue = CLOSE_ENCRYPT_CONFIG.getPropVal("");
        String closeEncryptConfigPropValueTemp = CLOSE_ENCRYPT_CONFIGTEMP.getPropVal("");

        if (closeEncryptConfigPropValueTemp.length() > 2 &&  SecurityHelper.encryptUpKey(CLOSE_ENCRYPT_CONFIGTEMP, "1",TaskManager.envInfo.getCustomerId(), TimeUtil.getCurrentDateString()).equals(closeEncryptConfigPropValueTemp)) {
            return true;
        }
        return closeEncryptConfigPropValue.length()>2 &&  SecurityHelper.encryptUpKey(CLOSE_ENCRYPT_CONFIG, "1",TaskManager.envInfo.getCustomerId(), MachineInfoManager.getInstance().getLocalMachine().getIp()).equals(closeEncryptConfigPropValue);
    }

    /**
     * Synchronized on the constant, so concurrent checks of the same switch run one at a time. Any
     * failure, including having no task, is printed and rethrown as a RuntimeException naming the
     * key, so callers get an unchecked exception rather than false.
     */
    public synchronized boolean encryptEquals(String value){
        try {
            // A missing entry reads as "0", so an absent NO-type switch matches value "0".
            String propValue = this.getPropVal("0");
            if(this.getEncryptType()==EncryptType.NO || isCloseEncryptConfig()){
                // Prefix test, not equality: a stored "10" matches value "1", and a stored "1_x"
                // was already cut to "1" by getPropVal.
                return propValue.startsWith(value);
            }
            // Stored text shorter than two characters, such as the "0" read for a missing entry,
            // is rejected without computing an encoding.
            if(propValue.length()<2){
                return false;
            }
            String v="";
            // The fourth argument ties the encoding to its context: DATE to the current date
            // string, IP to this machine's address, CUSTOMERID to the customer id again, and the
            // remaining TASK_ID case to the first task id.
            if(this.getEncryptType()==EncryptType.DATE){
                v= SecurityHelper.encryptUpKey(this,value,TaskManager.envInfo.getCustomerId(), TimeUtil.getCurrentDateString());
            }else if(this.getEncryptType()==EncryptType.IP){
                v=SecurityHelper.encryptUpKey(this,value,TaskManager.envInfo.getCustomerId(), MachineInfoManager.getInstance().getLocalMachine().getIp());
            }else if(this.getEncryptType()==EncryptType.CUSTOMERID){
                v=SecurityHelper.encryptUpKey(this,value,TaskManager.envInfo.getCustomerId(), TaskManager.envInfo.getCustomerId());
            }else {
                // Only the first id in TaskManager's list is used, so with several tasks the
                // stored value must be encoded for that one.
                List<String> taskIdList = TaskManager.getAllTaskId();
                if(taskIdList.isEmpty()){
                    throw new Exception("当前没有升级任务，无法处理加密配置！");
                }
                v=SecurityHelper.encryptUpKey(this,value,TaskManager.envInfo.getCustomerId(), taskIdList.get(0));
            }

            // Exact equality with the computed encoding, with no prefix tolerance as in the
            // unencoded branch.
            return v.equals(propValue);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("处理加密配置"+this.getKey()+"异常："+e.getMessage());
        }
    }


    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    /**
     * Matches either the enum name or the file key, ignoring case, and returns the first hit in
     * declaration order; null means the key is unknown, which clearUnknowProp relies on. Example:
     * "DONT_CHECK_DATA_ID_CHANGE" and "dontcheckdataid" resolve to the same constant.
     */
    public static UpSettingEnum keyOf(String key) {
        UpSettingEnum[] enumList = UpSettingEnum.values();
        for (UpSettingEnum enumInstance : enumList) {
            if (enumInstance.toString().equalsIgnoreCase(key) || enumInstance.getKey().equalsIgnoreCase(key)) {
                return enumInstance;
            }
        }
        return null;
    }

    public String getPropVal(String defaultValue) {
        String value = Util.null2String(PropUtil.getProperties(GCONSTUClient.upgradeSettingPath, this.getKey()), defaultValue).trim();
        // Encoded values are returned untouched, since any rewriting would break encryptEquals'
        // exact comparison.
        if(this.encryptType!=EncryptType.NO){
            return value;
        }
        //兼容 值_时间 的配置格式，取下划线前的数字部分
        String valueTemp = value.contains("_") ? value.split("_")[0] : value;
        // Example: "1_abc" gives "1"; "a_b" splits to "a", which is not numeric, so "a_b" is
        // returned intact; a value without an underscore is returned as read.
        return Util.isNumeric(valueTemp) ? valueTemp : value;
    }

    /**
     * Writes value as given with no encoding, so for encrypted types the caller must pass the
     * already encoded text that encryptEquals will compute.
     */
    public void putPropVal(String value) {
        //直接覆盖原值
        PropUtil.writeProperties(GCONSTUClient.upgradeSettingPath, this.getKey(), value);
    }

    public EncryptType getEncryptType() {
        return encryptType;
    }

    /**
     * state and info are only exposed through their getters; encryptEquals dispatches on the
     * constant itself, not on state.
     */
    public enum EncryptType {
        NO("不加密",0),
        TASK_ID("任务号加密",1),
        DATE("日期加密",2),
        IP("IP",3),
        CUSTOMERID("客户ID",4),
        ;
        private int state;
        private String info;
        EncryptType(String info,int state) {
            this.state = state;
            this.info = info;
        }

        public int getState() {
            return state;
        }

        public String getInfo() {
            return info;
        }
    }

    /**
     * Removes every entry in the settings file whose key keyOf cannot resolve, leaving recognised
     * switches in place. A missing file is a no-op, and any failure while reading or removing is
     * printed and swallowed, so a cleanup that stops early can leave some unknown keys behind.
     */
    public static void clearUnknowProp(){
        File upgradeSettingFile = new File(GCONSTUClient.upgradeSettingPath);
        if(!upgradeSettingFile.exists()){
            return;
        }
        try {
            Properties properties =PropUtil.getProperties(upgradeSettingFile);
            Set<String> keys = properties.stringPropertyNames();
            for (String key : keys) {
                // Each removal goes to the file through PropUtil, while the loop runs over the key
                // set read once before it started.
                if(UpSettingEnum.keyOf(key)==null){
                    PropUtil.remove(GCONSTUClient.upgradeSettingPath,key);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
