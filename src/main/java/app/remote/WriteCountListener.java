package app.remote;

import arc.file.matching.FileSystemCompiler;

/**
 * Only writeLong(long) has an effect: each delta read or written is passed to the compiler's
 * listeners through FileSystemCompiler.reportSize. Every other write is ignored.
 */
public class WriteCountListener
    implements NumericWriter
{

    final FileSystemCompiler compiler;


    public WriteCountListener(FileSystemCompiler compiler)
    {
        this.compiler = compiler;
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
        FileSystemCompiler.reportSize(compiler, delta);
    }

}
