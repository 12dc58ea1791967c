package app.remote;

/**
 * Base of the parsed expression types.
 */
public abstract class Expression
{
}
