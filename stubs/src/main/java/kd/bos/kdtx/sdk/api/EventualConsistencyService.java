// Stand-in for the host platform's eventual-consistency service: the step a session runs with its parameter.
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class EventualConsistencyService {

    public abstract DtxResponse execute(Object param, Object otherParam) throws Exception;
}
