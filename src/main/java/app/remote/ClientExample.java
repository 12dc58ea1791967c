package app.remote;

import java.io.IOException;
import java.util.Vector;

/**
 * Runs the jobs against a server: uploads a file and a folder into the root namespace, imports the
 * folder into namespace "import", and prints each job's state and status XML.
 * <p>
 * Usage: ClientExample host port domain user password file folder
 */
public class ClientExample {

	public static void main(String[] args) throws IOException {

		ServerAddress address=new ServerAddressBuilder().setHostname(args[0]).setPort(Integer.parseInt(args[1])).setEncrypted(false).build();
		SessionFactory.register("example",address,args[2],args[3],args[4]);

		for(int i=5;i<7;i++) {
			Vector paths=new Vector();
			paths.add(args[i]);

			UploadJob upload=new UploadJob("example",-1,"/",null,null,null,false,0,null,paths);
			upload.run();

			PooledStringWriter status=new PooledStringWriter();
			upload.writeStatus(status);
			System.out.println(upload.getDescription()+" "+args[i]+": "+upload.getState()+"\n"+status.getContents());
		}

		Vector requests=new Vector();
		requests.add(new ImportRequest(args[6],"import",null,null,null,null));

		// Files changed in the last 30 seconds are waited for until they are that old.
		ImportJob importJob=new ImportJob("example",requests);
		importJob.run();

		PooledStringWriter state=new PooledStringWriter();
		importJob.writeState(state);
		System.out.println(importJob.getDescription()+": "+importJob.getState()+"\n"+state.getContents());
	}
}
