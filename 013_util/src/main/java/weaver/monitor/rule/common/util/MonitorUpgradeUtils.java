/*
 * Writes an upgrade script to disk for a separate, later run: a PowerShell script on Windows,
 * otherwise a bash script whose paths come from RuntimeUtil on Tomcat or from AnsibleConfig
 * elsewhere. Each script detaches itself from its caller, stops the monitor, unpacks an upgrade
 * zip, moves the scanned rules directory to a timestamped backup and creates an empty one,
 * restarts, and renames the zip so a later run no longer finds it. The bash scripts also delete a
 * fixed list of jars from WEB-INF/lib. The Java side only writes text and, for the bash variants,
 * prunes e-monitor-master entries from app/updateMaster; nothing here runs the script. The
 * SystemSetting property tomcatUpgrade3 is the only state carried between calls, and it picks
 * between the two Tomcat scripts.
 */
package weaver.monitor.rule.common.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;

import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.core.PlatformConfigHelper;

/**
 * Has no fields and a single static method, so nothing here needs an instance and no state is kept
 * between calls apart from the SystemSetting property the Tomcat branch reads and writes.
 */
public class MonitorUpgradeUtils {

  /**
   * Overwrites cmd/updatemaster.ps1 or cmd/updateMaster.sh under the chosen root. An exception
   * before the script is opened is rethrown as an IllegalStateException, so the caller can tell
   * that no new script was written; later ones are swallowed. Two concurrent calls write the same
   * file, because nothing here serialises them.
   */
  public static void createShell() {
    // Declared outside the try so the catch and finally can see it. Whether it is still null tells
    // the catch if the script file was ever opened. The finally uses it to close the writer on
    // every path that got that far, including paths where writing or pruning threw.
    BufferedWriter bw = null;
    // One try covers all three branches, so the same catch rule applies everywhere: a failure
    // before the FileWriter opens reaches the caller, and any failure after it does not.
    try {
      // The clock is read once and all six fields come from that one value, so minute and second
      // cannot straddle a tick the way six separate now() calls could. The reading uses the JVM
      // default time zone.
      LocalDateTime currentDateTime = LocalDateTime.now();
      int year = currentDateTime.getYear();
      int month = currentDateTime.getMonthValue();
      int day = currentDateTime.getDayOfMonth();
      int hour = currentDateTime.getHour();
      int minute = currentDateTime.getMinute();
      int second = currentDateTime.getSecond();
      // Zero-pads each field into yyyyMMddHHmmss. A month of 3 becomes 03 and a second of 5
      // becomes 05, giving 14 digits for any four-digit year. Only the bash scripts use this
      // value, and they embed it as literal text, so their rules backup name records when the
      // script was generated, not when it ran. The PowerShell script calls Get-Date at run time
      // for its own suffix.
      String dateTimeStr = String.format("%04d%02d%02d%02d%02d%02d", year, month, day, hour, minute, second);
      // SystemUtils.IS_OS_WINDOWS is a constant fixed from the os.name property when that class
      // loads. It is tested before isTomcat, so a Tomcat install on Windows still gets the
      // PowerShell script and never reads or sets tomcatUpgrade3 or prunes app/updateMaster.
      if (SystemUtils.IS_OS_WINDOWS) {
        String filePath = String.format("%s%s%s%s%s",  RuntimeUtil.getWebAppRootPath(), File.separator, "cmd", File.separator, "updatemaster.ps1");
        File shell = new File(filePath);
        // FileWriter(File) truncates any existing script and encodes the text with the platform
        // default charset. Once this assignment succeeds bw is non-null, so any exception raised
        // after this point is swallowed by the catch instead of reaching the caller.
        bw = new BufferedWriter(new FileWriter(shell));
        // At run time the script moves to the parent of its own folder, relaunches itself as a
        // hidden powershell.exe with EM_DETACHED set and exits after 2 s; the child inherits the
        // variable and does the work. It picks the newest exact .zip in appRoot/updateMaster, then
        // appRoot/app/updateMaster, exiting 1 if none. It stops weaver_emonitor and each process
        // whose path contains e-monitor, waits 6 s, expands into the folder two levels above
        // appRoot, backs up and recreates scanned/rules, starts the service, suffixes the zip with
        // the timestamp so the .zip filter skips it later, and grants Everyone read/execute on
        // cmd.
        bw.write("<#\n" +
            "# File: updatemaster.ps1\n" +
            "# Created Date: 2024-05-22\n" +
            "# Author: example-author\n" +
            "# Contact: <author@example.com>\n" +
            "# Last Modified: Wednesday May 22nd 2024 9:49:25 am\n" +
            "# Copyright (c) 2024 Example Corp\n" +
            "# It is never too late to be what you might have been.\n" +
            "# Dec:\n" +
            "# -----\n" +
            "# HISTORY:\n" +
            "# Date      \t By\tComments\n" +
            "# ----------\t---\t----------------------------------------------------------\n" +
            "#>\n" +
            "$scriptPath = $MyInvocation.MyCommand.Path\n" +
            "$workingDir = Split-Path -Path $PSScriptRoot -Parent\n" +
            "Set-Location $workingDir\n" +
            "$appRoot = '" + RuntimeUtil.getWebAppRootPath() + "'\n" +
            "$monitorRoot = Split-Path -Path $appRoot -Parent\n" +
            "$monitorRoot = Split-Path -Path $monitorRoot -Parent\n" +
            "$debugFile = '" + RuntimeUtil.getWebAppRootPath() + "/logs/upgrade.log'\n" +
            "if (-not (Test-Path -Path $debugFile)) { New-Item -Path $debugFile -ItemType File -Force | Out-Null }\n" +
            "function Write-DebugLog {\n" +
            "    param([string]$Message)\n" +
            "    Add-Content -Path $debugFile -Value ((Get-Date -Format 'yyyy-MM-dd HH:mm:ss') + ' ' + $Message)\n" +
            "}\n" +
            "Write-DebugLog '==== updateMaster start ===='\n" +
            "if (-not $env:EM_DETACHED) {\n" +
            "    $env:EM_DETACHED = '1'\n" +
            "    $argumentList = @('-NoProfile', '-ExecutionPolicy', 'Bypass', '-File', \"`\"$scriptPath`\"\")\n" +
            "    Write-DebugLog '[STEP] start detached powershell process'\n" +
            "    Start-Process -FilePath 'powershell.exe' -ArgumentList $argumentList -WorkingDirectory $workingDir -WindowStyle Hidden\n" +
            "    Start-Sleep -Seconds 2\n" +
            "    exit 0\n" +
            "}\n" +
            "Write-DebugLog '[STEP] detached process entered'\n" +
            "# Find the first .zip file in the app/updateMaster directory\n" +
            "Write-DebugLog '[STEP] locating zip package'\n" +
            "$updateMasterDir = Join-Path $appRoot 'updateMaster'\n" +
            "$legacyUpdateMasterDir = Join-Path $appRoot 'app/updateMaster'\n" +
            "$name = $null\n" +
            "if (Test-Path -Path $updateMasterDir) {\n" +
            "    $name = Get-ChildItem -Path $updateMasterDir -Filter \"*.zip\" | Where-Object { $_.Extension -eq '.zip' } | Sort-Object LastWriteTime -Descending | Select-Object -First 1\n" +
            "}\n" +
            "if ($null -eq $name -and (Test-Path -Path $legacyUpdateMasterDir)) {\n" +
            "    $name = Get-ChildItem -Path $legacyUpdateMasterDir -Filter \"*.zip\" | Where-Object { $_.Extension -eq '.zip' } | Sort-Object LastWriteTime -Descending | Select-Object -First 1\n" +
            "}\n" +
            "if ($null -eq $name) {\n" +
            "    Write-DebugLog ('[ERROR] no zip package found, checked: ' + $updateMasterDir + ' ; ' + $legacyUpdateMasterDir)\n" +
            "    exit 1\n" +
            "}\n" +
            "Write-DebugLog ('[STEP] found zip: ' + $name.FullName)\n" +
            "$processes = Get-Process\n" +
            "\n" +
            "# Filter processes that have 'e-monitor' in their path\n" +
            "$eMonitorProcesses = @()\n" +
            "\n" +
            "foreach ($process in $processes) {\n" +
            "    try {\n" +
            "        # Get the process path\n" +
            "        $processPath = $process.Path\n" +
            "    }\n" +
            "    catch {\n" +
            "        # If the path property is not accessible, continue to the next process\n" +
            "        continue\n" +
            "    }\n" +
            "\n" +
            "    # Check if the path contains 'e-monitor'\n" +
            "    if ($processPath -like '*e-monitor*') {\n" +
            "        $eMonitorProcesses += $process\n" +
            "    }\n" +
            "}\n" +
            "\n" +
            "# Output the filtered processes\n" +
            "\n" +
            "\n" +
            "try {\n" +
            "    Write-DebugLog '[STEP] stopping service weaver_emonitor'\n" +
            "    Stop-Service weaver_emonitor -Force -NoWait 2>&1 | Out-File -Append -FilePath $debugFile\n" +
            "    foreach ($process in $eMonitorProcesses) {\n" +
            "        Write-DebugLog ('[STEP] stopping process: ' + $process.Name + ' (' + $process.Id + ')')\n" +
            "        Stop-Process  $($process.Id) -Force 2>&1 | Out-File -Append -FilePath $debugFile\n" +
            "        Write-DebugLog '----------'\n" +
            "    }\n" +
            "    Write-DebugLog '[STEP] stop commands submitted'\n" +
            "}\n" +
            "catch {\n" +
            "    Write-DebugLog ('[WARN] stop service/process failed: ' + $_.Exception.Message)\n" +
            "}\n" +
            "# Run the stop.sh script\n" +
            "\n" +
            "\n" +
            "# Wait for 6 seconds\n" +
            "Write-DebugLog '[STEP] sleep 6s waiting for stop'\n" +
            "Start-Sleep -Seconds 6\n" +
            "\n" +
            "# Append the name of the zip file to debug.txt\n" +
            "$name | Out-File -Append -FilePath $debugFile\n" +
            "\n" +
            "# Unzip the file into the parent directory and append the output to debug.txt\n" +
            "Write-DebugLog '[STEP] expand archive to parent directory'\n" +
            "Write-DebugLog ('[STEP] expand target: ' + $monitorRoot)\n" +
            "Expand-Archive -Path $name.FullName -DestinationPath $monitorRoot -Force 2>&1 | Out-File -Append -FilePath $debugFile\n" +
            "Write-DebugLog '[STEP] expand archive finished'\n" +
            "\n" +
            "# Wait for 3 seconds\n" +
            "Write-DebugLog '[STEP] sleep 3s after expand archive'\n" +
            "Start-Sleep -Seconds 3\n" +
            "\n" +
            "# Move the rules directory to a backup location with timestamp\n" +
            "$timestamp = Get-Date -Format \"yyyyMMddHHmmss\"\n" +
            "Write-DebugLog ('[STEP] backup rules dir to app/scanned/rules_back_' + $timestamp)\n" +
            "Move-Item -Path (Join-Path $appRoot 'scanned/rules') -Destination (Join-Path $appRoot ('scanned/rules_back_' + $timestamp)) 2>&1 | Out-File -Append -FilePath $debugFile\n" +
            "\n" +
            "# Wait for 3 seconds\n" +
            "Write-DebugLog '[STEP] sleep 3s after backup rules dir'\n" +
            "Start-Sleep -Seconds 3\n" +
            "\n" +
            "# Create a new rules directory\n" +
            "Write-DebugLog '[STEP] create rules directory'\n" +
            "New-Item -Path (Join-Path $appRoot 'scanned/rules') -ItemType Directory -Force 2>&1 | Out-File -Append -FilePath $debugFile\n" +
            "\n" +
            "\n" +
            "try {\n" +
            "    Write-DebugLog '[STEP] starting service weaver_emonitor'\n" +
            "    Start-Service weaver_emonitor 2>&1 | Out-File -Append -FilePath $debugFile\n" +
            "    Write-DebugLog '[STEP] start service command submitted'\n" +
            "}\n" +
            "catch {\n" +
            "    Write-DebugLog ('[WARN] start service failed: ' + $_.Exception.Message)\n" +
            "}\n" +
            "\n" +
            "\n" +
            "# Rename the zip file by appending \"_1\" to its name\n" +
            "Write-DebugLog '[STEP] rename zip package'\n" +
            "Rename-Item -Path $name.FullName -NewName ($name.FullName + \"_$timestamp\") 2>&1 | Out-File -Append -FilePath $debugFile\n" +
            "\n" +
            "# Set permissions for the cmd directory\n" +
            "Write-DebugLog '[STEP] grant permissions to app/cmd'\n" +
            "icacls (Join-Path $appRoot 'cmd') /grant Everyone:(OI)(CI)(RX) 2>&1 | Out-File -Append -FilePath $debugFile\n" +
            "Write-DebugLog '[DONE] updateMaster finished'\n");
        // close flushes as well, so once these two calls return the whole script is on disk. The
        // close in the finally then does nothing, because closing an already closed BufferedWriter
        // has no effect.
        bw.flush();
        // The Windows branch ends here. Unlike the two bash branches, it neither prunes
        // app/updateMaster nor touches tomcatUpgrade3, so repeated calls on Windows always write
        // the same script text apart from the embedded root.
        bw.close();
      } else if(PlatformConfigHelper.isTomcat()){
        // This branch is reached only on a non-Windows OS when isTomcat holds. The root is read
        // once for the check below, but the script text calls getWebAppRootPath again for each
        // path it splices, so the check holds only while that method keeps returning the same
        // value.
        String webAppRoot = RuntimeUtil.getWebAppRootPath();
        // The web root is spliced unquoted into mv, mkdir, chmod and find arguments in the bash
        // text. A path with ;, |, & or any whitespace character is therefore refused. The
        // exception is rethrown by the catch at the end as an IllegalStateException. Because it
        // is thrown before the FileWriter opens, any existing updateMaster.sh is left unchanged.
        if(webAppRoot.matches(".*[;|&\\s].*")){
          // The message says the path contains illegal characters. The catch wraps it in an
          // IllegalStateException, which is the type the caller actually sees, with this exception
          // kept as its cause.
          throw new java.lang.IllegalArgumentException("路径包含非法字符！");
        }
        // An absent value, or anything other than the exact string 1, selects the else branch.
        // That branch's script also extracts lib_tomcat.zip, and it stores 1 once it has written
        // its script and pruned app/updateMaster. So the first successful call on a host writes
        // the lib_tomcat.zip variant, and later calls write this shorter one.
        if("1".equals(SystemSetting.getProperty("tomcatUpgrade3"))){
          String filePath = String.format("%s%s%s%s%s",RuntimeUtil.getWebAppRootPath(), File.separator, "cmd", File.separator, "updateMaster.sh");
          File shell = new File(filePath);
          // As on Windows, the cmd directory must already exist. If opening fails, bw is still
          // null and the caller receives an IllegalStateException; once it succeeds, later
          // failures stay inside this method.
          bw = new BufferedWriter(new FileWriter(shell));
          // The written script appends all its output to getMonitorPath()/logs/upgrade.log. Its
          // first copy relaunches updateMaster.sh under nohup and setsid, so the work runs in a
          // new session, and exits after 2 s. The relaunched copy sees EM_DETACHED, ignores TERM,
          // HUP, INT and QUIT, and continues: background ./stop.sh, move scanned/rules to
          // rules_back_ plus the generation timestamp, recreate it, wait 15 s, unzip what find
          // returned into ../, make start.sh and stop.sh executable, delete the listed jars, run
          // ./start.sh in the foreground, append _1 to the zip name and make cmd executable.
          bw.write("#!/bin/bash\n" +
                  "timestamp=$(date '+%F %T')\n" +
                  "echo \"==== ${timestamp} updateMaster ====\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                  "exec >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log 2>&1\n" +
                  "if [ -z \"$EM_DETACHED\" ]; then\n" +
                  "  export EM_DETACHED=1\n" +
                  "  script_dir=\"$(cd \"$(dirname \"$0\")\" && pwd)\"\n" +
                  "  nohup setsid bash \"${script_dir}/updateMaster.sh\" \"$@\" </dev/null >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log 2>&1 &\n" +
                  "  sleep 2\n" +
                  "  exit 0\n" +
                  "fi\n" +
                  "# Ignore termination signals so stop.sh cannot kill this script\n" +
                  "trap '' TERM HUP INT QUIT\n" +
                  "echo \"[$(date '+%F %T')] [STEP] chmod stop.sh\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                  "chmod 755 -R " + RuntimeUtil.getMonitorPath() + "/stop.sh\n" +
                  "echo \"[$(date '+%F %T')] [STEP] stop start (async)\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                  "( ./stop.sh >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log 2>&1 & )\n" +
                  "echo \"[$(date '+%F %T')] [STEP] stop triggered (async)\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                  "name=$(find app/updateMaster -name \"*.zip\")\n" +
                  "echo \"[$(date '+%F %T')] [STEP] found zip: ${name}\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                  "echo \"[$(date '+%F %T')] [STEP] backup rules dir\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                  "mv " + RuntimeUtil.getWebAppRootPath() + "/scanned/rules " + RuntimeUtil.getWebAppRootPath() + "/scanned/rules_back_" + dateTimeStr + "\n" +
                  "echo \"[$(date '+%F %T')] [STEP] mkdir rules dir\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                  "mkdir " + RuntimeUtil.getWebAppRootPath() + "/scanned/rules\n" +
                  "echo \"[$(date '+%F %T')] [STEP] sleep 15s waiting for stop\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                  "sleep 15s\n" +
                  "echo \"[$(date '+%F %T')] [STEP] unzip ${name}\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                  "unzip -o ${name}  -d  ../\n" +
                  "echo \"[$(date '+%F %T')] [STEP] unzip done, sleep 3s\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                  "sleep 3s\n" +
                  "echo \"[$(date '+%F %T')] [STEP] chmod start.sh stop.sh\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                  "chmod 755 -R " + RuntimeUtil.getMonitorPath() + "/start.sh\n" +
                  "chmod 755 -R " + RuntimeUtil.getMonitorPath() + "/stop.sh\n" +
                  "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                  "  \\( \\\n" +
                  "  -name \"amqp-client-5.9.0.jar\" -o \\\n" +
                  "  -name \"c3p0-0.9.1.1.jar\" -o \\\n" +
                  "  -name \"c3p0-0.9.5.5.jar\" -o \\\n" +
                  "  -name \"commons-collections-3.2.1.jar\" -o \\\n" +
                  "  -name \"commons-compress-1.21.jar\" -o \\\n" +
                  "  -name \"commons-compress-1.21-jar.weaver.20241262.jar\" -o \\\n" +
                  "  -name \"commons-configuration-1.10.jar\" -o \\\n" +
                  "  -name \"commons-fileupload-1.3.3.jar\" -o \\\n" +
                  "  -name \"commons-io-2.11.0.jar\" -o \\\n" +
                  "  -name \"commons-io-2.19.0.jar\" \\\n" +
                  "  \\) \\\n" +
                  "  -delete\n" +
                  "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                  "  \\( \\\n" +
                  "  -name \"commons-io-2.5.jar\" -o \\\n" +
                  "  -name \"commons-lang-2.6.jar\" -o \\\n" +
                  "  -name \"commons-lang3-3.11.jar\" -o \\\n" +
                  "  -name \"commons-lang3-3.9.jar\" -o \\\n" +
                  "  -name \"commons-net-3.3.jar\" -o \\\n" +
                  "  -name \"commons-net-3.6.jar\" -o \\\n" +
                  "  -name \"dom4j-1.6.1.jar\" -o \\\n" +
                  "  -name \"e10-allinone-api-configcommentparser-1.0.0.jar\" -o \\\n" +
                  "  -name \"e10-allinone-api-configcommentparser-2.1.9.jar\" -o \\\n" +
                  "  -name \"e10-allinone-api-configcommentparser-2.2.11.jar\" \\\n" +
                  "  \\) \\\n" +
                  "  -delete\n" +
                  "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                  "  \\( \\\n" +
                  "  -name \"e10-allinone-api-configcommentparser-2.2.3.jar\" -o \\\n" +
                  "  -name \"e10-allinone-api-configcommentparser-2.2.5.jar\" -o \\\n" +
                  "  -name \"e10-allinone-api-configcommentparser-2.2.6.jar\" -o \\\n" +
                  "  -name \"elasticsearch-7.10.2.jar\" -o \\\n" +
                  "  -name \"elasticsearch-rest-client-7.10.2.jar\" -o \\\n" +
                  "  -name \"fileupload-1.2.2..jar\" -o \\\n" +
                  "  -name \"guava-25.0-jre.jar\" -o \\\n" +
                  "  -name \"jackson-annotations-2.11.0.jar\" -o \\\n" +
                  "  -name \"jackson-annotations-2.18.0.jar\" -o \\\n" +
                  "  -name \"jackson-core-2.11.0.jar\" \\\n" +
                  "  \\) \\\n" +
                  "  -delete\n" +
                  "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                  "  \\( \\\n" +
                  "  -name \"jackson-core-2.18.0.jar\" -o \\\n" +
                  "  -name \"jackson-databind-2.11.0.jar\" -o \\\n" +
                  "  -name \"jackson-databind-2.15.3.jar\" -o \\\n" +
                  "  -name \"jackson-databind-2.18.0.jar\" -o \\\n" +
                  "  -name \"jackson-dataformat-cbor-2.10.4.jar\" -o \\\n" +
                  "  -name \"jackson-dataformat-cbor-2.13.4.jar\" -o \\\n" +
                  "  -name \"jackson-dataformat-cbor-2.18.0.jar\" -o \\\n" +
                  "  -name \"jackson-dataformat-smile-2.10.4.jar\" -o \\\n" +
                  "  -name \"jackson-dataformat-smile-2.13.4.jar\" -o \\\n" +
                  "  -name \"jackson-dataformat-xml-2.18.0.jar\" \\\n" +
                  "  \\) \\\n" +
                  "  -delete\n" +
                  "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                  "  \\( \\\n" +
                  "  -name \"jackson-dataformat-yaml-2.10.4.jar\" -o \\\n" +
                  "  -name \"jackson-dataformat-yaml-2.13.4.jar\" -o \\\n" +
                  "  -name \"jackson-dataformat-yaml-2.18.0.jar\" -o \\\n" +
                  "  -name \"jackson-datatype-jdk8-2.11.4.jar\" -o \\\n" +
                  "  -name \"jackson-datatype-jdk8-2.18.0.jar\" -o \\\n" +
                  "  -name \"jackson-datatype-jsr310-2.11.4.jar\" -o \\\n" +
                  "  -name \"jackson-datatype-jsr310-2.18.0.jar\" -o \\\n" +
                  "  -name \"jackson-module-parameter-names-2.11.4.jar\" -o \\\n" +
                  "  -name \"jackson-module-parameter-names-2.18.0.jar\" -o \\\n" +
                  "  -name \"jakarta.el-3.0.3.jar\" \\\n" +
                  "  \\) \\\n" +
                  "  -delete\n" +
                  "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                  "  \\( \\\n" +
                  "  -name \"Java-WebSocket-1.3.5.jar\" -o \\\n" +
                  "  -name \"jedis-2.8.0.jar\" -o \\\n" +
                  "  -name \"jjwt-0.9.0.jar\" -o \\\n" +
                  "  -name \"jna-5.10.0.jar\" -o \\\n" +
                  "  -name \"jna-5.13.0.jar\" -o \\\n" +
                  "  -name \"jna-5.5.0.jar\" -o \\\n" +
                  "  -name \"jna-platform-5.10.0.jar\" -o \\\n" +
                  "  -name \"jose4j-0.9.2.jar\" -o \\\n" +
                  "  -name \"jsch-0.1.55.jar\" -o \\\n" +
                  "  -name \"jsch-0.1.72.jar\" \\\n" +
                  "  \\) \\\n" +
                  "  -delete\n" +
                  "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                  "  \\( \\\n" +
                  "  -name \"json-20230227.jar\" -o \\\n" +
                  "  -name \"kafka-clients-2.4.1.jar\" -o \\\n" +
                  "  -name \"kotlin-stdlib-1.4.20.jar\" -o \\\n" +
                  "  -name \"log4j-1.2.14.jar\" -o \\\n" +
                  "  -name \"log4j-api-2.17.0.jar\" -o \\\n" +
                  "  -name \"log4j-api-2.18.0.jar\" -o \\\n" +
                  "  -name \"log4j-core-2.17.0.jar\" -o \\\n" +
                  "  -name \"mongo-java-driver-3.0.4.jar\" -o \\\n" +
                  "  -name \"mssql-jdbc-9.1.1.jre8-preview.jar\" -o \\\n" +
                  "  -name \"mybatis-plus-core-3.5.1.jar\" \\\n" +
                  "  \\) \\\n" +
                  "  -delete\n" +
                  "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                  "  \\( \\\n" +
                  "  -name \"mysql-connector-java-5.1.47.jar\" -o \\\n" +
                  "  -name \"nacos-api-1.4.2.jar\" -o \\\n" +
                  "  -name \"nacos-client-1.4.2.jar\" -o \\\n" +
                  "  -name \"nacos-client-1.4.2.weaver.20230626.jar\" -o \\\n" +
                  "  -name \"nacos-client-1.4.2.weaver.20231208.jar\" -o \\\n" +
                  "  -name \"nacos-client-2.3.3.weaver.20240299.jar\" -o \\\n" +
                  "  -name \"nacos-client-2.4.1.weaver.20240299.jar\" -o \\\n" +
                  "  -name \"nacos-common-1.4.2.jar\" -o \\\n" +
                  "  -name \"nacos-common-1.4.8.jar\" -o \\\n" +
                  "  -name \"oceanbase-client-2.4.0.jar\" \\\n" +
                  "  \\) \\\n" +
                  "  -delete\n" +
                  "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                  "  \\( \\\n" +
                  "  -name \"okhttp-3.10.0.jar\" -o \\\n" +
                  "  -name \"okhttp-3.12.13.jar\" -o \\\n" +
                  "  -name \"okio-1.14.0.jar\" -o \\\n" +
                  "  -name \"okio-1.14.1.jar\" -o \\\n" +
                  "  -name \"oshi-core-6.1.4.jar\" -o \\\n" +
                  "  -name \"poi-ooxml-4.1.2.jar\" -o \\\n" +
                  "  -name \"poi-ooxml-5.4.0.jar\" -o \\\n" +
                  "  -name \"postgresql-42.5.5.jar\" -o \\\n" +
                  "  -name \"postgresql.jar\" -o \\\n" +
                  "  -name \"protobuf-java-3.21.12.jar\" -o \\\n" +
                  "  -name \"sigar-1.6.4.jar\" \\\n" +
                  "  \\) \\\n" +
                  "  -delete\n" +
                  "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                  "  \\( \\\n" +
                  "  -name \"sigar-x86-winnt.lib\" -o \\\n" +
                  "  -name \"slf4j-api-1.7.25.jar\" -o \\\n" +
                  "  -name \"slf4j-api-1.7.30.jar\" -o \\\n" +
                  "  -name \"snakeyaml-1.26.jar\" -o \\\n" +
                  "  -name \"snappy-java-1.1.7.3.jar\" -o \\\n" +
                  "  -name \"spring-aop-4.3.29.RELEASE.jar\" -o \\\n" +
                  "  -name \"spring-aop-5.3.27.jar\" -o \\\n" +
                  "  -name \"spring-aop-5.3.39.jar\" -o \\\n" +
                  "  -name \"spring-aspects-4.3.29.RELEASE.jar\" -o \\\n" +
                  "  -name \"spring-aspects-5.3.27.jar\" \\\n" +
                  "  \\) \\\n" +
                  "  -delete\n" +
                  "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                  "  \\( \\\n" +
                  "  -name \"spring-aspects-5.3.39.jar\" -o \\\n" +
                  "  -name \"spring-beans-4.3.29.RELEASE.jar\" -o \\\n" +
                  "  -name \"spring-beans-5.3.27.jar\" -o \\\n" +
                  "  -name \"spring-beans-5.3.39.jar\" -o \\\n" +
                  "  -name \"spring-boot-actuator-autoconfigure-2.5.15.jar\" -o \\\n" +
                  "  -name \"spring-boot-autoconfigure-2.5.15.jar\" -o \\\n" +
                  "  -name \"spring-context-4.3.29.RELEASE.jar\" -o \\\n" +
                  "  -name \"spring-context-5.3.27.jar\" -o \\\n" +
                  "  -name \"spring-context-5.3.39.jar\" -o \\\n" +
                  "  -name \"spring-context-support-5.3.27.jar\" \\\n" +
                  "  \\) \\\n" +
                  "  -delete\n" +
                  "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                  "  \\( \\\n" +
                  "  -name \"spring-core-4.3.29.RELEASE.jar\" -o \\\n" +
                  "  -name \"spring-core-5.3.27.jar\" -o \\\n" +
                  "  -name \"spring-core-5.3.40.weaver202401218.jar\" -o \\\n" +
                  "  -name \"spring-core-5.3.41.RELEASE.jar\" -o \\\n" +
                  "  -name \"spring-expression-4.3.29.RELEASE.jar\" -o \\\n" +
                  "  -name \"spring-expression-5.3.27.jar\" -o \\\n" +
                  "  -name \"spring-expression-5.3.39.jar\" -o \\\n" +
                  "  -name \"spring-jdbc-4.3.29.RELEASE.jar\" -o \\\n" +
                  "  -name \"spring-jdbc-5.3.27.jar\" -o \\\n" +
                  "  -name \"spring-jdbc-5.3.39.jar\" \\\n" +
                  "  \\) \\\n" +
                  "  -delete\n" +
                  "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                  "  \\( \\\n" +
                  "  -name \"spring-messaging-5.3.39.jar\" -o \\\n" +
                  "  -name \"spring-messaging-5.3.3.jar\" -o \\\n" +
                  "  -name \"spring-security-config-4.2.3.RELEASE.jar\" -o \\\n" +
                  "  -name \"spring-security-config-5.6.4.jar\" -o \\\n" +
                  "  -name \"spring-security-core-4.2.3.RELEASE.jar\" -o \\\n" +
                  "  -name \"spring-security-core-5.6.4.jar\" -o \\\n" +
                  "  -name \"spring-security-core-5.7.12.jar\" -o \\\n" +
                  "  -name \"spring-security-core-5.7.14.jar\" -o \\\n" +
                  "  -name \"spring-security-core-5.7.16-weaver20250609.jar\" -o \\\n" +
                  "  -name \"spring-security-crypto-5.6.4.jar\" \\\n" +
                  "  \\) \\\n" +
                  "  -delete\n" +
                  "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                  "  \\( \\\n" +
                  "  -name \"spring-security-web-4.2.3.RELEASE.jar\" -o \\\n" +
                  "  -name \"spring-security-web-5.6.4.jar\" -o \\\n" +
                  "  -name \"spring-security-web-5.7.10.jar\" -o \\\n" +
                  "  -name \"spring-security-web-5.7.8.jar\" -o \\\n" +
                  "  -name \"spring-tx-4.3.29.RELEASE.jar\" -o \\\n" +
                  "  -name \"spring-tx-5.3.27.jar\" -o \\\n" +
                  "  -name \"spring-tx-5.3.39.jar\" -o \\\n" +
                  "  -name \"spring-web-4.3.29.RELEASE.jar\" -o \\\n" +
                  "  -name \"spring-web-5.3.27.jar\" -o \\\n" +
                  "  -name \"spring-web-5.3.39.jar\" \\\n" +
                  "  \\) \\\n" +
                  "  -delete\n" +
                  "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                  "  \\( \\\n" +
                  "  -name \"spring-webmvc-4.3.29.RELEASE.jar\" -o \\\n" +
                  "  -name \"spring-webmvc-5.3.27.jar\" -o \\\n" +
                  "  -name \"spring-websocket-5.3.27.jar\" -o \\\n" +
                  "  -name \"spring-websocket-5.3.39.jar\" -o \\\n" +
                  "  -name \"spring-websocket-5.3.3.jar\" -o \\\n" +
                  "  -name \"tika-core-2.9.2.jar\" -o \\\n" +
                  "  -name \"weaver-framework-configcenter-sdk-2.14.0.RELEASE.jar\" -o \\\n" +
                  "  -name \"weaver-framework-configcenter-sdk-2.18.0.RELEASE.jar\" -o \\\n" +
                  "  -name \"weaver-framework-configcenter-sdk-2.19.0.RELEASE.jar\" -o \\\n" +
                  "  -name \"weaver-framework-configcenter-sdk-2.21.0.RELEASE.jar\" \\\n" +
                  "  \\) \\\n" +
                  "  -delete\n" +
                  "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                  "  \\( \\\n" +
                  "  -name \"weaver-framework-configcenter-sdk-2.24.0.RELEASE.jar\" -o \\\n" +
                  "  -name \"weaver-framework-configcenter-sdk-2.25.0.RELEASE.jar\" -o \\\n" +
                  "  -name \"weaver-framework-configcenter-sdk-2.26.0.RELEASE.jar\" -o \\\n" +
                  "  -name \"weaver-framework-configcenter-sdk-2.30.0.RELEASE.jar\" -o \\\n" +
                  "  -name \"weaver-framework-configcenter-sdk-2.35.0.RELEASE.jar\" -o \\\n" +
                  "  -name \"zip4j-2.10.0.jar\" -o \\\n" +
                  "  -name \"zt-zip-1.9.jar\" -o \\\n" +
                  "  -name \"spring-core-5.3.42.weaver20250327.jar\" -o \\\n" +
                  "  -name \"spring-core-5.3.39.jar\" -o \\\n" +
                  "  -name \"commons-fileupload-1.5.jar\" -o \\\n" +
                  "  -name \"spring-boot-actuator-2.5.15.jar\" \\\n" +
                  "  \\) \\\n" +
                  "  -delete \n" +
                  "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                  "  \\( \\\n" +
                  "  -name \"commons-compress-1.21-jar.weaver.20241262.jar\" -o \\\n" +
                  "  -name \"easyexcel-core-3.2.1.jar\" -o \\\n" +
                  "  -name \"easyexcel-support-3.2.1.jar\" -o \\\n" +
                  "  -name \"poi-4.1.2.jar\" -o \\\n" +
                  "  -name \"poi-ooxml-schemas-4.1.2.jar\" -o \\\n" +
                  "  -name \"xmlbeans-3.1.0.jar\" -o \\\n" +
                  "  -name \"ooxml-schemas-1.4.jar\" -o \\\n" +
                  "  -name \"mybatis-plus-extension-3.5.1.jar\"  \\\n" +
                  "  \\) \\\n" +
                  "  -delete\n" +
                  "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                  "  \\( \\\n" +
                  "  -name \"druid-1.2.6.jar\" -o \\\n" +
                  "  -name \"log4j-api-2.25.3.jar\" -o \\\n" +
                  "  -name \"log4j-core-2.18.0.jar\" -o \\\n" +
                  "  -name \"druid-1.2.23.jar\" -o \\\n" +
                  "  -name \"okio-1.17.6.jar\" -o \\\n" +
                  "  -name \"jackson-databind-2.1.80-weaver-2.15.3.jar\"  \\\n" +
                  "  \\) \\\n" +
                  "  -delete \n" +
                  "echo \"[$(date '+%F %T')] [STEP] start\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                  "./start.sh\n" +
                  "echo \"[$(date '+%F %T')] [STEP] rename zip\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                  "mv ${name} ${name}_1\n" +
                  "echo \"[$(date '+%F %T')] [STEP] chmod cmd dir\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                  "chmod 755 -R " + RuntimeUtil.getWebAppRootPath() + "/cmd\n" +
                  "echo \"[$(date '+%F %T')] [DONE] updateMaster finished\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n");
          // The writer is closed before the prune starts, so the script is complete on disk even
          // if the prune throws; such a throw is swallowed because bw is already set.
          bw.flush();
          bw.close();
          // The directory comes from AnsibleConfig, not from RuntimeUtil like the paths inside the
          // script, and the prune runs now, when the script is generated, before the script itself
          // ever executes.
          File file = new File(AnsibleConfig.E_MONITOR_ROOT_PATH + "/app/updateMaster/");
          // listFiles returns null when the path is missing or is not a directory. The loop then
          // throws a NullPointerException, and the catch swallows it since bw is set, so the
          // method still returns normally with the script already written.
          File[] files = file.listFiles();
          // listFiles returns only direct children, so nothing in subdirectories of
          // app/updateMaster is examined.
          for (File file1 : files) {
            // A case-sensitive prefix test on the bare name, so files and directories alike are
            // candidates, whatever their extension or suffix.
            if(file1.getName().startsWith("e-monitor-master")){
              // The boolean result is ignored. A non-empty directory, or a file that cannot be
              // removed, simply stays, and the loop moves on to the next entry without any error.
              file1.delete();
            }
          }
        }else {
          // The same file that the other Tomcat branch writes, so whichever branch ran last
          // decides which script is on disk when it is launched.
          String filePath = String.format("%s%s%s%s%s",RuntimeUtil.getWebAppRootPath(), File.separator, "cmd", File.separator, "updateMaster.sh");
          File shell = new File(filePath);
          // Truncates the existing updateMaster.sh. From this assignment on, the tomcatUpgrade3
          // update below depends on the write and the prune both finishing without an exception.
          bw = new BufferedWriter(new FileWriter(shell));
          // This script matches the shorter Tomcat variant plus unzip -o lib_tomcat.zip right
          // after the main package, so lib_tomcat.zip must be in the launch directory by then.
          // Each find wraps its -name tests in \( \): without them -delete would bind only to the
          // last name, since find's implied -a binds tighter than -o. The finds recurse below
          // WEB-INF/lib and run after extraction, so a jar the package itself delivers under one
          // of these names is removed too.
          bw.write("#!/bin/bash\n" +
                  "timestamp=$(date '+%F %T')\n" +
                  "echo \"==== ${timestamp} updateMaster ====\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                  "exec >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log 2>&1\n" +
                  "if [ -z \"$EM_DETACHED\" ]; then\n" +
                  "  export EM_DETACHED=1\n" +
                  "  script_dir=\"$(cd \"$(dirname \"$0\")\" && pwd)\"\n" +
                  "  nohup setsid bash \"${script_dir}/updateMaster.sh\" \"$@\" </dev/null >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log 2>&1 &\n" +
                  "  sleep 2\n" +
                  "  exit 0\n" +
                  "fi\n" +
                  "# Ignore termination signals so stop.sh cannot kill this script\n" +
                  "trap '' TERM HUP INT QUIT\n" +
                  "echo \"[$(date '+%F %T')] [STEP] chmod stop.sh\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                  "chmod 755 -R " + RuntimeUtil.getMonitorPath() + "/stop.sh\n" +
                  "echo \"[$(date '+%F %T')] [STEP] stop start (async)\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                  "( ./stop.sh >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log 2>&1 & )\n" +
                  "echo \"[$(date '+%F %T')] [STEP] stop triggered (async)\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                  "name=$(find app/updateMaster -name \"*.zip\")\n" +
                  "echo \"[$(date '+%F %T')] [STEP] found zip: ${name}\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                  "echo \"[$(date '+%F %T')] [STEP] backup rules dir\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                  "mv " + RuntimeUtil.getWebAppRootPath() + "/scanned/rules " + RuntimeUtil.getWebAppRootPath() + "/scanned/rules_back_" + dateTimeStr + "\n" +
                  "echo \"[$(date '+%F %T')] [STEP] mkdir rules dir\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                  "mkdir " + RuntimeUtil.getWebAppRootPath() + "/scanned/rules\n" +
                  "echo \"[$(date '+%F %T')] [STEP] sleep 15s waiting for stop\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                  "sleep 15s\n" +
                  "echo \"[$(date '+%F %T')] [STEP] unzip ${name}\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                  "unzip -o ${name}  -d  ../\n" +
                  "echo \"[$(date '+%F %T')] [STEP] unzip done, sleep 3s\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                  "sleep 3s\n" +
                  "echo \"[$(date '+%F %T')] [STEP] unzip lib_tomcat.zip\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                  "unzip -o lib_tomcat.zip\n" +
                  "echo \"[$(date '+%F %T')] [STEP] chmod start.sh stop.sh\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                  "chmod 755 -R " + RuntimeUtil.getMonitorPath() + "/start.sh\n" +
                  "chmod 755 -R " + RuntimeUtil.getMonitorPath() + "/stop.sh\n" +
                  "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                  "  \\( \\\n" +
                  "  -name \"amqp-client-5.9.0.jar\" -o \\\n" +
                  "  -name \"c3p0-0.9.1.1.jar\" -o \\\n" +
                  "  -name \"c3p0-0.9.5.5.jar\" -o \\\n" +
                  "  -name \"commons-collections-3.2.1.jar\" -o \\\n" +
                  "  -name \"commons-compress-1.21.jar\" -o \\\n" +
                  "  -name \"commons-compress-1.21-jar.weaver.20241262.jar\" -o \\\n" +
                  "  -name \"commons-configuration-1.10.jar\" -o \\\n" +
                  "  -name \"commons-fileupload-1.3.3.jar\" -o \\\n" +
                  "  -name \"commons-io-2.11.0.jar\" -o \\\n" +
                  "  -name \"commons-io-2.19.0.jar\" \\\n" +
                  "  \\) \\\n" +
                  "  -delete\n" +
                  "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                  "  \\( \\\n" +
                  "  -name \"commons-io-2.5.jar\" -o \\\n" +
                  "  -name \"commons-lang-2.6.jar\" -o \\\n" +
                  "  -name \"commons-lang3-3.11.jar\" -o \\\n" +
                  "  -name \"commons-lang3-3.9.jar\" -o \\\n" +
                  "  -name \"commons-net-3.3.jar\" -o \\\n" +
                  "  -name \"commons-net-3.6.jar\" -o \\\n" +
                  "  -name \"dom4j-1.6.1.jar\" -o \\\n" +
                  "  -name \"e10-allinone-api-configcommentparser-1.0.0.jar\" -o \\\n" +
                  "  -name \"e10-allinone-api-configcommentparser-2.1.9.jar\" -o \\\n" +
                  "  -name \"e10-allinone-api-configcommentparser-2.2.11.jar\" \\\n" +
                  "  \\) \\\n" +
                  "  -delete\n" +
                  "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                  "  \\( \\\n" +
                  "  -name \"e10-allinone-api-configcommentparser-2.2.3.jar\" -o \\\n" +
                  "  -name \"e10-allinone-api-configcommentparser-2.2.5.jar\" -o \\\n" +
                  "  -name \"e10-allinone-api-configcommentparser-2.2.6.jar\" -o \\\n" +
                  "  -name \"elasticsearch-7.10.2.jar\" -o \\\n" +
                  "  -name \"elasticsearch-rest-client-7.10.2.jar\" -o \\\n" +
                  "  -name \"fileupload-1.2.2..jar\" -o \\\n" +
                  "  -name \"guava-25.0-jre.jar\" -o \\\n" +
                  "  -name \"jackson-annotations-2.11.0.jar\" -o \\\n" +
                  "  -name \"jackson-annotations-2.18.0.jar\" -o \\\n" +
                  "  -name \"jackson-core-2.11.0.jar\" \\\n" +
                  "  \\) \\\n" +
                  "  -delete\n" +
                  "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                  "  \\( \\\n" +
                  "  -name \"jackson-core-2.18.0.jar\" -o \\\n" +
                  "  -name \"jackson-databind-2.11.0.jar\" -o \\\n" +
                  "  -name \"jackson-databind-2.15.3.jar\" -o \\\n" +
                  "  -name \"jackson-databind-2.18.0.jar\" -o \\\n" +
                  "  -name \"jackson-dataformat-cbor-2.10.4.jar\" -o \\\n" +
                  "  -name \"jackson-dataformat-cbor-2.13.4.jar\" -o \\\n" +
                  "  -name \"jackson-dataformat-cbor-2.18.0.jar\" -o \\\n" +
                  "  -name \"jackson-dataformat-smile-2.10.4.jar\" -o \\\n" +
                  "  -name \"jackson-dataformat-smile-2.13.4.jar\" -o \\\n" +
                  "  -name \"jackson-dataformat-xml-2.18.0.jar\" \\\n" +
                  "  \\) \\\n" +
                  "  -delete\n" +
                  "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                  "  \\( \\\n" +
                  "  -name \"jackson-dataformat-yaml-2.10.4.jar\" -o \\\n" +
                  "  -name \"jackson-dataformat-yaml-2.13.4.jar\" -o \\\n" +
                  "  -name \"jackson-dataformat-yaml-2.18.0.jar\" -o \\\n" +
                  "  -name \"jackson-datatype-jdk8-2.11.4.jar\" -o \\\n" +
                  "  -name \"jackson-datatype-jdk8-2.18.0.jar\" -o \\\n" +
                  "  -name \"jackson-datatype-jsr310-2.11.4.jar\" -o \\\n" +
                  "  -name \"jackson-datatype-jsr310-2.18.0.jar\" -o \\\n" +
                  "  -name \"jackson-module-parameter-names-2.11.4.jar\" -o \\\n" +
                  "  -name \"jackson-module-parameter-names-2.18.0.jar\" -o \\\n" +
                  "  -name \"jakarta.el-3.0.3.jar\" \\\n" +
                  "  \\) \\\n" +
                  "  -delete\n" +
                  "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                  "  \\( \\\n" +
                  "  -name \"Java-WebSocket-1.3.5.jar\" -o \\\n" +
                  "  -name \"jedis-2.8.0.jar\" -o \\\n" +
                  "  -name \"jjwt-0.9.0.jar\" -o \\\n" +
                  "  -name \"jna-5.10.0.jar\" -o \\\n" +
                  "  -name \"jna-5.13.0.jar\" -o \\\n" +
                  "  -name \"jna-5.5.0.jar\" -o \\\n" +
                  "  -name \"jna-platform-5.10.0.jar\" -o \\\n" +
                  "  -name \"jose4j-0.9.2.jar\" -o \\\n" +
                  "  -name \"jsch-0.1.55.jar\" -o \\\n" +
                  "  -name \"jsch-0.1.72.jar\" \\\n" +
                  "  \\) \\\n" +
                  "  -delete\n" +
                  "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                  "  \\( \\\n" +
                  "  -name \"json-20230227.jar\" -o \\\n" +
                  "  -name \"kafka-clients-2.4.1.jar\" -o \\\n" +
                  "  -name \"kotlin-stdlib-1.4.20.jar\" -o \\\n" +
                  "  -name \"log4j-1.2.14.jar\" -o \\\n" +
                  "  -name \"log4j-api-2.17.0.jar\" -o \\\n" +
                  "  -name \"log4j-api-2.18.0.jar\" -o \\\n" +
                  "  -name \"log4j-core-2.17.0.jar\" -o \\\n" +
                  "  -name \"mongo-java-driver-3.0.4.jar\" -o \\\n" +
                  "  -name \"mssql-jdbc-9.1.1.jre8-preview.jar\" -o \\\n" +
                  "  -name \"mybatis-plus-core-3.5.1.jar\" \\\n" +
                  "  \\) \\\n" +
                  "  -delete\n" +
                  "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                  "  \\( \\\n" +
                  "  -name \"mysql-connector-java-5.1.47.jar\" -o \\\n" +
                  "  -name \"nacos-api-1.4.2.jar\" -o \\\n" +
                  "  -name \"nacos-client-1.4.2.jar\" -o \\\n" +
                  "  -name \"nacos-client-1.4.2.weaver.20230626.jar\" -o \\\n" +
                  "  -name \"nacos-client-1.4.2.weaver.20231208.jar\" -o \\\n" +
                  "  -name \"nacos-client-2.3.3.weaver.20240299.jar\" -o \\\n" +
                  "  -name \"nacos-client-2.4.1.weaver.20240299.jar\" -o \\\n" +
                  "  -name \"nacos-common-1.4.2.jar\" -o \\\n" +
                  "  -name \"nacos-common-1.4.8.jar\" -o \\\n" +
                  "  -name \"oceanbase-client-2.4.0.jar\" \\\n" +
                  "  \\) \\\n" +
                  "  -delete\n" +
                  "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                  "  \\( \\\n" +
                  "  -name \"okhttp-3.10.0.jar\" -o \\\n" +
                  "  -name \"okhttp-3.12.13.jar\" -o \\\n" +
                  "  -name \"okio-1.14.0.jar\" -o \\\n" +
                  "  -name \"okio-1.14.1.jar\" -o \\\n" +
                  "  -name \"oshi-core-6.1.4.jar\" -o \\\n" +
                  "  -name \"poi-ooxml-4.1.2.jar\" -o \\\n" +
                  "  -name \"poi-ooxml-5.4.0.jar\" -o \\\n" +
                  "  -name \"postgresql-42.5.5.jar\" -o \\\n" +
                  "  -name \"postgresql.jar\" -o \\\n" +
                  "  -name \"protobuf-java-3.21.12.jar\" -o \\\n" +
                  "  -name \"sigar-1.6.4.jar\" \\\n" +
                  "  \\) \\\n" +
                  "  -delete\n" +
                  "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                  "  \\( \\\n" +
                  "  -name \"sigar-x86-winnt.lib\" -o \\\n" +
                  "  -name \"slf4j-api-1.7.25.jar\" -o \\\n" +
                  "  -name \"slf4j-api-1.7.30.jar\" -o \\\n" +
                  "  -name \"snakeyaml-1.26.jar\" -o \\\n" +
                  "  -name \"snappy-java-1.1.7.3.jar\" -o \\\n" +
                  "  -name \"spring-aop-4.3.29.RELEASE.jar\" -o \\\n" +
                  "  -name \"spring-aop-5.3.27.jar\" -o \\\n" +
                  "  -name \"spring-aop-5.3.39.jar\" -o \\\n" +
                  "  -name \"spring-aspects-4.3.29.RELEASE.jar\" -o \\\n" +
                  "  -name \"spring-aspects-5.3.27.jar\" \\\n" +
                  "  \\) \\\n" +
                  "  -delete\n" +
                  "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                  "  \\( \\\n" +
                  "  -name \"spring-aspects-5.3.39.jar\" -o \\\n" +
                  "  -name \"spring-beans-4.3.29.RELEASE.jar\" -o \\\n" +
                  "  -name \"spring-beans-5.3.27.jar\" -o \\\n" +
                  "  -name \"spring-beans-5.3.39.jar\" -o \\\n" +
                  "  -name \"spring-boot-actuator-autoconfigure-2.5.15.jar\" -o \\\n" +
                  "  -name \"spring-boot-autoconfigure-2.5.15.jar\" -o \\\n" +
                  "  -name \"spring-context-4.3.29.RELEASE.jar\" -o \\\n" +
                  "  -name \"spring-context-5.3.27.jar\" -o \\\n" +
                  "  -name \"spring-context-5.3.39.jar\" -o \\\n" +
                  "  -name \"spring-context-support-5.3.27.jar\" \\\n" +
                  "  \\) \\\n" +
                  "  -delete\n" +
                  "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                  "  \\( \\\n" +
                  "  -name \"spring-core-4.3.29.RELEASE.jar\" -o \\\n" +
                  "  -name \"spring-core-5.3.27.jar\" -o \\\n" +
                  "  -name \"spring-core-5.3.40.weaver202401218.jar\" -o \\\n" +
                  "  -name \"spring-core-5.3.41.RELEASE.jar\" -o \\\n" +
                  "  -name \"spring-expression-4.3.29.RELEASE.jar\" -o \\\n" +
                  "  -name \"spring-expression-5.3.27.jar\" -o \\\n" +
                  "  -name \"spring-expression-5.3.39.jar\" -o \\\n" +
                  "  -name \"spring-jdbc-4.3.29.RELEASE.jar\" -o \\\n" +
                  "  -name \"spring-jdbc-5.3.27.jar\" -o \\\n" +
                  "  -name \"spring-jdbc-5.3.39.jar\" \\\n" +
                  "  \\) \\\n" +
                  "  -delete\n" +
                  "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                  "  \\( \\\n" +
                  "  -name \"spring-messaging-5.3.39.jar\" -o \\\n" +
                  "  -name \"spring-messaging-5.3.3.jar\" -o \\\n" +
                  "  -name \"spring-security-config-4.2.3.RELEASE.jar\" -o \\\n" +
                  "  -name \"spring-security-config-5.6.4.jar\" -o \\\n" +
                  "  -name \"spring-security-core-4.2.3.RELEASE.jar\" -o \\\n" +
                  "  -name \"spring-security-core-5.6.4.jar\" -o \\\n" +
                  "  -name \"spring-security-core-5.7.12.jar\" -o \\\n" +
                  "  -name \"spring-security-core-5.7.14.jar\" -o \\\n" +
                  "  -name \"spring-security-core-5.7.16-weaver20250609.jar\" -o \\\n" +
                  "  -name \"spring-security-crypto-5.6.4.jar\" \\\n" +
                  "  \\) \\\n" +
                  "  -delete\n" +
                  "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                  "  \\( \\\n" +
                  "  -name \"spring-security-web-4.2.3.RELEASE.jar\" -o \\\n" +
                  "  -name \"spring-security-web-5.6.4.jar\" -o \\\n" +
                  "  -name \"spring-security-web-5.7.10.jar\" -o \\\n" +
                  "  -name \"spring-security-web-5.7.8.jar\" -o \\\n" +
                  "  -name \"spring-tx-4.3.29.RELEASE.jar\" -o \\\n" +
                  "  -name \"spring-tx-5.3.27.jar\" -o \\\n" +
                  "  -name \"spring-tx-5.3.39.jar\" -o \\\n" +
                  "  -name \"spring-web-4.3.29.RELEASE.jar\" -o \\\n" +
                  "  -name \"spring-web-5.3.27.jar\" -o \\\n" +
                  "  -name \"spring-web-5.3.39.jar\" \\\n" +
                  "  \\) \\\n" +
                  "  -delete\n" +
                  "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                  "  \\( \\\n" +
                  "  -name \"spring-webmvc-4.3.29.RELEASE.jar\" -o \\\n" +
                  "  -name \"spring-webmvc-5.3.27.jar\" -o \\\n" +
                  "  -name \"spring-websocket-5.3.27.jar\" -o \\\n" +
                  "  -name \"spring-websocket-5.3.39.jar\" -o \\\n" +
                  "  -name \"spring-websocket-5.3.3.jar\" -o \\\n" +
                  "  -name \"tika-core-2.9.2.jar\" -o \\\n" +
                  "  -name \"weaver-framework-configcenter-sdk-2.14.0.RELEASE.jar\" -o \\\n" +
                  "  -name \"weaver-framework-configcenter-sdk-2.18.0.RELEASE.jar\" -o \\\n" +
                  "  -name \"weaver-framework-configcenter-sdk-2.19.0.RELEASE.jar\" -o \\\n" +
                  "  -name \"weaver-framework-configcenter-sdk-2.21.0.RELEASE.jar\" \\\n" +
                  "  \\) \\\n" +
                  "  -delete\n" +
                  "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                  "  \\( \\\n" +
                  "  -name \"weaver-framework-configcenter-sdk-2.24.0.RELEASE.jar\" -o \\\n" +
                  "  -name \"weaver-framework-configcenter-sdk-2.25.0.RELEASE.jar\" -o \\\n" +
                  "  -name \"weaver-framework-configcenter-sdk-2.26.0.RELEASE.jar\" -o \\\n" +
                  "  -name \"weaver-framework-configcenter-sdk-2.30.0.RELEASE.jar\" -o \\\n" +
                  "  -name \"weaver-framework-configcenter-sdk-2.35.0.RELEASE.jar\" -o \\\n" +
                  "  -name \"zip4j-2.10.0.jar\" -o \\\n" +
                  "  -name \"zt-zip-1.9.jar\" -o \\\n" +
                  "  -name \"spring-core-5.3.42.weaver20250327.jar\" -o \\\n" +
                  "  -name \"spring-core-5.3.39.jar\" -o \\\n" +
                  "  -name \"commons-fileupload-1.5.jar\" -o \\\n" +
                  "  -name \"spring-boot-actuator-2.5.15.jar\" \\\n" +
                  "  \\) \\\n" +
                  "  -delete \n" +
                  "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                  "  \\( \\\n" +
                  "  -name \"commons-compress-1.21-jar.weaver.20241262.jar\" -o \\\n" +
                  "  -name \"easyexcel-core-3.2.1.jar\" -o \\\n" +
                  "  -name \"easyexcel-support-3.2.1.jar\" -o \\\n" +
                  "  -name \"poi-4.1.2.jar\" -o \\\n" +
                  "  -name \"poi-ooxml-schemas-4.1.2.jar\" -o \\\n" +
                  "  -name \"xmlbeans-3.1.0.jar\" -o \\\n" +
                  "  -name \"ooxml-schemas-1.4.jar\" -o \\\n" +
                  "  -name \"mybatis-plus-extension-3.5.1.jar\"  \\\n" +
                  "  \\) \\\n" +
                  "  -delete\n" +
                  "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                  "  \\( \\\n" +
                  "  -name \"druid-1.2.6.jar\" -o \\\n" +
                  "  -name \"log4j-api-2.25.3.jar\" -o \\\n" +
                  "  -name \"log4j-core-2.18.0.jar\" -o \\\n" +
                  "  -name \"druid-1.2.23.jar\" -o \\\n" +
                  "  -name \"okio-1.17.6.jar\" -o \\\n" +
                  "  -name \"jackson-databind-2.1.80-weaver-2.15.3.jar\"  \\\n" +
                  "  \\) \\\n" +
                  "  -delete \n" +
                  "echo \"[$(date '+%F %T')] [STEP] start\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                  "./start.sh\n" +
                  "echo \"[$(date '+%F %T')] [STEP] rename zip\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                  "mv ${name} ${name}_1\n" +
                  "echo \"[$(date '+%F %T')] [STEP] chmod cmd dir\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                  "chmod 755 -R " + RuntimeUtil.getWebAppRootPath() + "/cmd\n" +
                  "echo \"[$(date '+%F %T')] [DONE] updateMaster finished\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n");
          // As in the shorter branch, closing first means a failed prune cannot leave a partly
          // written script behind.
          bw.flush();
          bw.close();
          // The prune directory again comes from AnsibleConfig while the script uses RuntimeUtil
          // paths; the two agree only when both describe the same install.
          File file = new File(AnsibleConfig.E_MONITOR_ROOT_PATH + "/app/updateMaster/");
          File[] files = file.listFiles();
          // A null from listFiles here throws before the property is stored, so the next call
          // writes the lib_tomcat.zip variant again.
          for (File file1 : files) {
            if(file1.getName().startsWith("e-monitor-master")){
              file1.delete();
            }
          }
          // Stored at generation time, after the write and the prune succeed, not after the script
          // runs. A script that later fails, or is never launched, still switches the next call to
          // the shorter variant.
          SystemSetting.setProperty("tomcatUpgrade3","1");
        }
      } else {
        // The local keeps the name webAppRoot but holds E_MONITOR_ROOT_PATH, the root this branch
        // uses for the script location, the log file, the rules backup and the prune.
        String webAppRoot = AnsibleConfig.E_MONITOR_ROOT_PATH;
        // Same rule as in the Tomcat branch, applied to the AnsibleConfig root, which this branch
        // splices into its paths. The exception is thrown before the file is opened, so an
        // existing script survives, and the catch below rethrows the refusal.
        if(webAppRoot.matches(".*[;|&\\s].*")){
          throw new java.lang.IllegalArgumentException("路径包含非法字符！");
        }
        // Mixing '/' with File.separator yields root/app/cmd/updateMaster.sh here: this branch
        // runs only off Windows, where the separator is '/' on the Unix-like hosts that run bash.
        String filePath = String.format("%s%s%s%s%s",AnsibleConfig.E_MONITOR_ROOT_PATH + "/app", File.separator, "cmd", File.separator, "updateMaster.sh");
        File shell = new File(filePath);
        // Concatenated directly in front of stopMonitor.sh and startMonitor.sh with no separator
        // added, so the value has to carry its own trailing slash.
        String monitorMidPath = PlatformConfigHelper.monitorMidPath;
        // Truncates any previous updateMaster.sh. From here on, exceptions no longer reach the
        // caller, including ones from the prune below.
        bw = new BufferedWriter(new FileWriter(shell));
        // Log lines go to E_MONITOR_ROOT_PATH/logs/upgrade.log and the rules backup lives under
        // E_MONITOR_ROOT_PATH/app/scanned, but the jar deletions target WEB-INF/lib under
        // RuntimeUtil's web root. Stopping runs monitorMidPath plus stopMonitor.sh in a background
        // subshell, with 15 s allowed before extraction. startMonitor.sh runs in a subshell
        // without &, so the zip is renamed only after it returns. Appending _1 makes the name end
        // in .zip_1, which the next find -name "*.zip" no longer matches. This variant changes no
        // permissions on start or stop scripts.
        bw.write("#!/bin/bash\n" +
                "timestamp=$(date '+%F %T')\n" +
                "echo \"==== ${timestamp} updateMaster ====\" >> " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/logs/upgrade.log\n" +
                "exec >> " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/logs/upgrade.log 2>&1\n" +
                "if [ -z \"$EM_DETACHED\" ]; then\n" +
                "  export EM_DETACHED=1\n" +
                "  script_dir=\"$(cd \"$(dirname \"$0\")\" && pwd)\"\n" +
                "  nohup setsid bash \"${script_dir}/updateMaster.sh\" \"$@\" </dev/null >> " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/logs/upgrade.log 2>&1 &\n" +
                "  sleep 2\n" +
                "  exit 0\n" +
                "fi\n" +
                "# Ignore termination signals so stopMonitor cannot kill this script\n" +
                "trap '' TERM HUP INT QUIT\n" +
                "echo \"[$(date '+%F %T')] [STEP] stopMonitor start\" >> " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/logs/upgrade.log\n" +
                "( " + monitorMidPath + "stopMonitor.sh >> " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/logs/upgrade.log 2>&1 & )\n" +
                "echo \"[$(date '+%F %T')] [STEP] stopMonitor triggered (async)\" >> " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/logs/upgrade.log\n" +
                "name=$(find app/updateMaster -name \"*.zip\")\n" +
                "echo \"[$(date '+%F %T')] [STEP] found zip: ${name}\" >> " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/logs/upgrade.log\n" +
                "echo \"[$(date '+%F %T')] [STEP] backup rules dir\" >> " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/logs/upgrade.log\n" +
                "mv " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/app/scanned/rules " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/app/scanned/rules_back_" + dateTimeStr + "\n" +
                "echo \"[$(date '+%F %T')] [STEP] mkdir rules dir\" >> " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/logs/upgrade.log\n" +
                "mkdir " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/app/scanned/rules\n" +
                "echo \"[$(date '+%F %T')] [STEP] sleep 15s waiting for stop\" >> " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/logs/upgrade.log\n" +
                "sleep 15s\n" +
                "echo \"[$(date '+%F %T')] [STEP] unzip ${name}\" >> " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/logs/upgrade.log\n" +
                "unzip -o ${name} -d ../\n" +
                "echo \"[$(date '+%F %T')] [STEP] unzip done, sleep 3s\" >> " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/logs/upgrade.log\n" +
                "sleep 3s\n" +
                "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                "  \\( \\\n" +
                "  -name \"amqp-client-5.9.0.jar\" -o \\\n" +
                "  -name \"c3p0-0.9.1.1.jar\" -o \\\n" +
                "  -name \"c3p0-0.9.5.5.jar\" -o \\\n" +
                "  -name \"commons-collections-3.2.1.jar\" -o \\\n" +
                "  -name \"commons-compress-1.21.jar\" -o \\\n" +
                "  -name \"commons-compress-1.21-jar.weaver.20241262.jar\" -o \\\n" +
                "  -name \"commons-configuration-1.10.jar\" -o \\\n" +
                "  -name \"commons-fileupload-1.3.3.jar\" -o \\\n" +
                "  -name \"commons-io-2.11.0.jar\" -o \\\n" +
                "  -name \"commons-io-2.19.0.jar\" \\\n" +
                "  \\) \\\n" +
                "  -delete\n" +
                "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                "  \\( \\\n" +
                "  -name \"commons-io-2.5.jar\" -o \\\n" +
                "  -name \"commons-lang-2.6.jar\" -o \\\n" +
                "  -name \"commons-lang3-3.11.jar\" -o \\\n" +
                "  -name \"commons-lang3-3.9.jar\" -o \\\n" +
                "  -name \"commons-net-3.3.jar\" -o \\\n" +
                "  -name \"commons-net-3.6.jar\" -o \\\n" +
                "  -name \"dom4j-1.6.1.jar\" -o \\\n" +
                "  -name \"e10-allinone-api-configcommentparser-1.0.0.jar\" -o \\\n" +
                "  -name \"e10-allinone-api-configcommentparser-2.1.9.jar\" -o \\\n" +
                "  -name \"e10-allinone-api-configcommentparser-2.2.11.jar\" \\\n" +
                "  \\) \\\n" +
                "  -delete\n" +
                "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                "  \\( \\\n" +
                "  -name \"e10-allinone-api-configcommentparser-2.2.3.jar\" -o \\\n" +
                "  -name \"e10-allinone-api-configcommentparser-2.2.5.jar\" -o \\\n" +
                "  -name \"e10-allinone-api-configcommentparser-2.2.6.jar\" -o \\\n" +
                "  -name \"elasticsearch-7.10.2.jar\" -o \\\n" +
                "  -name \"elasticsearch-rest-client-7.10.2.jar\" -o \\\n" +
                "  -name \"fileupload-1.2.2..jar\" -o \\\n" +
                "  -name \"guava-25.0-jre.jar\" -o \\\n" +
                "  -name \"jackson-annotations-2.11.0.jar\" -o \\\n" +
                "  -name \"jackson-annotations-2.18.0.jar\" -o \\\n" +
                "  -name \"jackson-core-2.11.0.jar\" \\\n" +
                "  \\) \\\n" +
                "  -delete\n" +
                "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                "  \\( \\\n" +
                "  -name \"jackson-core-2.18.0.jar\" -o \\\n" +
                "  -name \"jackson-databind-2.11.0.jar\" -o \\\n" +
                "  -name \"jackson-databind-2.15.3.jar\" -o \\\n" +
                "  -name \"jackson-databind-2.18.0.jar\" -o \\\n" +
                "  -name \"jackson-dataformat-cbor-2.10.4.jar\" -o \\\n" +
                "  -name \"jackson-dataformat-cbor-2.13.4.jar\" -o \\\n" +
                "  -name \"jackson-dataformat-cbor-2.18.0.jar\" -o \\\n" +
                "  -name \"jackson-dataformat-smile-2.10.4.jar\" -o \\\n" +
                "  -name \"jackson-dataformat-smile-2.13.4.jar\" -o \\\n" +
                "  -name \"jackson-dataformat-xml-2.18.0.jar\" \\\n" +
                "  \\) \\\n" +
                "  -delete\n" +
                "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                "  \\( \\\n" +
                "  -name \"jackson-dataformat-yaml-2.10.4.jar\" -o \\\n" +
                "  -name \"jackson-dataformat-yaml-2.13.4.jar\" -o \\\n" +
                "  -name \"jackson-dataformat-yaml-2.18.0.jar\" -o \\\n" +
                "  -name \"jackson-datatype-jdk8-2.11.4.jar\" -o \\\n" +
                "  -name \"jackson-datatype-jdk8-2.18.0.jar\" -o \\\n" +
                "  -name \"jackson-datatype-jsr310-2.11.4.jar\" -o \\\n" +
                "  -name \"jackson-datatype-jsr310-2.18.0.jar\" -o \\\n" +
                "  -name \"jackson-module-parameter-names-2.11.4.jar\" -o \\\n" +
                "  -name \"jackson-module-parameter-names-2.18.0.jar\" -o \\\n" +
                "  -name \"jakarta.el-3.0.3.jar\" \\\n" +
                "  \\) \\\n" +
                "  -delete\n" +
                "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                "  \\( \\\n" +
                "  -name \"Java-WebSocket-1.3.5.jar\" -o \\\n" +
                "  -name \"jedis-2.8.0.jar\" -o \\\n" +
                "  -name \"jjwt-0.9.0.jar\" -o \\\n" +
                "  -name \"jna-5.10.0.jar\" -o \\\n" +
                "  -name \"jna-5.13.0.jar\" -o \\\n" +
                "  -name \"jna-5.5.0.jar\" -o \\\n" +
                "  -name \"jna-platform-5.10.0.jar\" -o \\\n" +
                "  -name \"jose4j-0.9.2.jar\" -o \\\n" +
                "  -name \"jsch-0.1.55.jar\" -o \\\n" +
                "  -name \"jsch-0.1.72.jar\" \\\n" +
                "  \\) \\\n" +
                "  -delete\n" +
                "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                "  \\( \\\n" +
                "  -name \"json-20230227.jar\" -o \\\n" +
                "  -name \"kafka-clients-2.4.1.jar\" -o \\\n" +
                "  -name \"kotlin-stdlib-1.4.20.jar\" -o \\\n" +
                "  -name \"log4j-1.2.14.jar\" -o \\\n" +
                "  -name \"log4j-api-2.17.0.jar\" -o \\\n" +
                "  -name \"log4j-api-2.18.0.jar\" -o \\\n" +
                "  -name \"log4j-core-2.17.0.jar\" -o \\\n" +
                "  -name \"mongo-java-driver-3.0.4.jar\" -o \\\n" +
                "  -name \"mssql-jdbc-9.1.1.jre8-preview.jar\" -o \\\n" +
                "  -name \"mybatis-plus-core-3.5.1.jar\" \\\n" +
                "  \\) \\\n" +
                "  -delete\n" +
                "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                "  \\( \\\n" +
                "  -name \"mysql-connector-java-5.1.47.jar\" -o \\\n" +
                "  -name \"nacos-api-1.4.2.jar\" -o \\\n" +
                "  -name \"nacos-client-1.4.2.jar\" -o \\\n" +
                "  -name \"nacos-client-1.4.2.weaver.20230626.jar\" -o \\\n" +
                "  -name \"nacos-client-1.4.2.weaver.20231208.jar\" -o \\\n" +
                "  -name \"nacos-client-2.3.3.weaver.20240299.jar\" -o \\\n" +
                "  -name \"nacos-client-2.4.1.weaver.20240299.jar\" -o \\\n" +
                "  -name \"nacos-common-1.4.2.jar\" -o \\\n" +
                "  -name \"nacos-common-1.4.8.jar\" -o \\\n" +
                "  -name \"oceanbase-client-2.4.0.jar\" \\\n" +
                "  \\) \\\n" +
                "  -delete\n" +
                "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                "  \\( \\\n" +
                "  -name \"okhttp-3.10.0.jar\" -o \\\n" +
                "  -name \"okhttp-3.12.13.jar\" -o \\\n" +
                "  -name \"okio-1.14.0.jar\" -o \\\n" +
                "  -name \"okio-1.14.1.jar\" -o \\\n" +
                "  -name \"oshi-core-6.1.4.jar\" -o \\\n" +
                "  -name \"poi-ooxml-4.1.2.jar\" -o \\\n" +
                "  -name \"poi-ooxml-5.4.0.jar\" -o \\\n" +
                "  -name \"postgresql-42.5.5.jar\" -o \\\n" +
                "  -name \"postgresql.jar\" -o \\\n" +
                "  -name \"protobuf-java-3.21.12.jar\" -o \\\n" +
                "  -name \"sigar-1.6.4.jar\" \\\n" +
                "  \\) \\\n" +
                "  -delete\n" +
                "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                "  \\( \\\n" +
                "  -name \"sigar-x86-winnt.lib\" -o \\\n" +
                "  -name \"slf4j-api-1.7.25.jar\" -o \\\n" +
                "  -name \"slf4j-api-1.7.30.jar\" -o \\\n" +
                "  -name \"snakeyaml-1.26.jar\" -o \\\n" +
                "  -name \"snappy-java-1.1.7.3.jar\" -o \\\n" +
                "  -name \"spring-aop-4.3.29.RELEASE.jar\" -o \\\n" +
                "  -name \"spring-aop-5.3.27.jar\" -o \\\n" +
                "  -name \"spring-aop-5.3.39.jar\" -o \\\n" +
                "  -name \"spring-aspects-4.3.29.RELEASE.jar\" -o \\\n" +
                "  -name \"spring-aspects-5.3.27.jar\" \\\n" +
                "  \\) \\\n" +
                "  -delete\n" +
                "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                "  \\( \\\n" +
                "  -name \"spring-aspects-5.3.39.jar\" -o \\\n" +
                "  -name \"spring-beans-4.3.29.RELEASE.jar\" -o \\\n" +
                "  -name \"spring-beans-5.3.27.jar\" -o \\\n" +
                "  -name \"spring-beans-5.3.39.jar\" -o \\\n" +
                "  -name \"spring-boot-actuator-autoconfigure-2.5.15.jar\" -o \\\n" +
                "  -name \"spring-boot-autoconfigure-2.5.15.jar\" -o \\\n" +
                "  -name \"spring-context-4.3.29.RELEASE.jar\" -o \\\n" +
                "  -name \"spring-context-5.3.27.jar\" -o \\\n" +
                "  -name \"spring-context-5.3.39.jar\" -o \\\n" +
                "  -name \"spring-context-support-5.3.27.jar\" \\\n" +
                "  \\) \\\n" +
                "  -delete\n" +
                "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                "  \\( \\\n" +
                "  -name \"spring-core-4.3.29.RELEASE.jar\" -o \\\n" +
                "  -name \"spring-core-5.3.27.jar\" -o \\\n" +
                "  -name \"spring-core-5.3.40.weaver202401218.jar\" -o \\\n" +
                "  -name \"spring-core-5.3.41.RELEASE.jar\" -o \\\n" +
                "  -name \"spring-expression-4.3.29.RELEASE.jar\" -o \\\n" +
                "  -name \"spring-expression-5.3.27.jar\" -o \\\n" +
                "  -name \"spring-expression-5.3.39.jar\" -o \\\n" +
                "  -name \"spring-jdbc-4.3.29.RELEASE.jar\" -o \\\n" +
                "  -name \"spring-jdbc-5.3.27.jar\" -o \\\n" +
                "  -name \"spring-jdbc-5.3.39.jar\" \\\n" +
                "  \\) \\\n" +
                "  -delete\n" +
                "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                "  \\( \\\n" +
                "  -name \"spring-messaging-5.3.39.jar\" -o \\\n" +
                "  -name \"spring-messaging-5.3.3.jar\" -o \\\n" +
                "  -name \"spring-security-config-4.2.3.RELEASE.jar\" -o \\\n" +
                "  -name \"spring-security-config-5.6.4.jar\" -o \\\n" +
                "  -name \"spring-security-core-4.2.3.RELEASE.jar\" -o \\\n" +
                "  -name \"spring-security-core-5.6.4.jar\" -o \\\n" +
                "  -name \"spring-security-core-5.7.12.jar\" -o \\\n" +
                "  -name \"spring-security-core-5.7.14.jar\" -o \\\n" +
                "  -name \"spring-security-core-5.7.16-weaver20250609.jar\" -o \\\n" +
                "  -name \"spring-security-crypto-5.6.4.jar\" \\\n" +
                "  \\) \\\n" +
                "  -delete\n" +
                "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                "  \\( \\\n" +
                "  -name \"spring-security-web-4.2.3.RELEASE.jar\" -o \\\n" +
                "  -name \"spring-security-web-5.6.4.jar\" -o \\\n" +
                "  -name \"spring-security-web-5.7.10.jar\" -o \\\n" +
                "  -name \"spring-security-web-5.7.8.jar\" -o \\\n" +
                "  -name \"spring-tx-4.3.29.RELEASE.jar\" -o \\\n" +
                "  -name \"spring-tx-5.3.27.jar\" -o \\\n" +
                "  -name \"spring-tx-5.3.39.jar\" -o \\\n" +
                "  -name \"spring-web-4.3.29.RELEASE.jar\" -o \\\n" +
                "  -name \"spring-web-5.3.27.jar\" -o \\\n" +
                "  -name \"spring-web-5.3.39.jar\" \\\n" +
                "  \\) \\\n" +
                "  -delete\n" +
                "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                "  \\( \\\n" +
                "  -name \"spring-webmvc-4.3.29.RELEASE.jar\" -o \\\n" +
                "  -name \"spring-webmvc-5.3.27.jar\" -o \\\n" +
                "  -name \"spring-websocket-5.3.27.jar\" -o \\\n" +
                "  -name \"spring-websocket-5.3.39.jar\" -o \\\n" +
                "  -name \"spring-websocket-5.3.3.jar\" -o \\\n" +
                "  -name \"tika-core-2.9.2.jar\" -o \\\n" +
                "  -name \"weaver-framework-configcenter-sdk-2.14.0.RELEASE.jar\" -o \\\n" +
                "  -name \"weaver-framework-configcenter-sdk-2.18.0.RELEASE.jar\" -o \\\n" +
                "  -name \"weaver-framework-configcenter-sdk-2.19.0.RELEASE.jar\" -o \\\n" +
                "  -name \"weaver-framework-configcenter-sdk-2.21.0.RELEASE.jar\" \\\n" +
                "  \\) \\\n" +
                "  -delete\n" +
                "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                "  \\( \\\n" +
                "  -name \"weaver-framework-configcenter-sdk-2.24.0.RELEASE.jar\" -o \\\n" +
                "  -name \"weaver-framework-configcenter-sdk-2.25.0.RELEASE.jar\" -o \\\n" +
                "  -name \"weaver-framework-configcenter-sdk-2.26.0.RELEASE.jar\" -o \\\n" +
                "  -name \"weaver-framework-configcenter-sdk-2.30.0.RELEASE.jar\" -o \\\n" +
                "  -name \"weaver-framework-configcenter-sdk-2.35.0.RELEASE.jar\" -o \\\n" +
                "  -name \"zip4j-2.10.0.jar\" -o \\\n" +
                "  -name \"zt-zip-1.9.jar\" -o \\\n" +
                "  -name \"spring-core-5.3.42.weaver20250327.jar\" -o \\\n" +
                "  -name \"spring-core-5.3.39.jar\" -o \\\n" +
                "  -name \"commons-fileupload-1.5.jar\" -o \\\n" +
                "  -name \"spring-boot-actuator-2.5.15.jar\" \\\n" +
                "  \\) \\\n" +
                "  -delete \n" +
                "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                "  \\( \\\n" +
                "  -name \"commons-compress-1.21-jar.weaver.20241262.jar\" -o \\\n" +
                "  -name \"easyexcel-core-3.2.1.jar\" -o \\\n" +
                "  -name \"easyexcel-support-3.2.1.jar\" -o \\\n" +
                "  -name \"poi-4.1.2.jar\" -o \\\n" +
                "  -name \"poi-ooxml-schemas-4.1.2.jar\" -o \\\n" +
                "  -name \"xmlbeans-3.1.0.jar\" -o \\\n" +
                "  -name \"ooxml-schemas-1.4.jar\" -o \\\n" +
                "  -name \"mybatis-plus-extension-3.5.1.jar\"  \\\n" +
                "  \\) \\\n" +
                "  -delete\n" +
                "find \""+RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/" +"\" \\\n" +
                "  \\( \\\n" +
                "  -name \"druid-1.2.6.jar\" -o \\\n" +
                "  -name \"log4j-api-2.25.3.jar\" -o \\\n" +
                "  -name \"log4j-core-2.18.0.jar\" -o \\\n" +
                "  -name \"druid-1.2.23.jar\" -o \\\n" +
                "  -name \"okio-1.17.6.jar\" -o \\\n" +
                "  -name \"jackson-databind-2.1.80-weaver-2.15.3.jar\"  \\\n" +
                "  \\) \\\n" +
                "  -delete \n" +
                "echo \"[$(date '+%F %T')] [STEP] startMonitor start (async)\" >> " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/logs/upgrade.log\n" +
                "( " + monitorMidPath + "startMonitor.sh  )\n" +
                "echo \"[$(date '+%F %T')] [STEP] rename zip\" >> " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/logs/upgrade.log\n" +
                "mv ${name} ${name}_1\n" +
                "echo \"[$(date '+%F %T')] [STEP] chmod cmd dir\" >> " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/logs/upgrade.log\n" +
                "chmod 755 -R " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/app/cmd\n" +
                "echo \"[$(date '+%F %T')] [DONE] updateMaster finished\" >> " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/logs/upgrade.log\n");
        // Flushed and closed before the listing, so the script is complete even if the prune below
        // fails and the failure is swallowed.
        bw.flush();
        bw.close();
        // This is the same folder as the script's relative app/updateMaster only when the script
        // is launched from E_MONITOR_ROOT_PATH.
        File file = new File(AnsibleConfig.E_MONITOR_ROOT_PATH + "/app/updateMaster/");
        // A missing directory gives null here, and the resulting NullPointerException in the loop
        // is absorbed by the catch because bw has already been assigned.
        File[] files = file.listFiles();
        for (File file1 : files) {
          // The test is case-sensitive and matches only entries directly inside the folder.
          // Because the prune runs at generation time, entries removed here are already gone when
          // the script's own find looks for a zip.
          if(file1.getName().startsWith("e-monitor-master")){
            file1.delete();
          }
        }
      }
    } catch (Exception e) {
      // a script that could not be opened is reported to the caller; a failed cleanup is ignored
      if (bw == null) {
        // The original exception is kept as the cause, so the illegal-character message or the I/O
        // error from opening the file stays visible. The unchecked type means createShell declares
        // no checked exceptions.
        throw new IllegalStateException(e);
      }
    } finally {
      // bw is non-null only if a FileWriter was opened. On the normal path it was already closed
      // in its branch, and this second close does nothing.
      if (bw != null) {
        try {
          // An IOException from this close is dropped; the method's outcome was already decided by
          // the try and the catch, and nothing here changes it.
          bw.close();
        } catch (IOException e) {
        }
      }
    }
  }
}
