/*
 * Stand-in for the kd.bos platform: other apps' services (rebate, promotion) are not here; a
 * call is logged with its arguments and answers null.
 */
package kd.bos.servicehelper;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class DispatchServiceHelper {
    private static final Logger log = Logger.getLogger(DispatchServiceHelper.class);

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        log.info(String.join(".", cloudId, appId, serviceName, methodName) + Arrays.toString(paras));
        return null;
    }
}
