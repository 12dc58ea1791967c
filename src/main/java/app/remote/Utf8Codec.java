package app.remote;

/**
 * The UTF-8 codec shared by XmlUTF8Reader.
 */
public class Utf8Codec
{
}
