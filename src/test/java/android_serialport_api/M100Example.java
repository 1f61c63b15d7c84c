/*
 * Prints the library's replies for a real port: a Handler on its own HandlerThread logs each
 * message's what and its String extras, while the test thread opens the port named by -Dport, asks
 * for the firmware version, inventories once and closes.
 */
package android_serialport_api;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// A caller's part, run under Robolectric:  mvn -B -q test -Dtest=M100Example -Dport=/tmp/m100
@RunWith(RobolectricTestRunner.class)
public class M100Example
{
	@Test
	public void run() throws Exception
	{
		HandlerThread replies = new HandlerThread("replies");
		replies.start();
		M100_RFID_API api = new M100_RFID_API();
		api.M100SetMessageHandler(new Handler(replies.getLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				String line = "M100Example: message " + msg.what;
				for (String key : msg.getData().keySet())
				{
					Object value = msg.getData().get(key);
					if (value instanceof String)
					{
						line += " " + key + "=" + value;
					}
				}
				System.out.println(line);
			}
		});
		api.M100_OpenSerialPort(System.getProperty("port"), 115200, 1);
		api.M100ReadFirmwareVersion();
		// The sleeps give replies time to arrive before the next step.
		Thread.sleep(1000);
		api.M100InvOnceTag();
		Thread.sleep(1000);
		api.M100_CloseSerialPort();
		replies.quit();
	}
}
