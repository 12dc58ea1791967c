/*
 * Resolves a host name with an optional time limit. It runs the blocking InetAddress lookup on a
 * separate daemon thread and waits on a CompletableFuture for the result. Timeouts and interrupts
 * surface as UnknownHostException, while Errors and runtime exceptions from the lookup are
 * rethrown unchanged.
 */
package arc.network;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class HostAddress
{
    /**
     * Resolves a host name or address literal. A timeout above zero limits the lookup to that many
     * milliseconds; zero or less waits as long as the lookup takes.
     */
    public static InetAddress resolve( int timeout, String host ) throws UnknownHostException
    {
        if ( timeout <= 0 )
        {
            return( InetAddress.getByName( host ) );
        }

        CompletableFuture<InetAddress> lookup = new CompletableFuture<InetAddress>();

        // The lookup runs on its own thread because InetAddress.getByName takes no timeout; the
        // thread reports either its result or its failure through the future.
        Thread t = new Thread( () -> {
            try
            {
                lookup.complete( InetAddress.getByName( host ) );
            }
            catch( Throwable e )
            {
                lookup.completeExceptionally( e );
            }
        }, "resolve " + host );

        // Daemon status keeps a lookup that never returns from holding the JVM open; after a
        // timeout the thread is left running, not stopped.
        t.setDaemon( true );
        t.start();

        try
        {
            return( lookup.get( timeout, TimeUnit.MILLISECONDS ) );
        }
        catch( TimeoutException e )
        {
            // For example, resolve( 500, "db" ) with a stalled resolver throws "db: lookup timed
            // out after 500 ms".
            throw new UnknownHostException( host + ": lookup timed out after " + timeout + " ms" );
        }
        catch( InterruptedException e )
        {
            // The interrupt flag is restored so callers further up can still see it.
            Thread.currentThread().interrupt();
            throw new UnknownHostException( host + ": lookup interrupted" );
        }
        catch( ExecutionException e )
        {
            Throwable cause = e.getCause();

            if ( cause instanceof UnknownHostException )
            {
                throw ( UnknownHostException ) cause;
            }

            if ( cause instanceof Error )
            {
                throw ( Error ) cause;
            }

            throw ( RuntimeException ) cause;
        }
    }
}
