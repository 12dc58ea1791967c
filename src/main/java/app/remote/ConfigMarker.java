/*
 * Declares an empty marker interface with no methods.
 */
package app.remote;

public interface ConfigMarker { }
