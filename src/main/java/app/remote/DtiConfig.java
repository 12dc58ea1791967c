package app.remote;

import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * DTI configuration access
 */

public class DtiConfig {
	/**
	 * Resolved once through AppDataLocator and cached for all later calls.
	 */
	private static File dtiHome;
	private static DtiConfig instance;
	private long maxMemoryMb;
	private int dataModel;
	private File workingArea;
	private boolean loaded;
	
	/**
	 * Constructs a configuration block
	 */
	
	protected DtiConfig() {
	
		// Set the default values
		
		this.maxMemoryMb=256;
		this.dataModel=32;
		// Defaults to "Working" under the home directory, unless the configuration file names
		// another area.
		this.workingArea=new File(getHomeDirectory(),"Working");
		
		this.loaded=false;
	}
	
	/**
	 * Returns the home directory for DTI configuration.
	 */
	
	public static File getHomeDirectory() {
	
		if (dtiHome==null) {
			dtiHome=new AppDataLocator().locate("DTI");
		}
	
		return dtiHome;
	}

	/**
	 * Returns the maximum memory setting for the agent process in MB. Defaults
	 * to 256MB.
	 */
	
	public long getMaxMemory() {
		
		return maxMemoryMb;
	}
	
	/**
	 * Returns the data model desired for the JVM. If not set, then this is assumed
	 * to the 32-bit.
	 * 
	 * @return 32 (for 32-bit address) or 64 (for 64-bit)
	 */
	
	public int getDataModelBits() {
		
		return dataModel;
	}
	
	/**
	 * Returns the file in which the port number of the agent process can
	 * be found.
	 */
	
	public static File getRendezvousFile() {
		
		return new File(getHomeDirectory(),".rendezvous");
	}
	
	/**
	 * Returns the configuration object
	 */
	
	public static DtiConfig getInstance() {
		
		// Use cached configuration object if possible.
		
		if (instance!=null)
			return instance;
		
		instance=new DtiConfig();
		
		// If configuration file exists, load it.
		
		File configFile=new File(getHomeDirectory(),"configuration.xml");
		
		// With no configuration file, the defaults stay in force: 256 MB and 32-bit.
		if (!configFile.exists())
			return instance;
		
		try {

			FileInputStream stream=new FileInputStream(configFile);
			
			try {
				XmlDoc parser=new XmlDoc();
				XmlElement root=parser.parse(new InputStreamReader(stream));
				
				instance.load(root);
			} finally {

				stream.close();
			}
			
		} catch (Throwable t) {
			// A parse failure is only printed. The cached instance keeps whatever values load had
			// set, so the file is not read again.
			t.printStackTrace();
		}
		
		return instance;
	}
	
	/**
	 * Loads the DTI configuration. 
	 */
	
	private void load(XmlElement root)
		throws ExSyntaxError {

		// Missing elements fall back to the same defaults the constructor sets.
		this.maxMemoryMb=root.longValue("jvm-max-memory-size",256L);
		this.dataModel=root.intValue("jvm-memory-model",32);

		String workingArea=root.value("working-area");
		
		if (workingArea!=null)
			this.workingArea=new File(workingArea);
	}
}
