/*
 * Declares a public class with no fields or methods.
 */
package app.remote;

public class UnusedServerHelper
{
}
