/*
 * STAND-IN for the M100 UHF RFID module (a device, not rebuilt here), for the tests and the example.
 * It holds a few tags and answers the command frames that M100_RFID_API sends, over one stream pair:
 * host to module  BB 00 CMD PL(2) payload CS 7E, module to host  BB 01 CMD PL(2) payload CS 7E,
 * inventory notices  BB 02 22 00 11 RSSI PC(2) EPC(12) CRC(2) CS 7E; CS is the low byte of the sum
 * from the type byte to the payload's end. Bytes that begin no BB frame are skipped.
 * Run as a program it serves System.in and System.out:  java -cp target/test-classes m100.M100Module EPC...
 */
package m100;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class M100Module
{
	public static final String VERSION = "M100 stand-in V1.0";
	static final byte RSSI = (byte) 0xC8;
	static final byte NO_TAG = 0x15;
	static final int ROUND_MS = 20;	// the air time of one inventory round

	// each tag's banks: reserved (passwords), EPC (CRC, PC, EPC words), TID, user
	private final List<byte[][]> mTags = new ArrayList<byte[][]>();
	private byte[] mSelectMask = null;
	private int mSelectPointer = 0;
	private int mPower = 0;
	private int mRoundsLeft = 0;

	public M100Module(String... epcs)
	{
		for (String epc : epcs)
		{
			byte[] epcBank = new byte[16];
			epcBank[2] = 0x30;	// PC: 6 EPC words
			System.arraycopy(hex(epc), 0, epcBank, 4, 12);
			mTags.add(new byte[][] { new byte[8], epcBank, new byte[12], new byte[32] });
		}
	}

	public static void main(String[] args) throws IOException
	{
		new M100Module(args).serve(System.in, System.out);
	}

	// answers the frames read from in on out, until in ends
	public void serve(InputStream in, OutputStream out) throws IOException
	{
		DataInputStream din = new DataInputStream(in);
		try
		{
			while (true)
			{
				if (mRoundsLeft > 0 && din.available() == 0)
				{
					mRoundsLeft--;
					inventory(out);
					pause();
					continue;
				}
				if (din.readUnsignedByte() != 0xBB || din.readUnsignedByte() != 0x00)
				{
					continue;
				}
				int cmd = din.readUnsignedByte();
				byte[] payload = new byte[din.readUnsignedShort()];
				din.readFully(payload);
				int cs = din.readUnsignedByte();
				int end = din.readUnsignedByte();
				if (end == 0x7E && cs == checksum(0x00, cmd, payload))
				{
					answer(cmd, payload, out);
				}
			}
		}
		catch (EOFException e)
		{
			// the host closed its end
		}
	}

	private void answer(int cmd, byte[] p, OutputStream out) throws IOException
	{
		switch (cmd)
		{
		case 0x03:	// get info: the type, then the version text
			byte[] text = VERSION.getBytes("US-ASCII");
			byte[] info = new byte[1 + text.length];
			info[0] = p[0];
			System.arraycopy(text, 0, info, 1, text.length);
			send(out, 0x01, 0x03, info);
			break;
		case 0x22:	// inventory once
			inventory(out);
			break;
		case 0x27:	// inventory p[1..2] rounds
			mRoundsLeft = ((p[1] & 0xFF) << 8) | (p[2] & 0xFF);
			break;
		case 0x28:	// stop inventory
			mRoundsLeft = 0;
			send(out, 0x01, 0x28, new byte[] { 0 });
			break;
		case 0x0C:	// select: param, pointer(4) in bits, length in bits, truncate, mask
			mSelectPointer = ((p[3] & 0xFF) << 8) | (p[4] & 0xFF);
			mSelectMask = Arrays.copyOfRange(p, 7, 7 + (p[5] & 0xFF) / 8);
			send(out, 0x01, 0x0C, new byte[] { 0 });
			break;
		case 0x39:	// read: password(4), bank, word offset(2), word count(2)
		case 0x49:	// write: the same, then the words
			byte[] bank = selectedBank(p[4] & 0x03);
			int from = (((p[5] & 0xFF) << 8) | (p[6] & 0xFF)) * 2;
			int length = (((p[7] & 0xFF) << 8) | (p[8] & 0xFF)) * 2;
			if (bank == null || from + length > bank.length || (cmd == 0x49 && p.length != 9 + length))
			{
				send(out, 0x01, 0xFF, new byte[] { NO_TAG });
			}
			else if (cmd == 0x39)
			{
				send(out, 0x01, 0x39, Arrays.copyOfRange(bank, from, from + length));
			}
			else
			{
				System.arraycopy(p, 9, bank, from, length);
				send(out, 0x01, 0x49, new byte[] { 0 });
			}
			break;
		case 0xB6:	// set the antenna power
			mPower = ((p[0] & 0xFF) << 8) | (p[1] & 0xFF);
			send(out, 0x01, 0xB6, new byte[] { 0 });
			break;
		}
	}

	// the bank of the selected tag: the first whose EPC bank holds the mask at the pointer, or the first tag
	private byte[] selectedBank(int bank)
	{
		int at = mSelectPointer / 8;
		for (byte[][] tag : mTags)
		{
			if (mSelectMask == null
					|| (at + mSelectMask.length <= tag[1].length
					&& Arrays.equals(mSelectMask, Arrays.copyOfRange(tag[1], at, at + mSelectMask.length))))
			{
				return tag[bank];
			}
		}
		return null;
	}

	private void inventory(OutputStream out) throws IOException
	{
		if (mTags.isEmpty())
		{
			send(out, 0x01, 0xFF, new byte[] { NO_TAG });
		}
		for (byte[][] tag : mTags)
		{
			byte[] notice = new byte[17];
			notice[0] = RSSI;
			System.arraycopy(tag[1], 2, notice, 1, 14);	// PC, EPC
			System.arraycopy(tag[1], 0, notice, 15, 2);	// CRC
			send(out, 0x02, 0x22, notice);
		}
	}

	private static void pause() throws IOException
	{
		try
		{
			Thread.sleep(ROUND_MS);
		}
		catch (InterruptedException e)
		{
			throw new InterruptedIOException();
		}
	}

	private static void send(OutputStream out, int type, int cmd, byte[] payload) throws IOException
	{
		byte[] frame = new byte[payload.length + 7];
		frame[0] = (byte) 0xBB;
		frame[1] = (byte) type;
		frame[2] = (byte) cmd;
		frame[3] = (byte) (payload.length >> 8);
		frame[4] = (byte) payload.length;
		System.arraycopy(payload, 0, frame, 5, payload.length);
		frame[frame.length - 2] = (byte) checksum(type, cmd, payload);
		frame[frame.length - 1] = 0x7E;
		out.write(frame);
		out.flush();
	}

	private static int checksum(int type, int cmd, byte[] payload)
	{
		int sum = type + cmd + (payload.length >> 8) + (payload.length & 0xFF);
		for (byte b : payload)
		{
			sum += b & 0xFF;
		}
		return sum & 0xFF;
	}

	private static byte[] hex(String s)
	{
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
		{
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
