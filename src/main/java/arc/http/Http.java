package arc.http;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Http
{
    /**
     * The credentials of a Basic Authorization header: Base64 of "user:password" (UTF-8). A
     * domain, when given, qualifies the user as "domain\\user".
     */
    public static String basicCredentials( String domain, String user, String password )
    {
        String id = ( domain == null ) ? user : domain + "\\" + user;
        String secret = ( password == null ) ? "" : password;

        return( Base64.getEncoder().encodeToString( ( id + ":" + secret ).getBytes( StandardCharsets.UTF_8 ) ) );
    }
}
