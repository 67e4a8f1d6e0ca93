package weaver.monitor.rule.common.ui;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.model.HttpResponse;

/**
 * A control of the UI: UIRule hands it each /cp/**, /cg/**, /cd/** and /sapi/** request with the
 * operation the URL names (its last part, e.g. "querySetting.json") and the request's parameters
 * and JSON body. An operation the control does not serve answers null, and the next control is asked.
 */
public abstract class BaseControl {

    /**
     * A failed answer (code 500) carrying data.
     */
    protected <T> HttpResponse<T> failed(T data) {
        return HttpResponse.createInstance(data, "500");
    }

    /**
     * A successful answer (code 200) carrying data.
     */
    protected <T> HttpResponse<T> successed(T data) {
        return HttpResponse.createInstance(data);
    }

    /**
     * The answer of an operation that ran to its end (code 200) or not (code 500).
     */
    protected HttpResponse<Boolean> finished(boolean status) {
        return HttpResponse.createInstance(status, status ? HttpResponse.SUCCESS_CODE : "500");
    }

    public abstract Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody);
}
