// Stand-in for the host platform's answer of an eventual-consistency service step.
package kd.bos.kdtx.common.invoke;

public class DtxResponse {
}
