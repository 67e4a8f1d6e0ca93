/*
 * Handles POST operations that read or change settings, choosing the branch by the operation name
 * and delegating to the SettingService singleton. Results are wrapped with
 * HttpResponse.createInstance, and any Throwable from the service is rethrown as
 * HttpInternalServerErrorException with the cause kept.
 */
package weaver.monitor.rule.common.ui.control;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.exception.HttpInternalServerErrorException;
import weaver.monitor.log.Logger;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.SettingService;

public class SetingControl extends BaseControl {
    protected final Logger logger = Logger.getLogger(getClass());
    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        if ("querySetting.json".equals(operation)) {
            //查询设置
            try{
                return HttpResponse.createInstance(SettingService.getInstance().querySetting());
            }catch(Throwable t){
                throw new HttpInternalServerErrorException("查询设置异常",t);
            }
        }
        else if("stopMonitor.json".equals(operation)){
            return HttpResponse.createInstance("");
        }
        else if ("updateSetting.json".equals(operation)) {
            //更新设置
            try{
                // requestBody is handed to the service unchanged.
                SettingService.getInstance().updateSetting(requestBody);
                // The response reports true only after updateSetting returns without throwing.
                return HttpResponse.createInstance(true);
            }catch(Throwable t){
                throw new HttpInternalServerErrorException("更新设置异常",t);
            }
        }
        // Operation names that match no branch produce a null result.
        return null;
    }
}
