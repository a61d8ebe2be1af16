/* Stand-in for the host platform (not the platform itself): the answer of a registered service. */
package kd.bos.kdtx.common.invoke;

public class DtxResponse {
}
