/*
 * Test helper with three jobs. It loads a JSON store fixture into the host Store, runs a form
 * operation with string variables through OperationServiceHelper, and flattens an operation result
 * into one line of text for assertions.
 */
package kd.tmc.psd.business;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Opens a store file from the test resources and runs operations as the runner does. */
public final class Stores {
    private Stores() {
    }

    public static void open(String name) {
        // The \A delimiter makes next() return the whole UTF-8 resource as one token.
        try (InputStream in = Stores.class.getResourceAsStream("/store/" + name + ".json");
             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            Store.open(scanner.next());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static OperationResult op(String entity, String opKey, Object[] dataOrIds, String... variables) {
        OperateOption option = OperateOption.create();
        for (String variable : variables) {
            // Each variable must be key=value; only the first '=' splits, so a=b=c sets a to b=c.
            String[] pair = variable.split("=", 2);
            option.setVariableValue(pair[0], pair[1]);
        }
        return OperationServiceHelper.executeOperate(opKey, entity, dataOrIds, option);
    }

    public static String messages(OperationResult result) {
        StringBuilder text = new StringBuilder(String.valueOf(result.getMessage()));
        // Yields the message, then |pk:message for each error or validation entry; a null message
        // prints as null.
        result.getAllErrorOrValidateInfo().forEach(i -> text.append('|').append(i.getPkValue()).append(':').append(i.getMessage()));
        return text.toString();
    }
}
