/*
 * A parse error whose message, when the token fields are filled in and specialConstructor is set,
 * shows the tokens found and the token sequences that were expected; otherwise the plain message
 * is used.
 */
package arc.file.matching.parser;

import app.remote.Token;

public class ParseException extends Exception {
	protected boolean specialConstructor = false;
	public Token currentToken;
	/**
	 * Each row is a sequence of token kinds, used as indexes into tokenImage.
	 */
	public int[][] expectedTokenSequences;
	public String[] tokenImage;
	public ParseException() {}
	public ParseException( String message ) {
		super( message );
	}

	/**
	 * Shows as many tokens after currentToken as the longest expected sequence, stopping at kind 0
	 * and printing its image, then reports the line and column of the first of them.
	 */
	@Override
	public String getMessage() {
		if ( ! specialConstructor )	return super.getMessage();
		StringBuffer expected = new StringBuffer();
		int maxSize = 0;
		for ( int i = 0; i < expectedTokenSequences.length; i++ ) {
			if ( maxSize < expectedTokenSequences[i].length ) maxSize = expectedTokenSequences[i].length;
			for ( int j = 0; j < expectedTokenSequences[i].length; j++ ) {
				expected.append( tokenImage[expectedTokenSequences[i][j]] ).append( " " );
			}
			// A sequence not ending in kind 0 gets "..." to show more tokens could follow.
			if ( expectedTokenSequences[i][expectedTokenSequences[i].length - 1] != 0 ) {
				expected.append( "..." );
			}
			expected.append( lineSeparator ).append( "    " );
		}
		String encountered = "Encountered \"";
		Token tok = currentToken.next;
		for ( int i = 0; i < maxSize; i++ ) {
			if ( i != 0 ) encountered += " ";
			if ( tok.kind == 0 ) {
				encountered += tokenImage[0];
				break;
			}
			encountered += addEscapes( tok.image );
			tok = tok.next;
		}
		encountered += "\" at line " + currentToken.next.beginLine + ", column " + currentToken.next.beginColumn;
		String message = encountered + "." + lineSeparator;
		if ( expectedTokenSequences.length == 1 ) {
			message += "Was expecting:" + lineSeparator + "    ";
		}
		else {
			message += "Was expecting one of:" + lineSeparator + "    ";
		}
		return message + expected.toString();
	}
	protected String lineSeparator = System.getProperty( "line.separator", "\n" );
	protected String addEscapes( String str ) {
		StringBuffer retval = new StringBuffer();
		char ch;
		for ( int i = 0; i < str.length(); i++ ) {
			switch ( str.charAt( i ) )
			{
				case 0 :
					break;
				case '\b' :
					retval.append( "\\b" );
					break;
				case '\t' :
					retval.append( "\\t" );
					break;
				case '\n' :
					retval.append( "\\n" );
					break;
				case '\f' :
					retval.append( "\\f" );
					break;
				case '\r' :
					retval.append( "\\r" );
					break;
				case '\"' :
					retval.append( "\\\"" );
					break;
				case '\'' :
					retval.append( "\\\'" );
					break;
				case '\\' :
					retval.append( "\\\\" );
					break;
				default :
					if ( ( ch = str.charAt( i ) ) < 0x20 || ch > 0x7e ) {
						String s = "0000" + Integer.toString( ch, 16 );
						retval.append( "\\u" + s.substring( s.length() - 4, s.length() ) );
					}
					else {
						retval.append( ch );
					}
					// Here continue acts like break, since the switch is the last statement in the
					// loop.
					continue;
			}
		}
		return retval.toString();
	}
}
