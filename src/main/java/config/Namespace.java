package config;

/*
 * <code>Namespace</code> is a marker interface identifying
 * <code>CNode</code> classes (esp. <code>Program</code>) that
 * serve as a namespace.
 */
public interface Namespace {
}
