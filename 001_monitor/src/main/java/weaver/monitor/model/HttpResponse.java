package weaver.monitor.model;

import java.io.Serializable;

import lombok.Data;

/**
 * The JSON body of every answer: a code ("200" when it went well), a message and the data.
 */
@Data
public class HttpResponse<T> implements Serializable {

    public static final String SUCCESS_CODE = "200";

    private String code;
    private String msg;
    private T data;

    public static <T> HttpResponse<T> createInstance(T data) {
        return createInstance(data, SUCCESS_CODE);
    }

    public static <T> HttpResponse<T> createInstance(T data, String code) {
        HttpResponse<T> response = new HttpResponse<>();
        response.setCode(code);
        response.setData(data);
        return response;
    }

    /**
     * The data for a page that reads it as it is (the i18n files, the language): the same body.
     */
    public static <T> HttpResponse<T> createInstance4FrontJson(T data) {
        return createInstance(data);
    }

    /**
     * A text of an answer in the page's language. The monitor speaks one language, so the text
     * is answered as it is.
     */
    public static String gjhStringBuilder(String text) {
        return text;
    }

    /**
     * The data of an answer in the page's language: its texts as gjhStringBuilder gives them.
     */
    public static Object getResponseGjh(Object data) {
        return data instanceof String ? gjhStringBuilder((String) data) : data;
    }
}
