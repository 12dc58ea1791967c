package app.remote;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Reads a port file.
 */

public class PortFileReader {
	private File portFile;
	
	/**
	 * Constructs a port file reader
	 */
	
	public PortFileReader(File portFile) {
		
		this.portFile=portFile;
	}
	
	/**
	 * Reads the port from the port file, if possible. Otherwise it will return
	 * -1 if there is any problem.
	 * 
	 * @return Contents of the port file. -1 if there is a problem.
	 */
	
	public int readPort() {

		// If the port file doesn't exist it cannot be read
		
		if (!portFile.exists())
			return -1;
		
		try {

			// The port is stored as a 4-byte big-endian int, as read by readInt. A short file or
			// any read error yields -1.
			DataInputStream in=new DataInputStream(new FileInputStream(portFile));
			
			try {

				// Establish the port number associated with the agent
				
				return in.readInt();
				
			} finally {
				in.close();
			}
			
		} catch (Throwable t) {
		}
		
		return -1;
	}
}
