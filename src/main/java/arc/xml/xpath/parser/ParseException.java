package arc.xml.xpath.parser;

import app.remote.Token;

/**
 * This exception is thrown when parse errors are encountered.
 */
public class ParseException
  extends Exception
{
  /**
   * The current Token.
   */
  public Token currentToken;

  /**
   * Each entry in this array is an array of integers.
   * Each array of integers represents a sequence of tokens
   * (by their ordinal values) that is expected at this point of the parse.
   */
  public int[][] expectedTokenSequences;

  /**
   * The token images, indexed by the token ordinal values.
   */
  public String[] tokenImage;

  /**
   * Encodes that the object was explicitly built with the other exception constructor
   */
  protected boolean specialConstructor;
  
  /**
   * Creates an exception with the fields "currentToken",
   * "expectedTokenSequences", and "tokenImage" set.  The boolean
   * flag "specialConstructor" is also set to true to indicate that
   * this constructor was used to create this object.
   * This constructor calls its super class with the empty string.
   */
  public ParseException(Token currentTokenV,
  						int[][] expectedTokenSequencesV,
  						String[] tokenImageV
                       )
  {
    super("");
    specialConstructor = true;
    currentToken = currentTokenV;
    expectedTokenSequences = expectedTokenSequencesV;
    tokenImage = tokenImageV;
  }

  /**
   * Constructing the exception in this manner makes the exception behave
   * in the normal way - i.e., as documented in the class "Throwable".
   * The fields "currentToken", "expectedTokenSequences", and "tokenImage"
   * do not contain relevant information.
   */

  public ParseException() {
    super();
    specialConstructor = false;
  }

  /** Constructor with message. */
  public ParseException(String message) {
    super(message);
    specialConstructor = false;
  }


  /**
   * This method has the standard behavior when this object has been
   * created using the standard constructors.  Otherwise, it uses
   * "currentToken" and "expectedTokenSequences" to generate a parse
   * error message and returns it.
   */
  public String getMessage() {
    if (!specialConstructor) {
      return super.getMessage();
    }
    StringBuffer expected = new StringBuffer();
    int maxSize = 0;
    for (int i = 0; i < expectedTokenSequences.length; i++) {
      if (maxSize < expectedTokenSequences[i].length) {
        maxSize = expectedTokenSequences[i].length;
      }
      for (int j = 0; j < expectedTokenSequences[i].length; j++) {
        expected.append(tokenImage[expectedTokenSequences[i][j]]).append(" ");
      }
      if (expectedTokenSequences[i][expectedTokenSequences[i].length - 1] != 0) {
        expected.append("...");
      }
      expected.append(lineSeparator).append("    ");
    }
    String retval = "Encountered \"";
    Token tok = currentToken.next;
    for (int i = 0; i < maxSize; i++) {
      if (i != 0) retval += " ";
      if (tok.kind == 0) {
        retval += tokenImage[0];
        break;
      }
      retval += escape(tok.image);
      tok = tok.next; 
    }
    retval += "\" at line " + currentToken.next.beginLine + ", column " + currentToken.next.beginColumn;
    retval += ("." + lineSeparator);
    if (expectedTokenSequences.length == 1) {
      retval += ("Was expecting:" + lineSeparator + "    ");
    } else {
      retval += ("Was expecting one of:" + lineSeparator + "    ");
    }
    retval += expected.toString();
    return retval;
  }

  /**
   * The end of line string for this machine.
   */
  protected String lineSeparator = System.getProperty("line.separator", "\n");
  
  /**
   * Used to convert raw characters to their escaped version
   * when these raw version cannot be used as part of an ASCII
   * string literal.
   */
  protected String escape(String str) {
    StringBuffer retval = new StringBuffer();
    for (int i = 0; i < str.length(); i++) {
      char ch;
      switch (str.charAt(i))
      {
        case 0 :
          continue;
        case '\b':
          retval.append("");
          continue;
        case '\t':
          retval.append("");
          continue;
        case '\n':
          retval.append("");
          continue;
        case '\f':
          retval.append("");
          continue;
        case '\r':
          retval.append("");
          continue;
        case '\"':
          retval.append("\\\"");
          continue;
        case '\'':
          retval.append("\\\'");
          continue;
        case '\\':
          retval.append("\\\\");
          continue;
        default:
          if ( (ch = str.charAt(i)) < 0x20 || ch > 0x7e) {
            String s = "0000" + Integer.toString(ch, 16);
            retval.append("" + s.substring(s.length() - 4, s.length()));
          } else {
            retval.append(ch);
          }
          continue;
      }
    }
    return retval.toString();
  }

}
