// Stand-in for the outside session handle type that SessionBase names: an empty type.
package f5;

public interface SessionHandle {
}
