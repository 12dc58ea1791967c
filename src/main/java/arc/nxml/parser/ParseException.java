/*
 * Parse error that either carries a plain message or, when specialConstructor is set, formats one
 * from the current token and the expected token sequences. getMessage walks the tokens after
 * currentToken and names each expected sequence through tokenImage, using addEscapes to make token
 * text printable.
 */
package arc.nxml.parser;

import app.remote.Token;

public class ParseException extends Exception
{
    public Token currentToken;

    public int[][] expectedTokenSequences;
    public String[] tokenImage;
    protected String eol = System.getProperty("line.separator", "\n");
    /**
     * Both constructors shown leave this false, so getMessage returns the plain message unless a
     * caller sets it and fills the token fields.
     */
    protected boolean specialConstructor;

    public ParseException()
    {
        this.specialConstructor = false;
    }

    public ParseException(String message)
    {
        super(message);
        this.specialConstructor = false;
    }

    @Override
    public String getMessage()
    {
        if (!this.specialConstructor) {
            return super.getMessage();
        }
        StringBuffer expected = new StringBuffer();
        // maxSize becomes the length of the longest expected sequence; at most that many tokens
        // past currentToken are echoed as what was found.
        int maxSize = 0;
        for (int i = 0; i < this.expectedTokenSequences.length; i++) {
            if (maxSize < this.expectedTokenSequences[i].length) {
                maxSize = this.expectedTokenSequences[i].length;
            }
            for (int j = 0; j < this.expectedTokenSequences[i].length; j++) {
                expected.append(this.tokenImage[this.expectedTokenSequences[i][j]]).append(" ");
            }
            // A sequence whose last kind is not 0, the kind that also ends the echo of found
            // tokens below, is marked with ... as it can be followed by more.
            if (this.expectedTokenSequences[i][(this.expectedTokenSequences[i].length - 1)] != 0) {
                expected.append("...");
            }
            expected.append(this.eol).append("    ");
        }
        String retval = "Encountered \"";
        // Starts from the token after currentToken, the first one that did not match; its position
        // gives the reported line and column.
        Token tok = this.currentToken.next;
        for (int i = 0; i < maxSize; i++)
        {
            if (i != 0)
            {
                retval = retval + " ";
            }
            // Reaching kind 0 prints its image and stops, so no tokens beyond it are read.
            if (tok.kind == 0)
            {
                retval = retval + this.tokenImage[0];
                break;
            }

            retval = retval + addEscapes(tok.image);
            tok = tok.next;
        }
        retval = retval + "\" at line " + this.currentToken.next.beginLine + ", column " + this.currentToken.next.beginColumn;

        retval = retval + "." + this.eol;
        if (this.expectedTokenSequences.length == 1) {
            retval = retval + "Was expecting:" + this.eol + "    ";
        } else {
            retval = retval + "Was expecting one of:" + this.eol + "    ";
        }
        retval = retval + expected.toString();
        return retval;
    }

    protected String addEscapes(String str) {
        StringBuffer retval = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            switch (str.charAt(i)) {
            case '\000':
                break;
            case '\b':
                retval.append("\\b");
                break;
            case '\t':
                retval.append("\\t");
                break;
            case '\n':
                retval.append("\\n");
                break;
            case '\f':
                retval.append("\\f");
                break;
            case '\r':
                retval.append("\\r");
                break;
            case '"':
                retval.append("\\\"");
                break;
            case '\'':
                retval.append("\\'");
                break;
            case '\\':
                retval.append("\\\\");
                break;
            default:
                char ch;
                if (((ch = str.charAt(i)) < ' ') || ((ch > '~'))) {
                    String s = "0000" + Integer.toString(ch, 16);
                    retval.append("\\u" + s.substring(s.length() - 4, s.length()));
                } else {
                    retval.append(ch);
                }
                break;
            }
        }
        return retval.toString();
    }
}
