// Stand-in for the host platform's result of one validator.
package kd.bos.entity.validate;

import kd.bos.entity.operate.AbstractOperationResult;

public class ValidateResult extends AbstractOperationResult {
}
