/*
 * Gives a concrete, member-free class implementing ConfigMarker.
 */
package app.remote;

public class DefaultConfigMarker implements ConfigMarker { }
