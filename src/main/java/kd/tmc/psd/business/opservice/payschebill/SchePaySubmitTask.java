/*
 * Wraps one already-serialized JSON payment message as a Callable so a thread pool can run it,
 * sending it to pushPayBill on the cas app's payScheService and returning the reply string without
 * parsing it.
 */
package kd.tmc.psd.business.opservice.payschebill;

import java.util.concurrent.Callable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class SchePaySubmitTask implements Callable<String> {

    private String infoStr;

    private static final Log logger = LogFactory.getLog(SchePaySubmitTask.class);

    public SchePaySubmitTask(String infoStr) {
        this.infoStr = infoStr;
    }

    @Override
    public String call() {
        logger.info("排程单付款发送报文：{}", infoStr);
        String invokeResult = (String) DispatchServiceHelper.invokeBizService("fi", "cas", "payScheService", "pushPayBill", new Object[]{infoStr});
        logger.info("排程单付款返回报文：{}", invokeResult);
        return invokeResult;
    }
}
