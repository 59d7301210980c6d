// Stand-in for the host platform's request for an application's parameters.
package kd.bos.entity.param;

public class AppParam {
    private final String appId;

    /** Only the application counts here: the parameters are kept per application and organisation. */
    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
