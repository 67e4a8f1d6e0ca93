package weaver.monitor.controller;

import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

import weaver.monitor.model.BaseException;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.util.ResponseUtil;

/**
 * A BaseException a request ends in is reported to the caller with its code and message (the
 * status a control set stays).
 */
@RestControllerAdvice
public class BaseExceptionAdvice {

    @ExceptionHandler(BaseException.class)
    public HttpResponse<String> baseException(BaseException e) {
        return ResponseUtil.failBaseError(e.getCode(), e.getMessage());
    }
}
