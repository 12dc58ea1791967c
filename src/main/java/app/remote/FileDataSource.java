package app.remote;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The contents of a file. Seekable, so a retry can send it again.
 */
public class FileDataSource
    extends PassThroughStream
{

    private File file;

    private FileInputStream input;


    public FileDataSource(File file)
        throws IOException
    {
        this(file, new FileInputStream(file));
    }


    private FileDataSource(File file, FileInputStream input)
    {
        super(input);
        this.file = file;
        this.input = input;
    }


    /**
     * The current size of the file, so a file that grows or shrinks shows it.
     */
    public long length()
    {
        return file.length();
    }


    /**
     * The text after the last dot of the file name, or null when there is none.
     */
    public String getExtension()
    {
        String name = file.getName();
        int dot = name.lastIndexOf('.');

        if (dot == -1 || dot == name.length() - 1) {
            return null;
        }

        return name.substring(dot + 1);
    }


    public boolean isSeekable()
    {
        return true;
    }


    public void seek(long position)
    {
        try {
            input.getChannel().position(position);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

}
