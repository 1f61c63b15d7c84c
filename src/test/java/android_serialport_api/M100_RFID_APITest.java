/*
 * Tests M100_RFID_API over a Robolectric BluetoothSocket whose streams are piped: bytes the
 * library writes land in mSink, and bytes pushed into the shadow's input feeder reach the
 * library's reader. Most tests run an M100Module at the far end and take results from mReplies,
 * filled by a Handler on mReplyThread. Others read raw frames with sent or feed bytes by hand.
 */
package android_serialport_api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;

import m100.M100Module;

// The library over a Robolectric BluetoothSocket, with the module stand-in (or the test) at the far end.
@RunWith(RobolectricTestRunner.class)
public class M100_RFID_APITest
{
	static final String EPC1 = "E20000112233445566778899";
	static final String EPC2 = "300833B2DDD9014000000000";
	static final String NEW_EPC = "A1B2C3D4E5F60718293A4B5C";

	M100_RFID_API mApi;
	BluetoothSocket mSocket;
	ShadowBluetoothSocket mShadow;
	PipedInputStream mSink = new PipedInputStream();	// what the library writes
	HandlerThread mReplyThread = new HandlerThread("replies");
	BlockingQueue<Message> mReplies = new LinkedBlockingQueue<Message>();

	@Before
	public void setUp() throws IOException
	{
		mApi = new M100_RFID_API();
		mSocket = newSocket();
		mShadow = shadowOf(mSocket);
		// a socket sends what is written at once; a bare pipe lets its reader sleep up to a second
		mShadow.setOutputStream(new PipedOutputStream(mSink)
		{
			@Override
			public void write(byte[] b, int off, int len) throws IOException
			{
				super.write(b, off, len);
				flush();
			}
		});
		mReplyThread.start();
		mApi.M100SetMessageHandler(collectInto(mReplyThread.getLooper(), mReplies));
	}

	@After
	public void tearDown() throws IOException
	{
		// tearDown runs after every test, so these calls also meet a timed inventory that never
		// started and a link that is unopened or already closed; their results are not checked.
		mApi.M100StopInvTag();
		mApi.M100_CloseBluetoothSocket();
		mReplyThread.quit();
	}

	static BluetoothSocket newSocket() throws IOException
	{
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	}

	// a caller's Handler that keeps each message it gets
	static Handler collectInto(Looper looper, BlockingQueue<Message> replies)
	{
		return new Handler(looper)
		{
			@Override
			public void handleMessage(Message msg)
			{
				// The Looper recycles a message once handleMessage returns, so a copy is queued;
				// otherwise the original could be cleared or reused before the test reads it.
				replies.add(Message.obtain(msg));
			}
		};
	}

	// the stand-in serves in and out on a thread of its own until its end is closed
	static void serveInBackground(M100Module module, InputStream in, OutputStream out)
	{
		new Thread(() ->
		{
			try
			{
				module.serve(in, out);
			}
			catch (IOException e)
			{
				// the far end was closed
			}
		}).start();
	}

	// the stand-in serves the socket's far end; the library connects
	void connectModule(String... epcs) throws IOException
	{
		// The module reads what the library writes and answers into the feeder, which the library
		// reads; mode 0 is the BB frame mode, as commandFramesOnTheWire shows.
		serveInBackground(new M100Module(epcs), mSink, mShadow.getInputStreamFeeder());
		assertEquals(0, mApi.M100_SetBluetoothSocket(mSocket, 0));
	}

	static Message nextReply(BlockingQueue<Message> replies, int what) throws InterruptedException
	{
		// Waits up to five seconds; a reply of another kind fails on what, so replies must come in
		// the expected order.
		Message msg = replies.poll(5, TimeUnit.SECONDS);
		assertNotNull("no reply came", msg);
		assertEquals(what, msg.what);
		return msg;
	}

	String nextEpc() throws InterruptedException
	{
		// InvDatabyte holds the raw EPC bytes; uppercase hex pairs make them compare equal to
		// EPC1, EPC2 and NEW_EPC.
		byte[] epc = nextReply(mReplies, mApi.MSG_M100DATARESP_INV).getData().getByteArray("InvDatabyte");
		StringBuilder hex = new StringBuilder();
		for (byte b : epc)
		{
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}

	void assertNoReply(long ms) throws InterruptedException
	{
		assertNull(mReplies.poll(ms, TimeUnit.MILLISECONDS));
	}

	byte[] sent(int length) throws IOException
	{
		byte[] frame = new byte[length];
		new DataInputStream(mSink).readFully(frame);
		return frame;
	}

	static byte[] bytes(int... values)
	{
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
		{
			b[i] = (byte) values[i];
		}
		return b;
	}

	// job 1
	@Test
	public void bluetoothConnectAndClose() throws Exception
	{
		assertEquals(-1, new M100_RFID_API().M100_SetBluetoothSocket(newSocket(), 2));
		connectModule(EPC1);
		assertEquals(-1, mApi.M100_SetBluetoothSocket(newSocket(), 0));
		mApi.M100ReadFirmwareVersion();
		nextReply(mReplies, mApi.MSG_M100CMDRESP);	// the reader thread runs
		assertEquals(0, mApi.M100_CloseBluetoothSocket());
		assertEquals(-1, mApi.M100_CloseBluetoothSocket());
	}

	// jobs 3 and 4
	@Test
	public void firmwareVersionReachesTheHandler() throws Exception
	{
		connectModule(EPC1);
		mApi.M100ReadFirmwareVersion();
		Message msg = nextReply(mReplies, mApi.MSG_M100CMDRESP);
		assertEquals(M100Module.VERSION, msg.getData().getString("SWver"));
		assertEquals("00", msg.getData().getString("HWver"));
	}

	// jobs 3 and 5
	@Test
	public void inventoryOnceGivesOneNoticePerTag() throws Exception
	{
		connectModule(EPC1, EPC2);
		mApi.M100InvOnceTag();
		Message msg = nextReply(mReplies, mApi.MSG_M100DATARESP_INV);
		// InvData is the EPC alone, without RSSI, PC or CRC, as lowercase hex pairs each followed
		// by a space.
		assertEquals("e2 00 00 11 22 33 44 55 66 77 88 99 ", msg.getData().getString("InvData"));
		assertEquals(EPC2, nextEpc());
		assertNoReply(300);
	}

	// job 6
	@Test
	public void multiRoundInventoryRunsItsRoundsAndStops() throws Exception
	{
		connectModule(EPC1, EPC2);
		mApi.M100StartInvMultiTag((char) 3);
		for (int i = 0; i < 3; i++)
		{
			// The module answers every round with its tags in the order given, so 3 rounds give
			// exactly six notices, EPC1 then EPC2 each time.
			assertEquals(EPC1, nextEpc());
			assertEquals(EPC2, nextEpc());
		}
		assertNoReply(300);

		mApi.M100StartInvMultiTag((char) 1000);
		assertEquals(EPC1, nextEpc());
		mApi.M100StopInvMultiTag();
		int notices = 1;
		while (mReplies.poll(500, TimeUnit.MILLISECONDS) != null)
		{
			notices++;
		}
		// 1000 rounds of two tags would give 2000 notices, so fewer shows that the stop cut the
		// run short; notices already sent still arrive.
		assertTrue("notices went on after stop: " + notices, notices < 2000);
	}

	// job 7
	@Test
	public void timedInventoryRunsOnTheCallersLooperUntilStopped() throws Exception
	{
		connectModule(EPC1, EPC2);
		// Here the main looper's clock moves only by idleFor, so each idleFor(100) lets the 100 ms
		// timer fire once, giving one notice per tag.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		mApi.M100StartInvTag(100);
		for (int i = 0; i < 2; i++)
		{
			looper.idleFor(Duration.ofMillis(100));
			assertEquals(EPC1, nextEpc());
			assertEquals(EPC2, nextEpc());
		}
		mApi.M100StopInvTag();
		looper.idleFor(Duration.ofMillis(500));
		assertNoReply(300);
	}

	// job 9
	@Test
	public void writeTagEpcChangesTheFirstTag() throws Exception
	{
		connectModule(EPC1, EPC2);
		// No select mask is set, so the module writes to its first tag; replacing EPC1 whole takes
		// 6 words from word 2, byte 4 of the EPC bank, just past CRC and PC.
		mApi.M100WriteTagEPC((char) 2, (char) 6, NEW_EPC, "00000000");
		mApi.M100InvOnceTag();
		assertEquals(NEW_EPC, nextEpc());
		assertEquals(EPC2, nextEpc());
	}

	// job 10
	@Test
	public void selectedTagTakesTheWrite() throws Exception
	{
		connectModule(EPC1, EPC2);
		// The module picks the first tag whose EPC bank holds the mask at the select pointer, so
		// this mask steers the write to the second tag.
		mApi.M100SelectEPC(EPC2);
		mApi.M100WriteTagEPC((char) 2, (char) 6, NEW_EPC, "00000000");
		mApi.M100InvOnceTag();
		assertEquals(EPC1, nextEpc());
		assertEquals(NEW_EPC, nextEpc());
	}

	// jobs 8, 11, 9 and 10: the frames on the wire, and nothing for a count or mask that does not match
	@Test
	public void commandFramesOnTheWire() throws Exception
	{
		assertEquals(0, mApi.M100_SetBluetoothSocket(mSocket, 0));
		mApi.M100ReadTag((byte) 3, (char) 2, (char) 4, bytes(0x11, 0x22, 0x33, 0x44));
		// Frame: BB, type 00, command 39, length 9, password 11 22 33 44, bank 3, word offset 2,
		// word count 4, checksum, 7E; 00+39+00+09+11+22+33+44+03+00+02+00+04 = 0xF5.
		assertArrayEquals(bytes(0xBB, 0x00, 0x39, 0x00, 0x09, 0x11, 0x22, 0x33, 0x44, 0x03, 0x00, 0x02, 0x00, 0x04,
				0xF5, 0x7E), sent(16));
		mApi.M100SetDevAntPow((char) 2600);
		// 2600 is 0x0A28, sent high byte first; 00+B6+00+02+0A+28 = 0xEA.
		assertArrayEquals(bytes(0xBB, 0x00, 0xB6, 0x00, 0x02, 0x0A, 0x28, 0xEA, 0x7E), sent(9));

		mApi.M100WriteTagEPC((char) 2, (char) 5, NEW_EPC, "00000000");
		mApi.M100SelectEPC("A1B2C3D4");
		// Neither a word count of 5 for a 12-byte EPC nor a 4-byte mask was written to the link.
		assertEquals(0, mSink.available());
	}

	// job 12
	@Test
	public void macRegisterFramesAreLittleEndianInOrder() throws Exception
	{
		// Mode 1 sends MAC register writes of 8 bytes each: 01 00, the register address low byte
		// first, then a 32-bit value low byte first.
		assertEquals(0, mApi.M100_SetBluetoothSocket(mSocket, 1));
		mApi.ReadTag((byte) 1, (char) 2, (char) 6, 0x11223344L);
		// Registers 0A02, 0A03 and 0A04 take bank 1, offset 2 and count 6, and 0A06 takes the
		// password 0x11223344 as 44 33 22 11; F000 comes last.
		assertArrayEquals(bytes(
				0x01, 0x00, 0x01, 0x0A, 0x07, 0x00, 0x00, 0x00,
				0x01, 0x00, 0x02, 0x0A, 0x01, 0x00, 0x00, 0x00,
				0x01, 0x00, 0x03, 0x0A, 0x02, 0x00, 0x00, 0x00,
				0x01, 0x00, 0x04, 0x0A, 0x06, 0x00, 0x00, 0x00,
				0x01, 0x00, 0x06, 0x0A, 0x44, 0x33, 0x22, 0x11,
				0x01, 0x00, 0x00, 0xF0, 0x10, 0x00, 0x00, 0x00), sent(48));
		mApi.WriteTag((byte) 3, (char) 4, (byte) 2, new char[] { 0xABCD, 0x1234 }, 0);
		// One register per data word: 0A09 holds word offset 0 in its high half and 0xABCD in its
		// low half, 0A0A holds offset 1 and 0x1234, read as 0x00011234.
		assertArrayEquals(bytes(
				0x01, 0x00, 0x03, 0x0A, 0x04, 0x00, 0x00, 0x00,
				0x01, 0x00, 0x01, 0x0A, 0x07, 0x00, 0x00, 0x00,
				0x01, 0x00, 0x02, 0x0A, 0x03, 0x00, 0x00, 0x00,
				0x01, 0x00, 0x04, 0x0A, 0x02, 0x00, 0x00, 0x00,
				0x01, 0x00, 0x08, 0x0A, 0x00, 0x00, 0x00, 0x00,
				0x01, 0x00, 0x09, 0x0A, 0xCD, 0xAB, 0x00, 0x00,
				0x01, 0x00, 0x0A, 0x0A, 0x34, 0x12, 0x01, 0x00,
				0x01, 0x00, 0x06, 0x0A, 0x00, 0x00, 0x00, 0x00,
				0x01, 0x00, 0x00, 0xF0, 0x11, 0x00, 0x00, 0x00), sent(72));
	}

	// the reader thread: stray bytes, a wrong checksum and a no-tag answer give no message
	@Test
	public void readerPassesOnlyWellFormedReplies() throws Exception
	{
		assertEquals(0, mApi.M100_SetBluetoothSocket(mSocket, 0));
		PipedOutputStream module = mShadow.getInputStreamFeeder();
		byte[] notice = bytes(0xBB, 0x02, 0x22, 0x00, 0x11, 0xC8, 0x30, 0x00,
				0xE2, 0, 0, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x88, 0x99, 0, 0, 0x00, 0x7E);
		// Setting the checksum one above CheckSumM100's value makes this otherwise well-formed
		// notice fail its check.
		notice[22] = (byte) (mApi.CheckSumM100(notice, 21) + 1);
		module.write(bytes(0x01, 0x00, 0x7E));
		module.write(notice);
		// Command FF with payload 15 is the module's no-tag answer; 01+FF+00+01+15 = 0x116, low
		// byte 0x16.
		module.write(bytes(0xBB, 0x01, 0xFF, 0x00, 0x01, 0x15, 0x16, 0x7E));
		// An info reply with payload 00 41, so SWver is "A"; 01+03+00+02+00+41 = 0x47.
		module.write(bytes(0xBB, 0x01, 0x03, 0x00, 0x02, 0x00, 0x41, 0x47, 0x7E));
		module.flush();
		Message msg = nextReply(mReplies, mApi.MSG_M100CMDRESP);
		assertEquals("A", msg.getData().getString("SWver"));
		assertNoReply(300);
	}

	// the reader thread ends, and does not spin, when the module closes its end of the link
	@Test
	public void readerEndsWithTheLink() throws Exception
	{
		connectModule(EPC1);
		mApi.M100ReadFirmwareVersion();
		nextReply(mReplies, mApi.MSG_M100CMDRESP);
		mShadow.getInputStreamFeeder().close();	// end of stream
		for (int i = 0; i < 100 && readerRuns(); i++)
		{
			Thread.sleep(50);
		}
		assertFalse("the reader thread still runs", readerRuns());
	}

	// whether a thread runs the library's reader
	static boolean readerRuns()
	{
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
		{
			for (StackTraceElement frame : stack)
			{
				// Matches any frame on any live thread whose class name ends in
				// $X6AccessReadThread.
				if (frame.getClassName().endsWith("$X6AccessReadThread"))
				{
					return true;
				}
			}
		}
		return false;
	}

	// job 13
	@Test
	public void frameAndByteHelpers()
	{
		// The first three bytes sum to 6, and 0xFA is 0x100 − 6, the byte that brings that sum to
		// zero.
		assertEquals((byte) 0xFA, mApi.CheckSum(bytes(1, 2, 3, 0x7F), 3));
		assertEquals(0x04, mApi.CheckSumM100(bytes(0xBB, 0x00, 0x03, 0x00, 0x01, 0x00, 0x04, 0x7E), 5));
		assertArrayEquals(bytes(0x0A, 0xFF, 0xC3), M100_RFID_API.hexStringToBytes("0aFFc3"));
		assertNull(M100_RFID_API.hexStringToBytes(""));
		assertArrayEquals(bytes(0x12, 0x34), M100_RFID_API.charToByte((char) 0x1234));
		assertArrayEquals(bytes(8, 7, 6, 5, 4, 3, 2, 0x81), M100_RFID_API.longToByte(0x8102030405060708L));
		// toByteArray pads with zeros beyond four bytes and keeps only the low bytes when shorter.
		assertArrayEquals(bytes(4, 3, 2, 1, 0, 0), M100_RFID_API.toByteArray(0x01020304, 6));
		assertArrayEquals(bytes(4, 3), M100_RFID_API.toByteArray(0x01020304, 2));
		// toInt is low byte first: 04 03 02 FF reads as 0xFF020304.
		assertEquals(0xFF020304, M100_RFID_API.toInt(bytes(4, 3, 2, 0xFF)));
	}

	// job 13
	@Test
	public void bitFieldAndTagQuietHelpers()
	{
		// N_OFF puts the word offset in the high 16 bits and N_DATA the word in the low 16, the
		// layout of registers 0A09 and 0A0A above.
		assertEquals(0xABCD0003L, mApi.HST_TAGWRDAT_N_DATA((char) 3) | mApi.HST_TAGWRDAT_N_OFF((char) 0xABCD));

		assertEquals(0x20, mApi.HST_TAGQTDAT_QT_PERSISTENCE((char) 1));
		assertEquals(1, mApi.HST_TAGQTDAT_GET_QT_READ_WRITE((char) 0x10));
		assertEquals(0x5, mApi.HST_TAGQTDAT_GET_OPT_ACCESS_CMD((char) 0x1F5));
		// IS_QT_RAW_ENABLED returns the masked bit 15, 0x8000, not 1; the two setters set and
		// clear that bit.
		assertEquals(0x8000, mApi.HST_TAGQTDAT_IS_QT_RAW_ENABLED((char) 0x8001));
		assertEquals(0x8001, mApi.HST_TAGQTDAT_SET_QT_RAW_ENABLED(0x1));
		assertEquals(0x0001, mApi.HST_TAGQTDAT_SET_QT_RAW_DISABLED(0x8001));
		assertEquals(0xE2, mApi.HST_TAGQTDAT_SET_QT_SHORT_RANGE(0x62, (char) 1));
		// QT_VALUE writes 0 or 1 into the bit given last: setting bit 7 of 0 gives 0x80, and
		// clearing it in 0xFF gives 0x7F.
		assertEquals(0x80, mApi.TAGQTDAT_QT_VALUE(0, (char) 1, (char) 7));
		assertEquals(0x7F, mApi.TAGQTDAT_QT_VALUE(0xFF, (char) 0, (char) 7));
		assertEquals(0xF0, mApi.TAGQTDAT_QT_CMDTYPE(0xF3, (char) 0));
		assertEquals(0xF2, mApi.TAGQTDAT_QT_CMDTYPE(0xF0, (char) 2));
	}
}
