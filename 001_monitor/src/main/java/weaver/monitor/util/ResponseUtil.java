package weaver.monitor.util;

import weaver.monitor.model.HttpResponse;

/**
 * Answers for failed requests.
 */
public class ResponseUtil {

    /**
     * A response with the code and message and no data.
     */
    public static HttpResponse<String> failBaseError(String code, String msg) {
        HttpResponse<String> response = new HttpResponse<>();
        response.setCode(code);
        response.setMsg(msg);
        return response;
    }
}
