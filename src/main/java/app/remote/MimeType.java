/*
 * Wraps a non-empty MIME type string and bases equality, hashing and ordering on that string
 * alone. equals accepts any MimeTypeProvider or otherwise compares against toString, so new
 * MimeType("text/plain").equals("text/plain") is true. compareTo casts its argument to
 * MimeTypeProvider and orders by String.compareTo of the two MIME type strings.
 */
package app.remote;

public class MimeType implements MimeTypeProvider, Comparable
{
  private String mimeType;

  public MimeType(String mimeType)
  {
    this.mimeType = mimeType;

    if (mimeType == null || mimeType.length() == 0)
    {
      throw new AssertionError("MIME type cannot be null or empty");
    }
  }

  public int hashCode()
  {
    return mimeType.hashCode();
  }

  public boolean equals(Object obj)
  {
    /* If the other object supports MimeTypeProvider, then compare the MIME types directly.
     * Otherwise compare the String representation of the MIME type.
     */
    if (obj instanceof MimeTypeProvider)
    {
      MimeTypeProvider that = (MimeTypeProvider) obj;

      return this.getMimeType().equals(that.getMimeType());
    }
    else
    {
      return obj != null && this.getMimeType().equals(obj.toString());
    }
  }

  public int compare(MimeTypeProvider other)
  {
    return this.getMimeType().compareTo(other.getMimeType());
  }

  public String getMimeType()
  {
    return this.mimeType;
  }

  public String toString()
  {
    return this.getMimeType();
  }

  public int compareTo(Object o)
  {
    return compare((MimeTypeProvider) o);
  }
}
