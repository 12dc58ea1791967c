package app.remote;

import java.io.IOException;

/**
 * One path for an import job to import, with where and how.
 */
public class ImportRequest {
	private String path;
	private String namespace;
	private String profileName;
	private XmlElement storeArgs;
	private XmlElement contentArgs;
	private XmlElement typeArgs;

	/**
	 * @param path The file or directory to import.
	 * @param namespace The namespace the assets are made in.
	 * @param profileName The import profile, or null for the default one.
	 * @param storeArgs Store arguments for asset.create, or null.
	 * @param contentArgs Content arguments for asset.create and asset.set, or null.
	 * @param typeArgs Type arguments for asset.create, or null.
	 */
	public ImportRequest(String path,String namespace,String profileName,
			XmlElement storeArgs,XmlElement contentArgs,XmlElement typeArgs) {

		this.path=path;
		this.namespace=namespace;
		this.profileName=profileName;
		this.storeArgs=storeArgs;
		this.contentArgs=contentArgs;
		this.typeArgs=typeArgs;
	}

	public String getPath() {

		return path;
	}

	public String getNamespace() {

		return namespace;
	}

	public String getProfileName() {

		return profileName;
	}

	public XmlElement getStoreArgs() {

		return storeArgs;
	}

	public XmlElement getContentArgs() {

		return contentArgs;
	}

	public XmlElement getTypeArgs() {

		return typeArgs;
	}

	/**
	 * Writes the request as one request element. Parts that are not set are left out.
	 */
	public void write(AbstractXmlWriter w)
		throws IOException {

		w.openElement("request");

		if (path!=null)
			w.writeTextElement("path",path);

		if (namespace!=null)
			w.writeTextElement("namespace",namespace);

		if (profileName!=null)
			w.writeTextElement("profile",profileName);

		w.writeNode(storeArgs);
		w.writeNode(contentArgs);
		w.writeNode(typeArgs);

		w.closeElement();
	}
}
