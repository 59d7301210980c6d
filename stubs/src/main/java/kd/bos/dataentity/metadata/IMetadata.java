// Stand-in for the host platform's metadata element: anything with a name.
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
