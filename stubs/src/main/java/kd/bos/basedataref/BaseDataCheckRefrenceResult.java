// Stand-in for the host platform's reference check result: which entity refers to a record.
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {
    private final String refEntityKey;
    private final Object refPkValue;

    public BaseDataCheckRefrenceResult(String refEntityKey, Object refPkValue) {
        this.refEntityKey = refEntityKey;
        this.refPkValue = refPkValue;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }

    public Object getRefPkValue() {
        return refPkValue;
    }
}
