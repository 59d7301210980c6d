// Stand-in for the treasury foundation's application list (app id = app number).
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    PSD("psd");

    private final String id;

    TmcAppEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
