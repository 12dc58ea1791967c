/*
 * Declares one method that returns a MIME type string.
 */
package app.remote;

public interface MimeTypeProvider
{
  public String getMimeType();
}
