/*
 * Sets a serial device to raw mode at a baud rate by running stty on its path, then opens one
 * input and one output stream on the device file. The getters hand those streams out and close
 * shuts both.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

// A serial device opened for reading and writing, set to raw mode at the given baud rate by stty.
public class SerialPort
{
	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;

	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException
	{
		Process stty = new ProcessBuilder("stty", "-F", device.getPath(), "raw", "-echo", String.valueOf(baudrate))
				.redirectErrorStream(true).start();
		// Output is read to its end before waitFor, since stty's stdout and stderr share one pipe
		// that could fill and stall the child; the text goes into the failure message.
		String output = new String(stty.getInputStream().readAllBytes());
		try
		{
			if (stty.waitFor() != 0)
			{
				throw new IOException("stty failed on " + device + ": " + output.trim());
			}
		}
		catch (InterruptedException e)
		{
			throw new InterruptedIOException("interrupted while setting up " + device);
		}
		mFileInputStream = new FileInputStream(device);
		mFileOutputStream = new FileOutputStream(device);
	}

	public InputStream getInputStream()
	{
		return mFileInputStream;
	}

	public OutputStream getOutputStream()
	{
		return mFileOutputStream;
	}

	public void close() throws IOException
	{
		mFileInputStream.close();
		mFileOutputStream.close();
	}
}
