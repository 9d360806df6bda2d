// Stand-in of the host platform (kd.bos): the results of the validators of one operation run.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    /** No message at the level Error or above. */
    public boolean isSuccess() {
        return validateErrors.stream().flatMap(r -> r.getAllErrorInfo().stream())
            .allMatch(i -> i.getLevel() == ErrorLevel.Warning);
    }
}
