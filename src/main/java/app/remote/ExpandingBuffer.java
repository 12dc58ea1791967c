package app.remote;

public class ExpandingBuffer
{

    private int readPos = 0;

    private int writePos = 0;

    /**
     * Stays null when the buffer is created with size 0, instead of holding an empty array.
     */
    private byte[] data;

    private int size;

    private int state;

    public ExpandingBuffer(int size)
    {
        if (size == 0) {
            data = null;
        }
        else {
            data = new byte[size];
        }

        this.size = size;
        state = 1;
    }

}
