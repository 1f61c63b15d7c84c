/*
 * Runs the library over a real serial link: socat joins two pseudo-terminals, M100Module answers
 * on one end in the background, and M100_RFID_API opens the other through M100_OpenSerialPort. The
 * test checks that opening refuses an empty path and a second open, and that the port ends up raw
 * at 115200 baud. It also checks that commands and inventory notices cross the link, and that
 * closing twice returns 0 then -1.
 */
package android_serialport_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.HandlerThread;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.InvalidParameterException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import m100.M100Module;

// Job 2: the library on one end of a socat pseudo-terminal pair, the module stand-in on the other.
@RunWith(RobolectricTestRunner.class)
public class M100SerialPortTest
{
	@Test
	public void serialPortCarriesCommandsAndReplies() throws Exception
	{
		File dir = Files.createTempDirectory("m100").toFile();
		File portA = new File(dir, "A");
		File portB = new File(dir, "B");
		// inheritIO shows socat's errors in the test output.
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + portA, "pty,raw,echo=0,link=" + portB)
				.inheritIO().start();
		HandlerThread replyThread = new HandlerThread("replies");
		try
		{
			// socat creates the links a moment after it starts; this waits up to 100 times 50 ms,
			// five seconds, for both.
			for (int i = 0; i < 100 && !(portA.exists() && portB.exists()); i++)
			{
				Thread.sleep(50);
			}
			M100_RFID_APITest.serveInBackground(new M100Module(M100_RFID_APITest.EPC1, M100_RFID_APITest.EPC2),
					new FileInputStream(portB), new FileOutputStream(portB));

			M100_RFID_API api = new M100_RFID_API();
			BlockingQueue<Message> replies = new LinkedBlockingQueue<Message>();
			replyThread.start();
			api.M100SetMessageHandler(M100_RFID_APITest.collectInto(replyThread.getLooper(), replies));
			assertThrows(InvalidParameterException.class, () -> api.M100_OpenSerialPort("", 115200, 1));
			assertNotNull(api.M100_OpenSerialPort(portA.getPath(), 115200, 1));
			assertNull(api.M100_OpenSerialPort(portA.getPath(), 115200, 1));	// already open: the port stays in use
			// stty -a lists the link's settings; -icanon shows that raw mode turned canonical
			// input off.
			Process stty = new ProcessBuilder("stty", "-F", portA.getPath(), "-a").start();
			String settings = new String(stty.getInputStream().readAllBytes());
			assertTrue(settings, settings.contains("speed 115200 baud") && settings.contains("-icanon"));

			api.M100ReadFirmwareVersion();
			Message msg = M100_RFID_APITest.nextReply(replies, api.MSG_M100CMDRESP);
			assertEquals(M100Module.VERSION, msg.getData().getString("SWver"));
			api.M100InvOnceTag();
			// Each notice's InvData starts with the first four EPC bytes as lowercase spaced hex,
			// EPC1 first.
			for (String epc : new String[] { "e2 00 00 11", "30 08 33 b2" })
			{
				msg = M100_RFID_APITest.nextReply(replies, api.MSG_M100DATARESP_INV);
				assertTrue(msg.getData().getString("InvData").startsWith(epc));
			}
			assertEquals(0, api.M100_CloseSerialPort());
			assertEquals(-1, api.M100_CloseSerialPort());
		}
		finally
		{
			replyThread.quit();
			socat.destroy();
		}
	}
}
