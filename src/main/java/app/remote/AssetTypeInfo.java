package app.remote;

/**
 * The types an asset's content is sent with.
 */
public class AssetTypeInfo {
	private String contentType;
	private String localContentType;

	/**
	 * @param contentType MIME type of the content as sent, or null.
	 * @param localContentType MIME type of what the content holds when that differs from the type
	 * sent, e.g. the type of the files packed in an archive; or null.
	 */
	public AssetTypeInfo(String contentType,String localContentType) {

		this.contentType=contentType;
		this.localContentType=localContentType;
	}

	public String getContentType() {

		return contentType;
	}

	public String getLocalContentType() {

		return localContentType;
	}
}
