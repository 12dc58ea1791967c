package app.remote;

import arc.mf.client.RemoteServer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The servers that jobs connect to, by the id (server id or session name) a job is given. The
 * caller registers each server with its address and credentials before a job runs.
 */
public class SessionFactory {
	private static Map servers=new HashMap();

	/**
	 * A registered server: its address and the credentials to log on with.
	 */
	private static class Server {
		private ServerAddress address;
		private Credentials credentials;

		private Server(ServerAddress address,Credentials credentials) {
			this.address=address;
			this.credentials=credentials;
		}
	}

	/**
	 * Registers, or replaces, the server known by id.
	 */
	public static synchronized void register(String id,ServerAddress address,String domain,String user,String password) {

		servers.put(id,new Server(address,new Credentials(domain,user,password)));
	}

	/**
	 * Opens a connection to the server registered as id and logs it on. The caller closes it.
	 */
	public static AbstractServerConnection connect(String id)
		throws IOException {

		Server server;
		synchronized (SessionFactory.class) {
			server=(Server)servers.get(id);
		}

		if (server==null)
			throw new IOException("No server is registered as: "+id);

		AbstractServerConnection connection=new RemoteServer(server.address).openConnection();
		try {
			Credentials c=server.credentials;
			connection.logon(c.getDomain(),c.getUser(),c.getPassword());
		} catch (Throwable t) {
			// A connection that could not log on is closed before the failure is passed on.
			try {
				connection.close();
			} catch (Throwable t2) {
			}
			throw t;
		}

		return connection;
	}
}
