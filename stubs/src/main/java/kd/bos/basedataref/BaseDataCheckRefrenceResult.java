// Stand-in for the host platform's reference check result: a record is referred to by another entity.
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {
}
