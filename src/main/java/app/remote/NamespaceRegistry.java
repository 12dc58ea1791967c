package app.remote;

import java.util.HashMap;
import java.util.Map;

/**
 * The namespace URIs of the well-known prefixes, used by the XML writers when they must declare a
 * prefix that no enclosing element declares.
 */
public class NamespaceRegistry
{
	/**
	 * A prefix that is not well known is given the URN "urn:" + prefix, so the written XML still
	 * binds every prefix it uses.
	 */
	public static String lookup(String prefix)
	{
		String uri = (String) namespaces.get(prefix);
		return uri == null ? "urn:" + prefix : uri;
	}

	private static Map createNamespaces()
	{
		Map map = new HashMap();
		map.put("xml", "http://www.w3.org/XML/1998/namespace");
		map.put("xs", "http://www.w3.org/2001/XMLSchema");
		map.put("xsd", "http://www.w3.org/2001/XMLSchema");
		map.put("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		map.put("soap", "http://schemas.xmlsoap.org/soap/envelope/");
		return map;
	}

	private static final Map namespaces = createNamespaces();
}
