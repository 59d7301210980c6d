// Stand-in for the host platform's check of data held by unfinished eventual-consistency sessions.
package kd.bos.kdtx.sdk.check;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;

public class TxCheckUtil {

    /** The given business keys that a session whose service has not succeeded still holds. */
    public static List<String> getLocked(List<String> businessKeys) {
        List<String> held = ECGlobalSession.heldBusinessInfo();
        return businessKeys.stream().filter(held::contains).collect(Collectors.toList());
    }
}
