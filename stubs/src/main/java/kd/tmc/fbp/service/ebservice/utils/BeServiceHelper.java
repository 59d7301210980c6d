// Stand-in for the treasury foundation's bank-enterprise service helper: serial numbers from the store's sequence.
package kd.tmc.fbp.service.ebservice.utils;

import kd.bos.db.DB;

public class BeServiceHelper {

    public static String generateSerialNumber() {
        return String.valueOf(DB.genGlobalLongId());
    }
}
