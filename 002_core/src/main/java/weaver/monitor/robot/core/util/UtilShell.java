/*
 * Runs operating-system commands and scripts for the monitor on Windows and Linux, and returns or
 * forwards what they print. Many entry points split a command string into arguments, choose a
 * Windows or Linux runner by SystemUtils, start the process through SecurityProcessProxy, register
 * it with WatchProcessThread along with a time limit and a mark, then read the merged output line
 * by line. The scroll runners push the lines that come before
 * ScriptConstant.SCRIPT_RESULT_SEPARATOR to the server as ScriptScrollShowHandler messages and
 * return only the text after it. Other runners return all output, an exit-status boolean, or
 * nothing. The only shared static state is a set of Windows child PIDs, which a shutdown hook
 * kills as process trees when the JVM exits; getInstance hands out one shared object.
 */
package weaver.monitor.robot.core.util;

import com.google.common.base.Charsets;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.robot.core.constant.ScriptConstant;
import weaver.monitor.robot.core.entity.XcShellResult;
import weaver.monitor.robot.core.watch.WatchProcessThread;

/**
 * Has no instance fields, so the single object from getInstance can be shared by all callers. The
 * only mutable static state is WINDOWS_CHILD_PIDS: doWindowsBatWithPid fills it and the shutdown
 * hook empties it.
 */
public class UtilShell {
	/**
	 * Holds the PIDs of the hidden cmd.exe processes started by doWindowsBatWithPid. It is a
	 * concurrent set because callers on any thread add to it while the shutdown hook iterates it,
	 * and a repeated PID collapses to one entry.
	 */
	private static final Set<Long> WINDOWS_CHILD_PIDS = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
	/**
	 * Working directory used by the doWindowsCmdByAdmin overloads. It only sets where the child
	 * process starts.
	 */
	private static final String SYSTEM32 = "C:\\Windows\\System32";

	static {
		// Registered once, when the class is initialised. At JVM exit the hook runs taskkill /T /F
		// /PID for each recorded PID, so the cmd.exe started by doWindowsBatWithPid and every
		// process under it are force-closed rather than outliving this JVM. Each kill is started
		// without waiting for it, and failures are swallowed so that one bad PID does not stop the
		// rest.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				for (Long pid : WINDOWS_CHILD_PIDS) {
					// Guards against null or non-positive values so that taskkill is only ever
					// given a usable process id.
					if (pid != null && pid > 0) {
						try {
							List<String> kill = new ArrayList<>();
							kill.add("taskkill");
							kill.add("/T");
							kill.add("/F");
							kill.add("/PID");
							kill.add(String.valueOf(pid));
							SecurityProcessProxy.processStart(new ProcessBuilder(kill).redirectErrorStream(true));
						} catch (Exception ignore) {
						}
					}
				}
			} catch (Exception ignore) {
			} finally {
				// Cleared in finally, so the set is left empty after the hook has run even if the
				// iteration throws.
				WINDOWS_CHILD_PIDS.clear();
			}
		}, "monitor-kill-windows-children"));
	}

    private static final Logger logger = LogManager.getLogger(UtilShell.class);

    /**
     * windows和linux执行shell脚本 ,同一个级别的目录
     * @param cmds
     * @return 命令执行后的打印结果
     */
    public String executeScript( List<String> cmds, File director, String lineSeparator,long overTime,String command,String charset ){
        // Chooses the platform runner by SystemUtils and passes utf-8 as the charset. On a system
        // that is neither Windows nor Linux no process is started and null is returned, which is
        // the same value the runners give on failure.
        if (SystemUtils.IS_OS_WINDOWS){ //windows
            return doWindowsCmd(cmds, director, lineSeparator,overTime,command,"utf-8");
        } else if (SystemUtils.IS_OS_LINUX) { //linux
            return doLinuxShell(cmds, director, lineSeparator,overTime,command,"utf-8");
        }
        return null;
    }

    /**
     * Same as the two-argument form, with no working directory given.
     */
    public XcShellResult executeScriptJavaWithResult(String cmd) {
        return executeScriptJavaWithResult(cmd, null);
    }

    /**
     * Windows下运行命令并返回主进程PID
     */
    public Long doWindowsBatWithPid(String cmd, File director) {
        // Starts cmd /c through PowerShell's Start-Process -PassThru so the new process's id can
        // be printed and read back. The first output line that parses as a long is recorded in
        // WINDOWS_CHILD_PIDS for the shutdown hook and is returned. If no such line appears, or
        // anything throws, -1 is returned and nothing is recorded.
        try {
            // 关键：先用 PowerShell Start-Process 获取 PID
            // 使用单引号包裹路径，保持必要的转义
            String workingDir = director != null ? director.getAbsolutePath().replace("\\", "/").replace("'", "''") : null;

            // 转义命令中的特殊字符
            String escapedCmd = cmd.replace("'", "''");

            StringBuilder psBuilder = new StringBuilder();
            // Silences non-terminating PowerShell errors so their text is not printed into the
            // stream that is scanned for the PID.
            psBuilder.append("$ErrorActionPreference='SilentlyContinue';");
            if (workingDir != null) {
                psBuilder.append("$wd='").append(workingDir).append("';");
            } else {
                psBuilder.append("$wd=$null;");
            }
            // cmd.exe receives /c and the whole command as a two-element argument array. With a
            // null director the -WorkingDirectory switch below is left off, and Start-Process uses
            // its default directory.
            psBuilder.append("$arg=@('/c','").append(escapedCmd).append("');");
            psBuilder.append("$p=Start-Process -FilePath 'cmd.exe' -ArgumentList $arg -PassThru -WindowStyle Hidden");

            if (workingDir != null) {
                psBuilder.append(" -WorkingDirectory $wd");
            }

            // Write-Output $p.Id is the only line the script means to print; the reader below
            // returns the first line that is numeric.
            psBuilder.append(";Write-Output $p.Id;");

            List<String> command = new ArrayList<>();
            command.add("powershell");
            command.add("-NoProfile");
            command.add("-Command");
            command.add(psBuilder.toString());

            ProcessBuilder builder = new ProcessBuilder(command);
            // stderr is merged into stdout, so one reader sees both streams and the PowerShell
            // process cannot stall on an unread error pipe.
            builder.redirectErrorStream(true);
            Process p = SecurityProcessProxy.processStart(builder);

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), Charset.forName("UTF-8")))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty()) {
                        try {
                            // Returns on the first numeric line. Lines that are not numbers, such
                            // as error text, are skipped and reading continues.
                            Long pid = Long.parseLong(line);
                            WINDOWS_CHILD_PIDS.add(pid);
                            return pid;
                        } catch (NumberFormatException ignore) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("执行Windows命令并获取PID失败: {}", e.getMessage());
        }
        // -1 tells the caller that the start failed; it is never added to the PID set.
        return -1L;
    }

    public XcShellResult executeScriptJavaWithResult(String cmd, File director) {
        // The result holds success (exit code 0) and the combined text. Success is set only after
        // both the stderr thread and the process have finished, so an interrupted wait leaves it
        // as XcShellResult initialised it.
        XcShellResult xcShellResult = new XcShellResult();
        // sp is the platform separator. It is appended after every stdout and stderr line, and one
        // trailing copy is cut off at the end.
        String sp = System.getProperty("line.separator");
        Runtime.getRuntime();
        //启动进程
        Process process = null;
        StringBuffer succResult = null;
        StringBuffer failResult = null;
        // 正确的
        InputStream succ = null;
        // 错误的
        InputStream fail = null;
        try {
            // The command runs inside /bin/sh -c, so pipes, redirects and quoting in cmd are
            // interpreted by the shell instead of being split by Java.
            String[] cmds = {"/bin/sh", "-c", cmd};
            process = SecurityProcessProxy.runtimeExec(cmds, null, director);
            succ = process.getInputStream();
            fail = process.getErrorStream();
            String line = "";
            succResult = new StringBuffer();
            failResult = new StringBuffer();
            BufferedReader succBufferedReader = new BufferedReader(new InputStreamReader(succ));
            // stderr is read on its own thread while this thread reads stdout, so neither pipe can
            // fill up and block the child.
            Thread failThread = readAsync(fail, failResult, sp);
            while ((line = succBufferedReader.readLine()) != null) {
                succResult.append(line).append(sp);
            }
            try {
                // Joining first guarantees failResult is complete before it is read below; waitFor
                // then supplies the exit code.
                failThread.join();
                int i = process.waitFor();
                xcShellResult.setSuccess(i == 0);
            } catch (InterruptedException e) {
                System.out.println("命令执行异常:" + cmd);
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (succ != null) succ.close();
                if (fail != null) fail.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // destroy runs after both streams are closed and the exit code has been taken; it also
            // runs on the IO error path.
            if (process != null) process.destroy();
        }
        // The stdout text comes first and the stderr text is appended after it, not interleaved.
        // Example with sp = \n: stdout line ok and stderr line warn give ok\nwarn\n, which is
        // trimmed to ok\nwarn.
        String result = "";
        if (succResult != null) {
            result += succResult.toString();
        }
        if (failResult != null) {
            result += failResult.toString();
        }
        // 如果最后一个字符是回车 去掉
        if (result.endsWith(sp)) {
            // Only the final separator is cut: endsWith confirms a separator sits at the very end,
            // so lastIndexOf finds that same position.
            result = result.substring(0, result.lastIndexOf(sp));
        }
        // Removes that warning banner sentence wherever it appears in the output and leaves the
        // rest of its line.
        xcShellResult.setResult(result.replace("Authorized users only. All activities may be monitored and reported.", ""));
        return xcShellResult;
    }

    /**
     * Works like executeScriptJavaWithResult, but with no working directory and no exit status.
     * Lines are appended with no separator at all, so stdout lines a and b come back as ab,
     * followed directly by any stderr text.
     */
    public String executeScriptJava(String cmd, long overTime, String command, String charset) {
        Runtime.getRuntime();
        //启动进程
        Process process = null;
        StringBuffer succResult = null;
        StringBuffer failResult = null;
        // 正确的
        InputStream succ = null;
        // 错误的
        InputStream fail = null;
        try {
            String[] cmds = {"/bin/sh", "-c", cmd};
            process = SecurityProcessProxy.runtimeExec(cmds);
            succ = process.getInputStream();
            fail = process.getErrorStream();
            String line = "";
            succResult = new StringBuffer();
            failResult = new StringBuffer();
            BufferedReader succBufferedReader = new BufferedReader(new InputStreamReader(succ));
            // The empty separator makes stderr lines join the same way as the stdout lines.
            Thread failThread = readAsync(fail, failResult, "");
            while ((line = succBufferedReader.readLine()) != null) {
                succResult.append(line);
            }
            try {
                failThread.join();
                process.waitFor();
            } catch (InterruptedException e) {
                System.out.println("命令执行异常:" + cmd);
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (succ != null) succ.close();
                if (fail != null) fail.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (process != null) process.destroy();
        }
        String result = "";
        if (succResult != null) {
            result += succResult.toString();
        }
        if (failResult != null) {
            result += failResult.toString();
        }
        return result;
    }

    /**
     * windows和linux执行shell脚本 ,同一个级别的目录
     */
    public String executeScript( List<String> cmds, File director, String lineSeparator,long overTime,String command,String charset,String targetPage,String dataType ){
        // Scroll form of the dispatcher: it uses doWindowsCmdScroll on Windows and
        // doLinuxShellScroll on Linux, and both push the lines before the result separator to the
        // UI. It returns null on any other system.
        if (SystemUtils.IS_OS_WINDOWS){ //windows
            return doWindowsCmdScroll(cmds, director, lineSeparator,overTime,command,"utf-8",targetPage,dataType);
        } else if (SystemUtils.IS_OS_LINUX) { //linux
            return doLinuxShellScroll(cmds, director, lineSeparator,overTime,command,"utf-8",targetPage,dataType);
        }
        return null;
    }

    /**
     * On Windows this matches the scroll dispatcher. On Linux it uses doLinuxShellScrollPushMsg,
     * which pushes and returns every line rather than splitting at the result separator.
     */
    public String executeScriptPushMsg(List<String> cmds, File director, String lineSeparator,long overTime,String command,String charset,String targetPage,String dataType) {
        if (SystemUtils.IS_OS_WINDOWS){ // windows
            return doWindowsCmdScroll(cmds, director, lineSeparator,overTime,command,"utf-8",targetPage,dataType);
        } else if (SystemUtils.IS_OS_LINUX) { // linux
            return doLinuxShellScrollPushMsg(cmds, director, lineSeparator,overTime,command,"utf-8",targetPage,dataType);
        }
        return null;
    }

    /**
     * Dispatches to the Normal runners, which return all output and push nothing to the UI; null
     * on any other system.
     */
    public String executeScriptNormal(List<String> cmds, File director, String lineSeparator,long overTime,String command,String charset,String targetPage,String dataType ){
        if (SystemUtils.IS_OS_WINDOWS){ //windows
            return doWindowsCmdScrollNormal(cmds, director, lineSeparator,overTime,command,"utf-8",targetPage,dataType);
        } else if (SystemUtils.IS_OS_LINUX) { //linux
            return doLinuxShellScrollNormal(cmds, director, lineSeparator,overTime,command,"utf-8",targetPage,dataType);
        }
        return null;
    }

    /**
     * Treats shellPath as one program with no arguments. It is not split, so a value that contains
     * spaces is passed on as a single executable name.
     */
    public String executeScript( String shellPath, File director, String lineSeparator,long overTime,String command ){
        List<String> cmds = new ArrayList<>();
        cmds.add(shellPath);
        return executeScript(cmds, director, lineSeparator,overTime,command,"utf-8");
    }

    /**
     * 执行脚本，同步返回执行结果
     */
    public String executeScript(String shellPath, File director, String lineSeparator, long overTime, String command, String targetPage, String dataType) {
        // Arguments are split on the ##monitor-split## token when it is present, which lets an
        // argument contain spaces; otherwise they are split on single spaces. Example:
        // bash##monitor-split##/opt/my dir/run.sh gives [bash, /opt/my dir/run.sh], while sh
        // run.sh with two spaces gives [sh, , run.sh] with an empty argument.
        List<String> cmds = new ArrayList<>();
        if(shellPath.contains("##monitor-split##")){
            String[] cmdItems = shellPath.split("##monitor-split##");
            for (int i = 0; i < cmdItems.length; i++) {
                cmds.add(cmdItems[i]);
            }
        }else{
            String[] cmdItems = shellPath.split(" ");
            for (int i = 0; i < cmdItems.length; i++) {
                cmds.add(cmdItems[i]);
            }
        }
        String result = executeScript(cmds, director, lineSeparator, overTime, command, "utf-8", targetPage, dataType);
        return result;
    }

    /**
     * Uses the same splitting rules as executeScript with a targetPage, then runs through
     * executeScriptPushMsg, so on Linux every output line is both pushed and returned.
     */
    public String executeScriptPushMsg(String shellPath, File director, String lineSeparator, long overTime, String command, String targetPage, String dataType) {
        List<String> cmds = new ArrayList<>();
        if(shellPath.contains("##monitor-split##")){
            String[] cmdItems = shellPath.split("##monitor-split##");
            for (int i = 0; i < cmdItems.length; i++) {
                cmds.add(cmdItems[i]);
            }
        }else{
            String[] cmdItems = shellPath.split(" ");
            for (int i = 0; i < cmdItems.length; i++) {
                cmds.add(cmdItems[i]);
            }
        }
        return executeScriptPushMsg(cmds, director, lineSeparator, overTime, command, "utf-8", targetPage, dataType);
    }

    public String executeScriptNormal(String shellPath, File director, String lineSeparator, long overTime, String command, String targetPage, String dataType) {
        List<String> cmds = new ArrayList<>();
        if(shellPath.contains("##monitor-split##")){
            String[] cmdItems = shellPath.split("##monitor-split##");
            for (int i = 0; i < cmdItems.length; i++) {
                cmds.add(cmdItems[i]);
            }
        }else{
            // Unlike the other two splitters, this one splits on runs of whitespace, so sh  run.sh
            // yields [sh, run.sh]. A leading space still produces an empty first argument.
            String[] cmdItems = shellPath.split("\\s+");
            for (int i = 0; i < cmdItems.length; i++) {
                cmds.add(cmdItems[i]);
            }
        }
        return executeScriptNormal(cmds, director, lineSeparator, overTime, command, "utf-8", targetPage, dataType);
    }

    /**
     * Runs the argument list directly, without a shell, with stderr merged into stdout, and
     * returns every line followed by lineSeparator. A non-zero exit is only logged, so the text is
     * still returned. null is returned when starting or reading throws.
     */
    public String doLinuxShell(List<String> cmds, File director, String lineSeparator,long overTime,String mark,String charset ) {
        StringBuilder sb = new StringBuilder();
        //sh命令优化为bash
        if(cmds.get(0).trim().equals("sh")){
            cmds.set(0,"bash");
        }
        Process p = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader br = null;
        try {
            ProcessBuilder builder = new ProcessBuilder(cmds);
            if ( director != null ) {
                builder.directory(director);
            }
            builder.redirectErrorStream(true);
            p = SecurityProcessProxy.processStart(builder);
            // The process is registered with WatchProcessThread, using overTime and mark, before
            // any output is read.
            WatchProcessThread.watch(p,overTime,mark);
            inputStreamReader = new InputStreamReader(p.getInputStream(),charset);
            br = new BufferedReader(inputStreamReader);
            String line = null;
            long starttime = System.currentTimeMillis();
            while ((line = br.readLine()) != null) {
                // Non-blank lines are logged at info unless mark equals psMode or contains ps_ef
                // or top. A null mark throws here, and the method then returns null.
                if(!line.trim().equals("")&&!mark.equals("psMode")&&!mark.contains("ps_ef")&&!mark.contains("top")){
                    logger.info("doLinuxShell:{}",line);
                }
                sb.append(line).append(lineSeparator);
            }
            long endtime = System.currentTimeMillis();
            logger.debug("遍历结果linuxShell:{},耗时:{}ms",cmds,(endtime-starttime));
            // waitFor is reached only after the output hits end of stream, so the exit code is
            // read once the child has closed its output.
            if (p.waitFor() != 0) {
                logger.error("{} 执行linuxShell failed ",cmds.toString());
            }else {
                logger.debug("{} 执行linuxShell success ",cmds.toString());
            }
            return sb.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
            logger.error("执行linuxShell error ",e);
            return null;
        }
        finally {
            // Each close and the destroy are wrapped separately, so a failure in one does not skip
            // the others.
            try {
                if (br != null){
                    br.close();
                }
            } catch (IOException e) {
            }
            try {
                if (inputStreamReader != null){
                    inputStreamReader.close();
                }
            } catch (IOException e) {
            }
            try {
                if (p!= null){
                    p.destroy();
                }
            }catch (Exception e){
            }
        }
    }

    /**
     * Splits the output at the first line whose trimmed text equals
     * ScriptConstant.SCRIPT_RESULT_SEPARATOR. Each line before it is sent to the server as its own
     * message for live display, and the lines after it form the returned text. Example: lines
     * step1, step2, separator, {ok} send two messages and return {ok} plus a line separator. If
     * the separator never appears, the return value is an empty string.
     */
    public String doLinuxShellScroll(List<String> cmds, File director, String lineSeparator, long overTime, String mark, String charset, String targetPage, String dataType ) {
        StringBuilder sb = new StringBuilder();
        //sh命令优化为bash
        if(cmds.get(0).trim().equals("sh")){
            cmds.set(0,"bash");
        }
        Process p = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader br = null;
        try {
            ProcessBuilder builder = new ProcessBuilder(cmds);
            if ( director != null ) {
                builder.directory(director);
            }
            builder.redirectErrorStream(true);
            p = SecurityProcessProxy.processStart(builder);
            WatchProcessThread.watch(p,overTime,mark);
            inputStreamReader = new InputStreamReader(p.getInputStream(),charset);
            br = new BufferedReader(inputStreamReader);
            String line = null;
            boolean startResult = false;
            while ((line = br.readLine()) != null) {
                if(!line.trim().equals("")&&!mark.equals("psMode")&&!mark.contains("ps_ef") && !mark.contains("top") ){
                    logger.info("doLinuxShell:{}",line);
                }
                // The separator line itself is never sent or returned, and a later repeat of it is
                // dropped the same way.
                if(ScriptConstant.SCRIPT_RESULT_SEPARATOR.equals(line.trim())){
                    startResult = true;
                } else if(startResult){
                    // Result lines end with System.lineSeparator(), not with the lineSeparator
                    // argument.
                    sb.append(line).append(System.lineSeparator());
                } else {
                    // Each line before the result becomes a map of targetPage, dataType and msg,
                    // sent on the ui channel to ScriptScrollShowHandler. A null targetPage or
                    // dataType is put into the map as it is.
                    Map<String, String> scriptResult = new HashMap<>();
                    scriptResult.put("targetPage", targetPage);
                    scriptResult.put("dataType", dataType);
                    scriptResult.put("msg", line);
                    SendMsgProcessor.getInstance().sendDataToServer("ui", "ScriptScrollShowHandler", scriptResult);
                }
            }
            if (p.waitFor() != 0) {
                logger.error("{} 执行linuxShell failed ",cmds.toString());
            }else {
                logger.debug("{} 执行linuxShell success ",cmds.toString());
            }
            return sb.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
            logger.error("执行linuxShell error ",e);
            return null;
        }
        finally {
            try {
                if (br != null){
                    br.close();
                }
            } catch (IOException e) {
            }
            try {
                if (inputStreamReader != null){
                    inputStreamReader.close();
                }
            } catch (IOException e) {
            }
            try {
                if (p!= null){
                    p.destroy();
                }
            }catch (Exception e){
            }
        }
    }

    /**
     * Has no result separator. Every line is pushed to ScriptScrollShowHandler as it is read and
     * is also appended to the returned text with System.lineSeparator(), so the caller gets the
     * full output once the process ends.
     */
    public String doLinuxShellScrollPushMsg(List<String> cmds, File director, String lineSeparator, long overTime, String mark, String charset, String targetPage, String dataType) {
        StringBuilder sb = new StringBuilder();
        //sh命令优化为bash
        if(cmds.get(0).trim().equals("sh")){
            cmds.set(0,"bash");
        }
        Process p = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader br = null;
        try {
            ProcessBuilder builder = new ProcessBuilder(cmds);
            if ( director != null ) {
                builder.directory(director);
            }
            builder.redirectErrorStream(true);
            p = SecurityProcessProxy.processStart(builder);
            WatchProcessThread.watch(p,overTime,mark);
            inputStreamReader = new InputStreamReader(p.getInputStream(),charset);
            br = new BufferedReader(inputStreamReader);
            String line = null;
            while ((line = br.readLine()) != null) {
                if(!line.trim().equals("") && !mark.equals("psMode") && !mark.contains("ps_ef") && !mark.contains("top") ){
                    logger.info("doLinuxShell:{}",line);
                }
                sb.append(line).append(System.lineSeparator());
                Map<String, String> scriptResult = new HashMap<>();
                scriptResult.put("targetPage", targetPage);
                scriptResult.put("dataType", dataType);
                scriptResult.put("msg", line);
                SendMsgProcessor.getInstance().sendDataToServer("ui", "ScriptScrollShowHandler", scriptResult);
            }
            if (p.waitFor() != 0) {
                logger.error("{} 执行linuxShell failed ",cmds.toString());
            }else {
                logger.debug("{} 执行linuxShell success ",cmds.toString());
            }
            return sb.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
            logger.error("执行linuxShell error ",e);
            return null;
        }
        finally {
            try {
                if (br != null){
                    br.close();
                }
            } catch (IOException e) {
            }
            try {
                if (inputStreamReader != null){
                    inputStreamReader.close();
                }
            } catch (IOException e) {
            }
            try {
                if (p!= null){
                    p.destroy();
                }
            }catch (Exception e){
            }
        }
    }

    /**
     * Before running, makes the script executable: if the first argument names an existing .sh
     * file, or the second does when the first is sh, chmod -R 755 is run on it through
     * doLinuxShellScrollByStrings. All output is then returned, each line followed by
     * System.lineSeparator(), and nothing is pushed to the UI.
     */
    public String doLinuxShellScrollNormal(List<String> cmds, File director, String lineSeparator, long overTime, String mark, String charset, String targetPage, String dataType) {
        StringBuilder sb = new StringBuilder();
        try {
			// A failure in this chmod step is printed and ignored, so the script still runs.
			if(cmds.size() > 0 && cmds.get(0).endsWith(".sh")) {
				File scriptFile = new File(cmds.get(0));
				if (scriptFile.exists()) {
					String command = "chmod -R 755 "+scriptFile.getAbsolutePath();
					// This nested call goes through doLinuxShellScroll with a null targetPage, so
					// any chmod output before a separator line is sent to the UI with a null
					// targetPage.
					UtilShell.getInstance().doLinuxShellScrollByStrings(command, null, null);
				}
			}
		}catch (Exception e){
        	e.printStackTrace();
		}
        //sh命令优化为bash
        if(cmds.get(0).trim().equals("sh")){
            cmds.set(0,"bash");
			try {
				if(cmds.size() > 1 && cmds.get(1).endsWith(".sh")) {
					File scriptFile = new File(cmds.get(1));
					if(scriptFile.exists()) {
						String command = "chmod -R 755 "+scriptFile.getAbsolutePath();
						UtilShell.getInstance().doLinuxShellScrollByStrings(command, null, null);
					}
				}
			}catch (Exception e){
				e.printStackTrace();
			}
        }
        Process p = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader br = null;
        try {
            ProcessBuilder builder = new ProcessBuilder(cmds);
            if ( director != null ) {
                builder.directory(director);
            }
            builder.redirectErrorStream(true);
            p = SecurityProcessProxy.processStart(builder);
            WatchProcessThread.watch(p,overTime,mark);
            inputStreamReader = new InputStreamReader(p.getInputStream(),charset);
            br = new BufferedReader(inputStreamReader);
            String line = null;
            while ((line = br.readLine()) != null) {
                if(!line.trim().equals("") && !mark.equals("psMode") && !mark.contains("ps_ef") && !mark.contains("top") ){
                    logger.info("doLinuxShell:{}",line);
                }
				// The writeLog setting is looked up in config/log.conf under LogUtil.packagePath
				// for every output line. Only the value 1 turns on per-line logging, with the
				// joined command placed in 【】 before the line.
				String writeLog = PropUtil.getProperties( LogUtil.packagePath+File.separator + "config"+ File.separator + "log.conf","writeLog");
				if("1".equals(writeLog)){
					LogUtil.writeLog("doLinuxShellScrollNormal","【"+String.join( " ", cmds )+"】"+line);
				}
                sb.append(line).append(System.lineSeparator());
                // 处理mysql安装完成逻辑
                if(line.contains("start MySQL db successful")){
                    sb.append("检测到mysql安装成功，中断读取流数据").append(System.lineSeparator());
                    break;
                }
            }
            if (p.waitFor() != 0) {
                logger.error("{} 执行linuxShell failed ",cmds.toString());
            }else {
                logger.debug("{} 执行linuxShell success ",cmds.toString());
            }
            return sb.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
            logger.error("执行linuxShell error ",e);
            return null;
        }
        finally {
            try {
                if (br != null){
                    br.close();
                }
            } catch (IOException e) {
            }
            try {
                if (inputStreamReader != null){
                    inputStreamReader.close();
                }
            } catch (IOException e) {
            }
            try {
                if (p!= null){
                    p.destroy();
                }
            }catch (Exception e){
            }
        }
    }

    /**
     * On Windows, rewrites the Linux-style list into a cmd /c command line and runs it; on other
     * systems it delegates to the six-argument form with utf-8. The rewrite changes the caller's
     * list in place.
     */
    public String doLinuxShell( List<String> cmds, File director, String lineSeparator,long overTime,String mark ){
        if ( SystemUtils.IS_OS_WINDOWS ) {
            // Each mv becomes move, and every slash in any argument becomes a backslash. Example:
            // [mv, logs/a.txt, bak/a.txt] becomes [move, logs\a.txt, bak\a.txt].
            for (int i = 0; i < cmds.size(); i++) {
                if ("mv".equals(cmds.get(i))) {
                    cmds.set(i,"move");
                }
                if (cmds.get(i).contains("/")){
                    String replace = cmds.get(i).replace("/", "\\");
                    cmds.set(i,replace);
                }
            }
            StringBuilder cmdString = new StringBuilder();
            cmdString.append("cmd ");
            cmdString.append("/c ");
            cmdString.append(cmds.get(0));
            cmdString.append(" ");
            // With a directory, only the entries at index 1 and 2 are joined to it as absolute
            // paths with forward slashes, and any further entries are dropped, so the list needs
            // at least three entries. Example: director C:\work and [move, a.txt, b.txt] give cmd
            // /c move C:/work/a.txt C:/work/b.txt.
            if ( director != null ){
                //将同级目录的文件变成绝对路径
                cmdString.append(director.getAbsolutePath().replace("\\", "/"));
                cmdString.append("/");
                cmdString.append(cmds.get(1));
                cmdString.append(" ");
                cmdString.append(director.getAbsolutePath().replace("\\", "/"));
                cmdString.append("/");
                cmdString.append(cmds.get(2));
            } else {
                // Without a directory, all remaining arguments are joined with single spaces.
                cmdString.append(String.join(" ", cmds.subList(1, cmds.size())));
            }
            if (!mark.equals("psMode")&&!mark.contains("ps_ef")&&!mark.contains("top")){
                logger.info("doLinuxShell: cmds1{}",cmdString.toString());
            }
            Process process = null;
            BufferedReader reader = null;
            try {
                process = SecurityProcessProxy.runtimeExec(cmdString.toString());
                // Only stdout is read, decoded as GBK, and lines are joined with \n rather than
                // lineSeparator.
                reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.forName("GBK")));
				// Only the autojstack mark registers a watch, fixed at 60000 ms under the mark
				// ansible-autoJstack. No other call on this Windows path sets a time limit here.
				if ("autojstack".equals(mark)){
					WatchProcessThread.watch(process, 60000L,"ansible-autoJstack");
				}
                String line = null;
                StringBuilder sb = new StringBuilder();
                while ((line = reader.readLine())!= null) {
                    if(!line.trim().equals("") && !mark.equals("psMode") && !mark.contains("ps_ef") && !mark.contains("top") ){
                        logger.info("doLinuxShell1:{}",line);
                    }
                    sb.append(line+"\n");
                }
                return sb.toString();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                IOUtils.closeQuietly(reader);
                if (process != null) {
                    process.destroy();
                }
            }
        }
        return doLinuxShell(cmds, director, lineSeparator,overTime,mark,"utf-8");
    }

    /**
     * Runs the script as sh shellPath, which the six-argument form turns into bash shellPath. This
     * path skips the Windows rewrite done by the five-argument overload.
     */
    public String doLinuxShell( String shellPath, File director, String lineSeparator ,long overTime,String mark){
        List<String> cmds = new ArrayList<>();
        cmds.add("sh");
        cmds.add(shellPath);
        return doLinuxShell(cmds, director, lineSeparator,overTime,mark,"utf-8");
    }

    /**
     * Starts cmd /c cmd and returns null at once, without waiting for the process or reading its
     * output.
     */
    public String doWindowsBat(String cmd,long overTime,String mark) {
        Process process = null;
        StringBuilder cmdString = new StringBuilder();
        cmdString.append("cmd ");
        cmdString.append("/c ");
        cmdString.append(cmd);
        cmdString.append(" ");
        try {
            process = SecurityProcessProxy.runtimeExec(cmdString.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Starts cmd /c cmd and waits at most overTime milliseconds for it to exit, then returns null
     * whether or not it has finished.
     */
    public String doWindowsBat(String cmd,long overTime) {
    	 Process process = null;
         StringBuilder cmdString = new StringBuilder();
         cmdString.append("cmd ");
         cmdString.append("/c ");
         cmdString.append(cmd);
         cmdString.append(" ");
         try {
             process = SecurityProcessProxy.runtimeExec(cmdString.toString());
         } catch (IOException e) {
             e.printStackTrace();
         }
         if (process != null) {
        	 try {
			    process.waitFor(overTime, TimeUnit.MILLISECONDS);
			} catch (Exception e) {
				e.printStackTrace();
			}
         }
         return null;
	}

    /**
     * With a directory, switches drive and directory before the command, taking the text before
     * the first colon as the drive. Example: D:\apps\svc and run.bat give cmd /c D:  && cd
     * D:\apps\svc && run.bat . It waits up to overTime milliseconds and always returns null.
     */
    public String doWindowsBat(String cmd, long overTime, String mark,String diretor) {
        Process process = null;
        StringBuilder cmdString = new StringBuilder();
        if (StringUtil.isNotEmpty(diretor)){
            String[] split = diretor.split(":");
            String s = split[0];
            cmdString.append("cmd ");
            cmdString.append("/c ");
            cmdString.append(s+": ");
            cmdString.append(" && ");
            cmdString.append("cd ");
            cmdString.append(diretor);
            cmdString.append(" && ");
        }
        // Without a directory, the line is plain cmd /c followed by the command.
        if (StringUtils.isBlank(diretor)) {
            cmdString.append("cmd ");
            cmdString.append("/c ");
        }
        cmdString.append(cmd);
        cmdString.append(" ");
        try {
            process = SecurityProcessProxy.runtimeExec(cmdString.toString());
            process.waitFor(overTime, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the same drive-and-cd command line as the four-argument doWindowsBat, but reads
     * stdout as UTF-8 until the process closes it and returns the lines joined with \n. It sets no
     * timeout and does not read the exit code. It returns null if the start or the read fails.
     */
    public String doWindowsBatHasResponse(String cmd, long overTime, String mark,String diretor) {
        StringBuilder cmdString = new StringBuilder();
        if (StringUtil.isNotEmpty(diretor)){
            String[] split = diretor.split(":");
            String s = split[0];
            cmdString.append("cmd ");
            cmdString.append("/c ");
            cmdString.append(s+": ");
            cmdString.append(" && ");
            cmdString.append("cd ");
            cmdString.append(diretor);
            cmdString.append(" && ");
        }
        if (StringUtils.isBlank(diretor)) {
            cmdString.append("cmd ");
            cmdString.append("/c ");
        }
        cmdString.append(cmd);
        cmdString.append(" ");
        Process process = null;
        try {
            process = SecurityProcessProxy.runtimeExec(cmdString.toString());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.forName("UTF-8")))) {
            String line = null;
            StringBuilder sb = new StringBuilder();
            while ((line = reader.readLine())!= null) {
                sb.append(line+"\n");
            }
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**使用程序启动一个shell程序，在shell里执行命令，等待shell结束后返回
   	 */
   	public boolean doRuntimeShell(String cmd) {
   		// Starts an interactive /bin/bash in /bin, writes cmd and then exit to its stdin, and
   		// waits for the shell to end. It returns false only when an exception reaches the outer
   		// catch; the exit status of the shell is not examined.
   		Process proc = null;
   		try {
   			Runtime.getRuntime();
   	    	File wd = new File("/bin");
   	    	// 启动shell
   	    	try {
   				proc = SecurityProcessProxy.runtimeExec("/bin/bash", null, wd);
   			} catch (IOException e) {
   				e.printStackTrace();
   			}
   	    	if(proc != null){
   	    		// Both output pipes are drained on daemon threads so the shell cannot block on a
   	    		// full pipe while this thread waits. The writer below auto-flushes, so each
   	    		// println reaches bash at once, and the exit line ends the shell after cmd so that
   	    		// waitFor can return.
   	    		drainAsync(proc.getInputStream());
   	    		drainAsync(proc.getErrorStream());
   	    		// 生成输入流
   	    		PrintWriter out = new PrintWriter(new BufferedWriter(
   			    		   new OutputStreamWriter(proc.getOutputStream())), true);
   	    		// 跟shell提交执行命令
   	    		out.println(cmd);
   	    		// 执行exit命令退出shell
   	    		out.println("exit");
   	    		// 等待shell结束
   	    		proc.waitFor();
   	    		out.close();
   	    	}
   		} catch(Exception e){
   		  e.printStackTrace();
   		  logger.error("{} 执行RuntimeShell error:",cmd);
   		  return false;
   		}finally {
   			if(proc != null){
   				proc.destroy();
   			}
   	    }
   		return true;
   	}
    
    /**
     * Creates the file through UtilFile.createFile, then overwrites it with content using
     * FileWriter's platform default charset. It returns true after a successful write and false if
     * anything throws; it does not change the file's permissions.
     */
    public boolean buildShellFile(String content, String filePath){

        UtilFile.createFile(filePath);
        BufferedWriter bw=null;
        try {
            bw=new BufferedWriter(new FileWriter(new File(filePath)));
            bw.write(content);
            bw.close();
            bw.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (bw!= null){
                try {
                    bw.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }
    
    /**
     * Returns null unless running on Windows. Runs the list as given in director with stderr
     * merged, registers a watch with overTime and mark, and returns every line followed by
     * lineSeparator, decoded with the platform default charset. A non-zero exit is logged but not
     * reported to the caller; an exception gives null.
     */
    public String doWindowsCmd(List<String> cmds, File director, String lineSeparator,long overTime,String mark,String charset){
        if (!SystemUtils.IS_OS_WINDOWS){
            return null;
        }
        StringBuilder sb = new StringBuilder();
        ProcessBuilder serviceNameBuilder = new ProcessBuilder();
        if ( director != null ) {
            serviceNameBuilder.directory(director);
        }
        serviceNameBuilder.command(cmds);
        serviceNameBuilder.environment().putAll(System.getenv());
        serviceNameBuilder.redirectErrorStream(true);
        Process p = null;
        InputStream input = null;
        try {
            p = SecurityProcessProxy.processStart(serviceNameBuilder);
            WatchProcessThread.watch(p, overTime,mark);
            input = p.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(input));
            String line = null;
            while((line=br.readLine())!=null) {
                if(!line.trim().equals("") && !mark.equals("psMode") && !mark.contains("ps_ef") && !mark.contains("top")) {
                    logger.info("doLinuxShell:{}", line);
                }
                sb.append(line).append(lineSeparator);
            }
            if (p.waitFor() != 0) {
                logger.error("{} 执行WindowsCmd failed ",cmds.toString());
            }else {
                logger.info("{} 执行WindowsCmd success ",cmds.toString());
            }
            return sb.toString();
        }catch (Exception e){
            logger.error("{} 执行WindowsCmd failed ",cmds.toString());
            return null;
        }finally {
            IOUtils.closeQuietly(input);
            try {
                if (p!= null){
                    p.destroy();
                }
            }catch (Exception e){
            }
        }

    }

    /**
     * Uses the same separator split as doLinuxShellScroll, except that the watch is fixed at
     * 10*60*1000 = 600000 ms whatever overTime is, and a repeated separator is skipped with
     * continue.
     */
    public String doWindowsCmdScroll(List<String> cmds, File director, String lineSeparator,long overTime,String mark,String charset,String targetPage,String dataType){
        if (!SystemUtils.IS_OS_WINDOWS){
            return null;
        }
        StringBuilder sb = new StringBuilder();
        StringBuilder needLog=new StringBuilder();
        ProcessBuilder serviceNameBuilder = new ProcessBuilder();
        if ( director != null ) {
            serviceNameBuilder.directory(director);
        }
        serviceNameBuilder.command(cmds);
        serviceNameBuilder.environment().putAll(System.getenv());
        serviceNameBuilder.redirectErrorStream(true);
        Process p = null;
        InputStream input = null;
        try {
            p = SecurityProcessProxy.processStart(serviceNameBuilder);
            WatchProcessThread.watch(p, 10*60*1000,mark);
            input = p.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(input));
            String line = null;
            boolean startResult = false;
            while((line=br.readLine())!=null) {
                logger.debug("执行WindowsCmd结果 doLinuxShell:{}",line);
                if(ScriptConstant.SCRIPT_RESULT_SEPARATOR.equals(line.trim())){
                    startResult = true;
                    continue;
                }
                // When mark contains ps1, every line except separator lines, both before and after
                // the result, is collected for a log. Example: mark C:/s/setup.ps1 writes
                // C:/s/setup.ps1.log; a relative mark resolves against the JVM's working
                // directory.
                if (mark.contains("ps1")){
                    needLog.append(line).append(System.lineSeparator());
                }
                if(startResult){
                    sb.append(line).append(System.lineSeparator());
                } else {
                    Map<String, String> scriptResult = new HashMap<>();
                    scriptResult.put("targetPage", targetPage);
                    scriptResult.put("dataType", dataType);
                    scriptResult.put("msg", line);
                    SendMsgProcessor.getInstance().sendDataToServer("ui", "ScriptScrollShowHandler", scriptResult);
                }
            }

            if (mark.contains("ps1")){
                File file =new File(mark+".log");
                // The log is written in UTF-8 after the output ends and before the exit code is
                // checked. A write failure sends the method to the catch, and it then returns
                // null.
                FileUtils.writeStringToFile(file,needLog.toString(), Charsets.UTF_8);
            }

            if (p.waitFor() != 0) {
                logger.error("{} 执行WindowsCmd failed ",cmds.toString());
            }else {
                logger.info("{} 执行WindowsCmd success ",cmds.toString());
            }
            return sb.toString();
        }catch (Exception e){
            logger.error("{} 执行WindowsCmd failed ",cmds.toString());
            return null;
        }finally {
            IOUtils.closeQuietly(input);
            try {
                if (p!= null){
                    p.destroy();
                }
            }catch (Exception e){
            }
        }

    }

    /**
     * Returns all merged output, with System.lineSeparator() after each line, and pushes nothing.
     * Like the scroll form, the watch is fixed at 600000 ms.
     */
    public String doWindowsCmdScrollNormal(List<String> cmds, File director, String lineSeparator,long overTime,String mark,String charset,String targetPage,String dataType){
        if (!SystemUtils.IS_OS_WINDOWS){
            return null;
        }
        StringBuilder sb = new StringBuilder();
        ProcessBuilder serviceNameBuilder = new ProcessBuilder();
        if ( director != null ) {
            serviceNameBuilder.directory(director);
        }
        serviceNameBuilder.command(cmds);
        serviceNameBuilder.environment().putAll(System.getenv());
        serviceNameBuilder.redirectErrorStream(true);
        Process p = null;
        InputStream input = null;
        try {
            p = SecurityProcessProxy.processStart(serviceNameBuilder);
            WatchProcessThread.watch(p, 10*60*1000,mark);
            input = p.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(input));
            String line = null;
            while((line=br.readLine())!=null) {
                logger.debug("执行WindowsCmd结果 doLinuxShell:{}",line);
                sb.append(line).append(System.lineSeparator());
            }

            if (p.waitFor() != 0) {
                logger.error("{} 执行WindowsCmd failed ",cmds.toString());
            }else {
                logger.info("{} 执行WindowsCmd success ",cmds.toString());
            }
            return sb.toString();
        }catch (Exception e){
            logger.error("{} 执行WindowsCmd failed ",cmds.toString());
            return null;
        }finally {
            IOUtils.closeQuietly(input);
            try {
                if (p!= null){
                    p.destroy();
                }
            }catch (Exception e){
            }
        }

    }
    
    /**
     * Runs the list with C:\Windows\System32 as the working directory; apart from that directory,
     * it runs the same way as doWindowsCmd.
     */
    public String doWindowsCmdByAdmin(List<String> cmds,String lineSeparator,long overTime,String mark,String charset){
        return doWindowsCmd(cmds, new File(SYSTEM32), lineSeparator,overTime,mark,charset);
    }

    /**
     * Wraps shellPath in a one-element list and runs it through doWindowsCmd with utf-8.
     */
    public String doWindowsCmd( String shellPath, File director, String lineSeparator ,long overTime,String mark){
        List<String> cmds = new ArrayList<>();
        cmds.add(shellPath);
        return doWindowsCmd(cmds, director, lineSeparator,overTime,mark,"utf-8");
    }

    /**
     * Force-kills one process, using taskkill /F /PID on Windows and kill -9 on Linux. A pid of
     * 99999 is refused with false before anything runs. It returns true only when the kill command
     * exits with 0; the command's output is only logged. On any other system no kill command is
     * put into the list.
     */
    public boolean killProcess(int pid) {
        if(pid == 99999) {
            return false;
        }
        try {
            logger.info("killProcess, pid:{}", pid);
            ProcessBuilder killBuilder = new ProcessBuilder();
            List<String> command = new ArrayList<>();
            if (SystemUtils.IS_OS_WINDOWS) {
                command.add("taskkill");
                command.add("/F");
                command.add("/PID");
                command.add(new Integer(pid).toString());
            } else if (SystemUtils.IS_OS_LINUX) {
                command.add("kill");
                command.add("-9");
                command.add(new Integer(pid).toString());
            }
            logger.info("kill=command==>"+command);
            killBuilder.command(command);
            killBuilder.environment().putAll(System.getenv());
            killBuilder.redirectErrorStream(true);
            Process p = null;
            InputStream input = null;
            try {
                p = SecurityProcessProxy.processStart(killBuilder);
                // The kill command itself is watched for 10*1000 = 10000 ms, under a mark that
                // names the pid.
                WatchProcessThread.watch(p, 10*1000, "kill进程-" + pid);
                input = p.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(input));
                String line = null;
                while ((line = br.readLine()) != null) {
                    logger.info("kill===>"+line);
                }

                if (p.waitFor() == 0) {
                    return true;
                } else {
                    logger.info("kill异常结束");
                    return false;
                }
            } finally {
                IOUtils.closeQuietly(input);
                try {
                    if (p != null) {
                        p.destroy();
                    }
                } catch (Exception e) {
                }
            }
        } catch (Throwable t) {
            logger.error("killProcess error, pid: {}, msg: {}", pid, t.getMessage());
            return false;
        }
    }

    /**
     * On Windows, kills the whole tree with taskkill /T. On other systems it falls back to
     * killProcess, which ends the given pid alone and not its children. The 99999 refusal and the
     * exit-0 rule are the same as in killProcess.
     */
    public boolean killProcessTree(int pid) {
        if(pid == 99999) {
            return false;
        }
        if (!SystemUtils.IS_OS_WINDOWS) {
            return killProcess(pid);
        }
        try {
            logger.info("killProcessTree, pid:{}", pid);
            ProcessBuilder killBuilder = new ProcessBuilder();
            List<String> command = new ArrayList<>();
            command.add("taskkill");
            command.add("/F");
            command.add("/T");
            command.add("/PID");
            command.add(new Integer(pid).toString());
            logger.info("killProcessTree=command==>"+command);
            killBuilder.command(command);
            killBuilder.environment().putAll(System.getenv());
            killBuilder.redirectErrorStream(true);
            Process p = null;
            InputStream input = null;
            try {
                p = SecurityProcessProxy.processStart(killBuilder);
                WatchProcessThread.watch(p, 10*1000, "kill进程树-" + pid);
                input = p.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(input));
                String line = null;
                while ((line = br.readLine()) != null) {
                    logger.info("killProcessTree===>"+line);
                }

                if (p.waitFor() == 0) {
                    return true;
                } else {
                    logger.info("killProcessTree异常结束");
                    return false;
                }
            } finally {
                IOUtils.closeQuietly(input);
                try {
                    if (p != null) {
                        p.destroy();
                    }
                } catch (Exception e) {
                }
            }
        } catch (Throwable t) {
            logger.error("killProcessTree error, pid: {}, msg: {}", pid, t.getMessage());
            return false;
        }
    }
    
    /**
     * String form of the System32 runner: the path becomes a one-element command.
     */
    public String doWindowsCmdByAdmin(String shellPath,String lineSeparator,long overTime,String mark){
        return doWindowsCmd(shellPath, new File(SYSTEM32), lineSeparator,overTime,mark);
    }
    
    /**
     * Creates the shared instance lazily, on the first call, through the holder class. JVM class
     * initialisation makes that creation happen once even when callers arrive concurrently.
     */
    public static UtilShell getInstance(){
    	return UtilShellHolder.instance;
    }

    /**
     * Reads and discards the stream in 4096-byte chunks until end of stream, and a read error
     * simply ends the thread. The daemon flag keeps these threads from holding the JVM open.
     */
    private static void drainAsync(final InputStream in) {
        Thread drainer = new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                while (in.read(buf) != -1) {
                }
            } catch (IOException ignore) {
            }
        });
        drainer.setDaemon(true);
        drainer.start();
    }

    /**
     * Reads the stream's lines into out on a thread of its own, so a full stderr pipe cannot
     * block the child while its stdout is read; join the thread before using out.
     */
    private static Thread readAsync(final InputStream in, final Appendable out, final String sp) {
        Thread reader = new Thread(() -> {
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = br.readLine()) != null) {
                    out.append(line).append(sp);
                }
            } catch (IOException ignore) {
            }
        });
        // A daemon thread, so a child that never closes stderr cannot keep the JVM alive; join
        // still blocks until the stream ends.
        reader.setDaemon(true);
        reader.start();
        return reader;
    }
    
    /**
     * 该类的初始化只有在UtilShellHolder被主动引用的时候才会触发。
     * @description 使用内部类的方式实现单例模式。
     */
    private static class UtilShellHolder {
        private static UtilShell instance = new UtilShell();
    }
    
    /**
     * 终端执行shell
     * @param cmd
     * @return
     */
    public boolean exeSh(String cmd) {
		// Runs the same interactive bash sequence as doRuntimeShell: cmd and then exit on stdin,
		// both output pipes drained, then a wait for the shell. The difference is that exceptions
		// are logged with their stack trace through the logger. It returns false only when an
		// exception reaches the outer catch.
		Process proc = null;
		try {
			Runtime.getRuntime();
	    	File wd = new File("/bin");
	    	// 启动shell
	    	try {
				proc = SecurityProcessProxy.runtimeExec("/bin/bash", null, wd);
			} catch (IOException e) {
				e.printStackTrace();
			}
	    	if(proc != null){
	    		drainAsync(proc.getInputStream());
	    		drainAsync(proc.getErrorStream());
	    		// 生成输入流
	    		PrintWriter out = new PrintWriter(new BufferedWriter(
			    		   new OutputStreamWriter(proc.getOutputStream())), true);
	    		// 跟shell提交执行命令
	    		out.println(cmd);
	    		// 执行exit命令退出shell
	    		out.println("exit");
	    		// 等待shell结束
	    		proc.waitFor();
	    		out.close();
	    	}
		} catch(Exception e){
		  logger.error("exeSh error:", e);
		  return false;
		}finally {
			if(proc != null){
				proc.destroy();
			}
	    }
		return true;
   }

	/**
	 * Splits on each single whitespace character, so two spaces in a row produce an empty
	 * argument. It runs through doLinuxShellScroll with a limit of 1000*60*30 = 1800000 ms, an
	 * empty mark and a null dataType. Output before a separator line is pushed for targetPage, and
	 * the text after it is returned.
	 */
	public String doLinuxShellScrollByStrings(String shell, File director, String targetPage) {
		List<String> cmds = new ArrayList<>();
		String[] split = shell.split("\\s");
		for (int i = 0; i < split.length; i++) {
			cmds.add(split[i]);
		}
		return UtilShell.getInstance().doLinuxShellScroll(cmds, director, System.lineSeparator(),1000*60*30,"","utf-8",targetPage,null);
	}

	/**
	 * Runs the list and reads its output to the end, logging each line at debug, but returns
	 * nothing. There is no waitFor, so the process is destroyed as soon as its output stream
	 * closes, and its exit code is never read. Errors are logged along with the command text.
	 */
	public void doLinuxShellNoRs( List<String> cmds, File director, String lineSeparator, long overTime, String command, String charset ) {
        StringBuilder sb = new StringBuilder();
        Process p = null;
        InputStream input = null;
        BufferedReader br = null;
        //sh命令优化为bash
        if(cmds.get(0).trim().equals("sh")){
            cmds.set(0,"bash");
        }
        try {
            ProcessBuilder builder = new ProcessBuilder(cmds);
            if ( director != null ) {
                builder.directory(director);
            }
            builder.redirectErrorStream(true);
            p = SecurityProcessProxy.processStart(builder);
            WatchProcessThread.watch(p,overTime,command);
            br = new BufferedReader(new InputStreamReader(p.getInputStream(),charset));
            String line = null;
            while ((line = br.readLine()) != null) {
                logger.debug("doLinuxShell==========" + line);
                sb.append(line).append(lineSeparator);
            }
        } catch (Exception e) {
            logger.error(command + " error : ", e);
        }finally {
            try{
                if(br != null){
                    br.close();
                }
                if(input != null){
                    input.close();
                }
                if(p != null){
                    p.destroy();
                }
            } catch (Exception e){

            }
        }
    }

	/**
	 * Runs cmds in director with an empty targetPage, dataType and mark.
	 */
	public String doLinux(String cmds, String director){
		return doLinux("","",cmds,"",director);
	}

	/**
	 * 目前只能类似于这种命令 ls -l
	 */
	public String doLinux( String targetPage, String dataType, String cmds, String mark, String director){
        // Splits on runs of whitespace. A blank string such as three spaces splits to an empty
        // array and returns null, while a leading space leaves an empty first argument. The list
        // goes to doLinuxShell with a 60000 ms limit and an empty mark.
        String [] split = cmds.split("\\s+");
        if(ObjectUtils.isEmpty(split)){
            return null;
        }
        List<String> list = (List<String>) CollectionUtils.arrayToList(split);
		String result = UtilShell.getInstance().doLinuxShell(list, StringUtil.isEmpty(director)?null:new File(director), System.lineSeparator(),1000*60*1, "","utf-8");
		return result;
    }

	/**
	 * Splits the command the same way as doLinux, but returns the boolean from
	 * doLinuxShellReturnBoolean. True means exit code 0, under a 60000 ms watch; a blank command
	 * gives false.
	 */
	public boolean installJdk(String cmds, String director){
        String [] split = cmds.split("\\s+");
        if(ObjectUtils.isEmpty(split)){
            return false;
        }
        // Arrays.asList gives a fixed-size list that still supports set, so the callee's
        // sh-to-bash rewrite works on it.
        boolean result = UtilShell.getInstance().doLinuxShellReturnBoolean(Arrays.asList(split), StringUtil.isEmpty(director)?null:new File(director), System.lineSeparator(),1000*60*1, "","utf-8");
        return result;
    }

	/**
	 * linux shell脚本哦返回值为boolean
	 */
	public boolean doLinuxShellReturnBoolean( List<String> cmds, File director, String lineSeparator, long overTime, String command, String charset ) {
		// Runs like the six-argument doLinuxShell, but the collected text is discarded and the
		// exit code decides the result: true for 0, false for a non-zero exit or any exception.
		StringBuilder sb = new StringBuilder();
		Process p = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader br = null;
		//sh命令优化为bash
		if(cmds.get(0).trim().equals("sh")){
			cmds.set(0,"bash");
		}
		try {
			ProcessBuilder builder = new ProcessBuilder(cmds);
			if ( director != null ) {
				builder.directory(director);
			}
			builder.redirectErrorStream(true);
			p = SecurityProcessProxy.processStart(builder);
			WatchProcessThread.watch(p,overTime,command);
			inputStreamReader = new InputStreamReader(p.getInputStream(),charset);
			br = new BufferedReader(inputStreamReader);
			String line = null;
			long starttime = System.currentTimeMillis();
			while ((line = br.readLine()) != null) {
				logger.debug("执行linuxShell结果 doLinuxShell:{}",line);
				sb.append(line).append(lineSeparator);
			}
			long endtime = System.currentTimeMillis();
			logger.debug("遍历结果linuxShell:{},耗时:{}ms",cmds,(endtime-starttime));
			if (p.waitFor() != 0) {
				logger.error("{} 执行linuxShell failed ",cmds.toString());
				return false;
			}else {
				logger.debug("{} 执行linuxShell success ",cmds.toString());
			    return true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			logger.error("执行linuxShell error ",e);
			return false;
		}
		finally {
			try {
				if (br != null){
					br.close();
				}
			} catch (IOException e) {
			}
			try {
				if (inputStreamReader != null){
					inputStreamReader.close();
				}
			} catch (IOException e) {
			}
			try {
				if (p!= null){
					p.destroy();
				}
			}catch (Exception e){
			}
		}
	}

	/**
	 * 使用java执行shell脚本
	 * @param cmd
	 * @return
	 */
	public static String doLinuxShellByJava(String cmd ) {
		Runtime.getRuntime();
		//启动进程
		Process process = null;
		StringBuffer succResult = null;
		StringBuffer failResult = null;
		// 正确的
		InputStream succ = null;
		// 错误的
		InputStream fail = null;
		try {
			String[] cmds = {"/bin/sh","-c",cmd};
			process = SecurityProcessProxy.runtimeExec(cmds);
			WatchProcessThread.watch(process,30*1000L,"shell");
			succ = process.getInputStream();
			fail = process.getErrorStream();
			String line = "";
			succResult = new StringBuffer();
			failResult = new StringBuffer();
			BufferedReader succBufferedReader = new BufferedReader(new InputStreamReader(succ));
			Thread failThread = readAsync(fail, failResult, "");
			while((line = succBufferedReader.readLine()) != null){
				succResult.append(line);
			}
			try {
				failThread.join();
				process.waitFor();
			} catch (InterruptedException e) {
				System.out.println("命令执行异常:"+cmd);
				e.printStackTrace();
			}
	    } catch (IOException e) {
	      e.printStackTrace();
	    } finally {
			try {
				if (succ != null) succ.close();
				if (fail != null) fail.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    	if (process != null) process.destroy();
	    }
		String result = "";
		if (succResult != null) {
			result += succResult.toString();
		}
		if (failResult != null) {
			result += failResult.toString();
		}
	    return result;
	}

    /**
     * Timed variant: a timeoutMs of 0 or less means no watch and an unbounded wait. Lines are
     * joined with System.lineSeparator(), and one trailing separator is removed, so stdout lines a
     * and b with no stderr give a, a separator, then b.
     */
    public static String doLinuxShellByJava(String cmd, long timeoutMs) {
        Runtime.getRuntime();
        Process process = null;
        StringBuilder succResult = null;
        StringBuilder failResult = null;
        InputStream succ = null;
        InputStream fail = null;
        try {
            String[] cmds = {"/bin/sh", "-c", cmd};
            process = SecurityProcessProxy.runtimeExec(cmds);
            succ = process.getInputStream();
            fail = process.getErrorStream();
            if (timeoutMs > 0) {
                WatchProcessThread.watch(process, timeoutMs, "shell");
            }
            succResult = new StringBuilder();
            failResult = new StringBuilder();
            BufferedReader succBufferedReader = new BufferedReader(new InputStreamReader(succ));
            Thread failThread = readAsync(fail, failResult, System.lineSeparator());
            String line;
            while ((line = succBufferedReader.readLine()) != null) {
                succResult.append(line).append(System.lineSeparator());
            }
            try {
                failThread.join();
                // The bounded wait starts only after stdout has ended and the stderr thread has
                // joined, so it limits the time to exit, not the whole run. When it expires, the
                // process is destroyed forcibly and the output read so far is still returned.
                if (timeoutMs > 0) {
                    boolean finished = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
                    if (!finished) {
                        process.destroyForcibly();
                        logger.error("命令执行超时，已强制终止: {}", cmd);
                    }
                } else {
                    process.waitFor();
                }
            } catch (InterruptedException e) {
                logger.error("命令执行异常: {}", cmd, e);
            }
        } catch (IOException e) {
            logger.error("执行命令IO异常: {}", cmd, e);
        } finally {
            try {
                if (succ != null) succ.close();
            } catch (IOException ignore) {}
            try {
                if (fail != null) fail.close();
            } catch (IOException ignore) {}
            if (process != null) {
                process.destroy();
            }
        }

        StringBuilder result = new StringBuilder();
        if (succResult != null) {
            result.append(succResult);
        }
        if (failResult != null) {
            result.append(failResult);
        }
        // Trims only when the last separator sits exactly at the end. Example on Linux: the text
        // a\nb\n has length 4, and its last \n is at index 3 = 4 - 1, so it is cut to a\nb.
        if (result.length() > 0 && result.lastIndexOf(System.lineSeparator()) == result.length() - System.lineSeparator().length()) {
            result.setLength(result.length() - System.lineSeparator().length());
        }
        return result.toString();
    }

	/**
	 * 使用java执行shell脚本
	 * @param cmd
	 * @return
	 */
	public static String doLinuxShellByJavaForCpu(String cmd ) {
		// Runs like doLinuxShellByJava but without a watch. Each stdout line is followed by \n,
		// stderr lines get no separator, and nothing is trimmed. Example: stdout lines x and y
		// give x\ny\n, followed by any stderr text.
		Runtime.getRuntime();
		//启动进程
		Process process = null;
		StringBuilder succResult = null;
		StringBuffer failResult = null;
		// 正确的
		InputStream succ = null;
		// 错误的
		InputStream fail = null;
		try {
			String[] cmds = {"/bin/sh","-c",cmd};
			process = SecurityProcessProxy.runtimeExec(cmds);
			succ = process.getInputStream();
			fail = process.getErrorStream();
			String line = "";
			succResult = new StringBuilder();
			failResult = new StringBuffer();
			BufferedReader succBufferedReader = new BufferedReader(new InputStreamReader(succ));
			Thread failThread = readAsync(fail, failResult, "");
			while((line = succBufferedReader.readLine()) != null){
				succResult.append(line).append("\n");
			}
			try {
				failThread.join();
				process.waitFor();
			} catch (InterruptedException e) {
				System.out.println("命令执行异常:"+cmd);
				e.printStackTrace();
			}
	    } catch (IOException e) {
	      e.printStackTrace();
	    } finally {
			try {
				if (succ != null) succ.close();
				if (fail != null) fail.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    	if (process != null) process.destroy();
	    }
		String result = "";
		if (succResult != null) {
			result += succResult.toString();
		}
		if (failResult != null) {
			result += failResult.toString();
		}
	    return result;
	}

}
