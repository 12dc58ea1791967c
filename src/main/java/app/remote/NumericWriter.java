/*
 * Declares methods for writing long, int and byte values, either in sequence or at an explicit
 * offset.
 */
package app.remote;

public interface NumericWriter
{
	public void writeLongAt(int offset, long value);

	public void writeLong(int size, long value);

	public boolean hasValue();

	public void writeLong(long value);

	public void writeInt(int value);

	public void writeByte(int value);
}
