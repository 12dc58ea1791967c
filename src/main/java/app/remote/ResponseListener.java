package app.remote;

/**
 * Listener to monitor client traffic 
 * 
 */
public interface ResponseListener {
    /**
     * Call with request XML.
     * 
     * @param xml The outgoing XML
     */
    public void onRequest(String xml);
    
    /**
     * Call with response XML.
     * 
     * @param xml The incoming XML
     */
    public void onResponse(String xml);
}
