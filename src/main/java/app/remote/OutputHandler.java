package app.remote;

/**
 * A simple interface for consuming outputs.
 * 
 *
 */
public interface OutputHandler {
    /**
     * Return number of expected output mime parts (minimum)
     */
    public int getMinOutputs();
    
    /**
     * Return number of expected output mime parts (maximum)
     */
    public int getMaxOutputs();
    
    /**
     * Set actual number of outputs.
     * 
     * @param nOuts The number of outputs
     */
    public void setOutputCount(int nOuts);
    
    /**
     * Consume attachment. Return true if consumed, false if not.
     * 
     * @param in The attachment
     * @param mimeType The mime type if any
     */
    public boolean acceptAttachment(DataSource in, String mimeType);
}
