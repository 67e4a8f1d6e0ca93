package weaver.monitor.upgrade.entity;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

/**
 * A step of the container upgrade chain: UpDockerStateHandler hands each operation to the state
 * of the task's current step. Beside the micro-service steps it has the image steps (make the
 * images, process the config files, update the images); an operation a state does not answer is
 * refused as not matching the task's step.
 */
public abstract class DockerState extends State {
    /** the thread running the state's step, if one runs; stopUpgrade clears it */
    protected volatile Thread thread;

    private JSONObject notMatching(String operation) {
        return failed(getClass().getName() + "执行" + operation + "方法失败，状态不匹配！");
    }

    public JSONObject productImage(HttpServletRequest request) { return notMatching("productImage"); }
    public JSONObject configFileProcess(HttpServletRequest request) { return notMatching("configFileProcess"); }
    public JSONObject autoUpdateImage(HttpServletRequest request) { return notMatching("autoUpdateImage"); }

    public void refreshThread(Thread thread) {
        this.thread = thread;
    }
}
