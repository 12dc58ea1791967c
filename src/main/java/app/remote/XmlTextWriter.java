package app.remote;

import java.io.IOException;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

/* XmlTextWriter
 * This class writes XML text to an output sink. The object is re-usable
 * through reset, but no copy is kept of the written message.
 */
public class XmlTextWriter extends AbstractXmlWriter
{
	public XmlTextWriter(OutputSink sink)
	{
		this.sink = sink;

		depth = 0;
		indenting = false;
	}

	public boolean isIndenting()
	{
		return indenting;
	}

	/**
	 * With complete false, only the children are written and the node's own tags are not. A
	 * non-null child list counts as content even when empty, giving "<a></a>" instead of "<a/>".
	 */
	@Override
	public void writeNode(XmlElement node, boolean complete) throws IOException
	{
		boolean hasContent = (node.getChildren() != null) ||
			(node.value() != null);
		OpenTag openTag = null;

		if(complete)
		{
			emit("<");
			emit(node.getName());
			openTag = new OpenTag(node.getName(), node.getAttributes());
			writeNamespace(openTag);

			Vector attributes = node.getAttributes();
			if(attributes != null)
			{
				@SuppressWarnings("unchecked")
				Iterator<XmlAttribute> it = attributes.iterator();
				while(it.hasNext())
				{
					XmlAttribute att = it.next();

					emit(" ");
					emit(att.getName());
					emit("=\"");
					emit(escapeAttribute(att.getValue()));
					emit("\"");
				}
			}
			if(hasContent)
			{
				emit(">");
				writeText(node.value());
			}
			else
				emit("/>");
		}

		// The parent's tag is on openTags while its children are written, so prefixes it has or
		// declares are seen as in scope.
		if(node.getChildren() != null)
		{
			if(complete && isIndenting())
				emit("\n");

			if(openTag != null)
				openTags.push(openTag);
			for(Iterator<XmlElement> i = node.getChildren().iterator();
				i.hasNext(); )
			{
				writeNode(i.next());
			}
			if(openTag != null)
				openTags.pop();
		}

		if(complete && hasContent)
		{
			emit("</");
			emit(node.getName());
			emit(">");
		}

		if(complete && isIndenting())
			emit("\n");
	}

	/**
	 * The attributes are name/value pairs, so the array length must be even or i + 1 overruns. The
	 * tag stays open until closeElement.
	 */
	@Override
	public void openElement(String name, String[] attributes) throws
		IOException
	{
		OpenTag openTag = new OpenTag(name, attributes);
		emit("<");
		emit(name);
		// The namespace is checked before this tag is pushed, so the scope search covers only its
		// ancestors.
		writeNamespace(openTag);
		openTags.push(openTag);

		// write only the attributes that have a value.
		if(attributes != null)
			for(int i = 0; i < attributes.length; i += 2)
			{
				if(attributes[i + 1] != null)
				{
					emit(" ");
					emit(attributes[i]);
					emit("=\"");
					emit(escapeAttribute(attributes[i + 1]));
					emit("\"");
				}
			}

		emit(">");

		if(isIndenting())
			emit("\n");
	}

	/**
	 * For example, "soap:Body" gives "soap" and "Body" gives null.
	 */
	static String prefixOf(String s)
	{
		int at = s.indexOf(':');
		return at == -1 ? null : s.substring(0, at);
	}

	/**
	 * @return true if there is a tag already being written
	 * that has or declares the namespace prefix supplied.
	 */
	private boolean isPrefixInScope(String prefix)
	{
		// This searches every open tag, not only the nearest one.
		for(int i = 0; i < openTags.size(); i++)
		{
			OpenTag open = (OpenTag) openTags.get(i);

			if((open.getPrefix() != null
					&& open.getPrefix().equals(prefix))
				|| open.declaresPrefix(prefix))
				return true;
		}
		return false;
	}

	/**
	 * A declaration is emitted only for a prefix that is neither bound by the tag itself nor in
	 * scope from an enclosing open tag. The URI comes from namespaceFor.
	 */
	private void writeNamespace(OpenTag namespaceHolder) throws IOException
	{
		if(namespaceHolder.isPrefixBound())
		{
			// no prefix, or namespace declared in attributes.
			return;
		}

		// see if we have declared it previously.
		if(isPrefixInScope(namespaceHolder.getPrefix()))
			return;

		String uri = namespaceFor(namespaceHolder.getPrefix());
		emit(" xmlns:");
		emit(namespaceHolder.getPrefix());
		emit("=\"");
		emit(uri);
		emit("\"");
	}

	/**
	 * Write the Node out as an element and set the value as a string.
	 * @param name the name of the element
	 * @param attributes the element's attributes as a name/value pair
	 * @param value the contents of the element, as a string.
	 */
	@Override
	public void writeCompleteElement(String name, String[] attributes,
		String value) throws IOException
	{
		writeElementWithText(name, attributes, value);
		closeElement();
	}

	public String escape(String text)
	{
		return escapeText(text, 1024);
	}

	/**
	 * The pooled buffer is sized to the input length. It is always released, even if escaping
	 * throws.
	 */
	public static String escapeText(String text, int chunkSize)
	{
		PooledStringBuffer buffer = StringBufferPool.acquire(
				text.length());
		try
		{
			// The string is taken before release, because a released buffer can be reset and
			// reused.
			return escapeInto(buffer, text, chunkSize);
		}
		finally
		{
			StringBufferPool.release(buffer);
		}
	}

	/**
	 * Escapes an attribute value as text, and also the double quote that delimits it.
	 */
	static String escapeAttribute(String value)
	{
		return escapeText(value, 1024).replace("\"", "&#34;");
	}

	/**
	 * When there is nothing to escape, the input itself is returned and the buffer is left
	 * untouched. For example, "a<b&c" gives "a&lt;b&#38;c".
	 */
	public static String escapeInto(PooledStringBuffer buffer, String text,
		int chunkSize)
	{
		int p = indexOfSpecial(text, 0);
		if(p == -1)
			return text;

		int last = 0;
		while(p != -1)
		{
			// This copies the plain run between the previous special character and this one.
			// Adjacent specials skip it.
			if(p != last)
			{
				appendEscaped(buffer, text.substring(last, p), chunkSize);
			}

			switch(text.charAt(p))
			{
				case'<':
					appendEscaped(buffer, "&lt;", chunkSize);
					break;

				case'>':
					appendEscaped(buffer, "&gt;", chunkSize);
					break;

				case'&':
					appendEscaped(buffer, "&#38;", chunkSize);
					break;

				case'(':
					appendEscaped(buffer, "&#40;", chunkSize);
					break;

				case')':
					appendEscaped(buffer, "&#41;", chunkSize);
					break;

				case'/':
					appendEscaped(buffer, "&#47;", chunkSize);
					break;

				case'\\':
					appendEscaped(buffer, "&#92;", chunkSize);
					break;

				case'@':
					appendEscaped(buffer, "&#64;", chunkSize);
					break;

				case'#':
					appendEscaped(buffer, "&#35;", chunkSize);
					break;

				case']':
					appendEscaped(buffer, "&#93;", chunkSize);
					break;

				case'[':
					appendEscaped(buffer, "&#91;", chunkSize);
					break;

				case'_':
					appendEscaped(buffer, "&#95;", chunkSize);
					break;

				case'|':
					appendEscaped(buffer, "&#124;", chunkSize);
					break;

				case'~':
					appendEscaped(buffer, "&#126;", chunkSize);
					break;
			}

			last = p + 1;
			p = indexOfSpecial(text, last);
		}

		// This copies the plain text after the last special character.
		if(last < text.length())
			appendEscaped(buffer, text.substring(last), chunkSize);

		return buffer.toString();
	}

	@Override
	public void writeText(String text) throws IOException
	{
		writeText(text, true);
	}

	@Override
	public void writeText(String text, boolean escape) throws IOException
	{
		if(text != null)
		{
			if(escape)
				emit(escape(text));
			else
				emit(text);
		}
	}

	/**
	 * This closes the most recently opened element. With nothing open, Stack.pop throws
	 * EmptyStackException.
	 */
	@Override
	public void closeElement() throws IOException
	{
		OpenTag open = (OpenTag) openTags.pop();
		emit("</");
		emit(open.getName());
		emit(">");
	}

	/**
	 * Reset the buffer for later re-use.
	 */
	@Override
	public void reset() throws IOException
	{
		// The base clears the prefix map. The sink and the open-tag stack are also emptied, so no
		// state carries over to the next message.
		super.reset();
		sink.reset();
		openTags.clear();
		depth = 0;
	}

	/**
	 * The sink receives the text output of the XML.
	 */
	private OutputSink sink;
	private boolean suppressed = false;

	private Stack openTags = new Stack();
	private int depth;
	private boolean indenting;

	/**
	 * This stops only at '<', '>' and '&'. It returns -1 when none remain from base onwards.
	 */
	private static int indexOfSpecial(String text, int base)
	{
		int i = base;
		int l = text.length();

		while(i < l)
		{
			switch(text.charAt(i))
			{
				case'<':
				case'>':
				case'&':
					return i;
			}
			i++;
		}

		return -1;
	}

	/**
	 * While suppressed is set, output is dropped rather than buffered.
	 */
	protected void emit(String text) throws IOException
	{
		if(suppressed)
			return;

		sink.write(text);
	}

	private static void appendEscaped(PooledStringBuffer buffer, String text,
		int chunkSize)
	{
		buffer.append(text, chunkSize);
	}
} // end class XmlTextWriter
