package weaver.monitor.rule.ui;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.rule.Executable;

/**
 * A rule serving the user interface; of several loaded, the one with the highest priority is used.
 */
public interface UIExecutable extends Executable {

    int getPriority();

    /**
     * Answers one of the UI's requests (the paths UIController maps, e.g. /cp/getMenu.json). The
     * result is written as the JSON body; null when the rule wrote the response itself.
     */
    Object handle(HttpServletRequest request, HttpServletResponse response) throws Exception;
}
