/*
 * Progress listener for the single-file output path: only writeLong(long) acts, adding each delta
 * to the job's consumed bytes, and every other call is ignored.
 */
package app.remote;

class UploadWriteListener
    implements NumericWriter
{

    final UploadJob job;


    UploadWriteListener(UploadJob job)
    {
        this.job = job;
    }


    public boolean hasValue()
    {
        return false;
    }


    public void writeLong(int at, long number)
    {
    }


    public void writeLongAt(int at, long number)
    {
    }


    public void writeInt(int number)
    {
    }


    public void writeByte(int number)
    {
    }


    public void writeLong(long delta)
    {
        job.addConsumedBytes(delta);
    }

}
