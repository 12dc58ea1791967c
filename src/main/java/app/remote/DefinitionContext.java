package app.remote;

/**
 * The context an XML document definition is built in.
 */
public class DefinitionContext
{
}
