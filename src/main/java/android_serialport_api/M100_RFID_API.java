/*
 * Drives an RFID reader module over a serial port or a Bluetooth socket, using two outgoing
 * formats. WriteMACRegister builds 8-byte register-write packets. The M100 senders build frames
 * that start with 0xBB and carry a command byte, a big-endian payload length, the payload, a
 * one-byte additive checksum and a closing 0x7E. A caller first opens a link with
 * M100_OpenSerialPort or M100_SetBluetoothSocket, which sets the shared mOutputStream and
 * mInputStream and may start the X6AccessReadThread reader. The reader parses incoming frames and
 * posts their contents as Messages to the Handler given to M100SetMessageHandler, so that handler
 * must be set before replies arrive.
 */
package android_serialport_api;

import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

/**
 * One instance holds at most one serial port and one Bluetooth socket; if both are opened, the
 * streams belong to whichever was opened last, and the same X6AccessRead runnable is reused on
 * every open.
 */
public class M100_RFID_API{

	
//******************************************************register address definition hex *******************************************************************	
	
	final char HOST_REG_REQ_ACCESS_WRITE  = (0x01);

	/**
	 * Register addresses for the tag-access block; WriteMACRegister sends an address low byte
	 * first, so HST_TAGACC_BANK (0x0a02) goes out as 02 0A.
	 */
	final char HST_TAGACC_DESC_CFG        = (0xa01);
	final char HST_TAGACC_BANK			  = (0xa02);
	final char HST_TAGACC_PTR             = (0xa03);
	final char HST_TAGACC_CNT             = (0xa04);
	final char HST_TAGACC_LOCKCFG		  = (0xa05);
	final char HST_TAGACC_ACCPWD          = (0xa06);
	final char HST_TAGACC_KILLPWD         = (0xa07);
	final char HST_TAGWRDAT_SEL			  = (0xa08);
	
	/**
	 * Writing a CMD_ value here is the last step of ReadTag and WriteTag, after every parameter
	 * register has been sent.
	 */
	final char HST_CMD 					  = (0xf000);

	//Tag Quiet Configuration
	final char HST_ANTPOW                 = (0x0706);
	final char HST_TAGQTDAT               = (0x0a19);
	
	
//********************************************************** CMD ************************************************************************************
	//Generic Command Register Values
	final long CMD_CLRERR   =(0x15);
	// 18000-6C Commands
	final long CMD_18K6CINV   =(0x0f);
	/**
	 * Values written to HST_CMD; ReadTag uses CMD_18K6CREAD and WriteTag uses CMD_18K6CWRITE.
	 */
	final long CMD_18K6CREAD  =(0x10);
	final long CMD_18K6CWRITE =(0x11);
	final long CMD_18K6CLOCK  =(0x12);
	final long CMD_18K6CKILL =	(0x13);
	final long CMD_18K6CQT   =(0x23);
	
//********************************************************** TAG QT ************************************************************************************

//HST_TAGQTDAT:Tag Quiet Configuration Register Definitions
	final char  HST_TAGQTDAT_OPT_ACCESS_CMD_SIZE      =(4);   // Optimized Access command
	/**
	 * With the first width above, these widths lay out the 32-bit register word: command in bits
	 * 0-3, single flags at bits 4 to 7, a 7-bit field at 8-14, the raw-enable bit 15 and a 16-bit
	 * field at 16-31; each shift below is the sum of the widths before it.
	 */
	final char  HST_TAGQTDAT_QT_READ_WRITE_SIZE       =(1);   // QT Read/Write
	final char  HST_TAGQTDAT_QT_PERSISTENCE_SIZE      =(1);   // QT Persistence
	final char  HST_TAGQTDAT_QT_MEM_MAP_SIZE          =(1);   // QT Memory Mapping
	final char  HST_TAGQTDAT_QT_SHORT_RANGE_SIZE      =(1);   // QT Short Range Mode
	final char  HST_TAGQTDAT_QT_RFU1_SIZE             =(7);
	final char  HST_TAGQTDAT_QT_RAW_ENABLE_SIZE       =(1);   // QT Raw Enable/Disable
	final char  HST_TAGQTDAT_QT_RAW_CTRL_SIZE         =(16);  // QT RAW Control

	// QT Masks for build
	final char  HST_TAGQTDAT_OPT_ACCESS_CMD_SHIFT     =(0);   // Optimized Access command
	final char  HST_TAGQTDAT_QT_READ_WRITE_SHIFT      =(4);   // QT Read/Write
	final char  HST_TAGQTDAT_QT_PERSISTENCE_SHIFT     =(5);   // QT Persistence
	final char   HST_TAGQTDAT_QT_MEM_MAP_SHIFT         =(6);   // QT Memory Mapping
	final char   HST_TAGQTDAT_QT_SHORT_RANGE_SHIFT     =(7);   // QT Short Range Mode
	final char   HST_TAGQTDAT_QT_RFU1_SHIFT            =(8);
	final char   HST_TAGQTDAT_QT_RAW_ENABLE_SHIFT      =(15);  // QT Raw Enable/Disable
	final char   HST_TAGQTDAT_QT_RAW_CTRL_SHIFT        =(16);  // QT RAW Control

	// QT Masks for getting
	final long  HST_TAGQTDAT_GET_OPT_ACCESS_CMD(char rv)
			{
				// Each getter shifts the register image right by the field's shift and masks it to
				// the field's width; for rv = 0x0025 the access-command field gives 0x5 and the
				// persistence bit (shift 5) gives 1.
				return (BIT_FIELD_EXTRACT(rv, HST_TAGQTDAT_OPT_ACCESS_CMD_SIZE,   HST_TAGQTDAT_OPT_ACCESS_CMD_SHIFT));
			}
			
	final long  HST_TAGQTDAT_GET_QT_READ_WRITE(char rv)
			{
				return (BIT_FIELD_EXTRACT(rv, HST_TAGQTDAT_QT_READ_WRITE_SIZE,   HST_TAGQTDAT_QT_READ_WRITE_SHIFT));
			}
			
	final long  HST_TAGQTDAT_GET_QT_PERSISTENCE(char rv)
			{
				return (BIT_FIELD_EXTRACT(rv, HST_TAGQTDAT_QT_PERSISTENCE_SIZE, HST_TAGQTDAT_QT_PERSISTENCE_SHIFT));
			}
			
	final long  HST_TAGQTDAT_GET_QT_MEM_MAP(char rv)
			{
				return (BIT_FIELD_EXTRACT(rv, HST_TAGQTDAT_QT_MEM_MAP_SIZE,     HST_TAGQTDAT_QT_MEM_MAP_SHIFT));
			}
			
	final long  HST_TAGQTDAT_GET_QT_SHORT_RANGE(char rv)
			{
				return (BIT_FIELD_EXTRACT(rv, HST_TAGQTDAT_QT_SHORT_RANGE_SIZE, HST_TAGQTDAT_QT_SHORT_RANGE_SHIFT));
			}
			
	final long  HST_TAGQTDAT_IS_QT_RAW_ENABLED(char rv)
			{
				// Returns the tested bit in place rather than 0 or 1, so rv = 0x8000 yields 0x8000
				// and callers should compare with zero.
				return (REGISTER_TEST_BIT(rv, HST_TAGQTDAT_QT_RAW_ENABLE_SHIFT));
			}
			
	final long  HST_TAGQTDAT_GET_QT_RAW_CTRL(char rv)
			{
				return (BIT_FIELD_EXTRACT(rv, HST_TAGQTDAT_QT_RAW_CTRL_SIZE, HST_TAGQTDAT_QT_RAW_CTRL_SHIFT));
			}
			
	final long  HST_TAGQTDAT_OPT_ACCESS_CMD(char va)
			{
				// Each builder masks the value to its field width before shifting, so extra high
				// bits are dropped instead of spilling into the neighbouring field.
				return (BIT_FIELD_CREATE(va, HST_TAGQTDAT_OPT_ACCESS_CMD_SIZE,   HST_TAGQTDAT_OPT_ACCESS_CMD_SHIFT));
			}
			
	final long  HST_TAGQTDAT_QT_READ_WRITE(char va)
			{
				return (BIT_FIELD_CREATE(va, HST_TAGQTDAT_QT_READ_WRITE_SIZE,   HST_TAGQTDAT_QT_READ_WRITE_SHIFT));
			}
			
	final long  HST_TAGQTDAT_QT_PERSISTENCE(char va)
			{
				return (BIT_FIELD_CREATE(va, HST_TAGQTDAT_QT_PERSISTENCE_SIZE, HST_TAGQTDAT_QT_PERSISTENCE_SHIFT));
			}
			
	final long  HST_TAGQTDAT_QT_MEM_MAP(char va)
			{
				return (BIT_FIELD_CREATE(va, HST_TAGQTDAT_QT_MEM_MAP_SIZE,     HST_TAGQTDAT_QT_MEM_MAP_SHIFT));
			}
			
	final long  HST_TAGQTDAT_QT_SHORT_RANGE(char va)
			{
				return (BIT_FIELD_CREATE(va, HST_TAGQTDAT_QT_SHORT_RANGE_SIZE, HST_TAGQTDAT_QT_SHORT_RANGE_SHIFT));
			}
			
	final long  HST_TAGQTDAT_QT_RFU1(char va)
			{
				// Example: va = 0xFF is cut to the 7-bit width, 0x7F, then shifted left by 8 to
				// give 0x7F00.
				return (BIT_FIELD_CREATE(va, HST_TAGQTDAT_QT_RFU1_SIZE, HST_TAGQTDAT_QT_RFU1_SHIFT));
			}
			
	final long  HST_TAGQTDAT_QT_RAW_ENABLED(char va)
			{
				return (CREATE_1BIT_MASK(HST_TAGQTDAT_QT_RAW_ENABLE_SHIFT));
			}
			
	final long  HST_TAGQTDAT_QT_RAW_DISABLED = 0;
	
	final long HST_TAGQTDAT_QT_RAW_CTRL(char va)
			{
				return (BIT_FIELD_CREATE(va, HST_TAGQTDAT_QT_RAW_CTRL_SIZE, HST_TAGQTDAT_QT_RAW_CTRL_SHIFT));
			}

	// Value defintions for QT configuration
	final long  TAGQTDAT_QT_VALUE(long rv, char va, char si)
	{
		// Any va other than exactly 1 clears the bit; with rv = 0, va = 1 and si = 5 the result is
		// 0x20.
		if (va == 1)
			rv |= CREATE_1BIT_MASK(si);
		else
			rv &= ~CREATE_1BIT_MASK(si);

		return (rv);
	}
	final long TAGQTDAT_QT_CMDTYPE(long rv,char type)
	{
		// Type 0 clears the low four bits, types 1 and 2 OR in their value without clearing what
		// is there, and any other type returns rv unchanged; rv = 0xF3 with type 0 gives 0xF0, and
		// rv = 0xF0 with type 1 gives 0xF1.
		switch(type)
		{
		case 0x0:
			rv &=~0xf;
			break;
		case 0x1:						
			rv |=0x1;
			break;
		case 0x2:						
			rv |=0x2;
			break;
		}
		return (rv);
	}
	
	// register setters for various fields of HST_TAGQTDAT
	final long  HST_TAGQTDAT_SET_OPT_ACCESS_CMD(char rv, char va)
			{
				// Each setter replaces one field and keeps the rest through REGISTER_SET_VALUE;
				// clearing the read/write bit (shift 4) of 0xF0 gives 0xE0.
				return (REGISTER_SET_VALUE(rv, va, HST_TAGQTDAT_OPT_ACCESS_CMD_SIZE,   HST_TAGQTDAT_OPT_ACCESS_CMD_SHIFT));
			}
			
	final long  HST_TAGQTDAT_SET_QT_READ_WRITE(long rv, char va)
			{
				return (REGISTER_SET_VALUE(rv,va, HST_TAGQTDAT_QT_READ_WRITE_SIZE,   HST_TAGQTDAT_QT_READ_WRITE_SHIFT));
			}
			
	final long  HST_TAGQTDAT_SET_QT_PERSISTENCE(long rv,char va)
			{
				return (REGISTER_SET_VALUE(rv, va, HST_TAGQTDAT_QT_PERSISTENCE_SIZE, HST_TAGQTDAT_QT_PERSISTENCE_SHIFT));
			}
			
	final long  HST_TAGQTDAT_SET_QT_MEM_MAP(long rv,char va)
			{
				return (REGISTER_SET_VALUE(rv, va, HST_TAGQTDAT_QT_MEM_MAP_SIZE,     HST_TAGQTDAT_QT_MEM_MAP_SHIFT));
			}
			
	final long  HST_TAGQTDAT_SET_QT_SHORT_RANGE(long rv,char va)
			{
				return (REGISTER_SET_VALUE(rv, va, HST_TAGQTDAT_QT_SHORT_RANGE_SIZE, HST_TAGQTDAT_QT_SHORT_RANGE_SHIFT));
			}
			
	final long  HST_TAGQTDAT_SET_QT_RFU1(long rv,char va)
			{
				return (REGISTER_SET_VALUE(rv, va, HST_TAGQTDAT_QT_RFU1_SIZE, HST_TAGQTDAT_QT_RFU1_SHIFT));
			}
			
	final long  HST_TAGQTDAT_SET_QT_RAW_ENABLED(long rv)
			{
				// Sets bit 15, the raw-enable flag, and leaves the other bits as given.
				return (REGISTER_SET_BIT(rv, HST_TAGQTDAT_QT_RAW_ENABLE_SHIFT));
			}
			
	final long  HST_TAGQTDAT_SET_QT_RAW_DISABLED(long rv)
			{
				return (REGISTER_CLR_BIT(rv, HST_TAGQTDAT_QT_RAW_ENABLE_SHIFT));
			}
			
	final long HST_TAGQTDAT_SET_QT_RAW_CTRL(char rv,char va)
			{
				return (REGISTER_SET_VALUE(rv, va, HST_TAGQTDAT_QT_RAW_CTRL_SIZE, HST_TAGQTDAT_QT_RAW_CTRL_SHIFT));
			}

	// register values for HST_TAGQTDAT_OPT_ACCESS_CMD field
	final long  HST_TAGQTDAT_OPT_ACCESS_CMD_NONE =        0x0;   // no optimized cmd
	/**
	 * Field values for the access-command field; they match types 0, 1 and 2 handled by
	 * TAGQTDAT_QT_CMDTYPE.
	 */
	final long  HST_TAGQTDAT_OPT_ACCESS_CMD_READ =        0x1;
	final long  HST_TAGQTDAT_OPT_ACCESS_CMD_WRITE =       0x2;

	
	/**
	 * Codes meant for Message.what; the reader thread posts MSG_M100DATARESP_INV with inventory
	 * data and MSG_M100CMDRESP with version strings.
	 */
	final byte MSG_ACCESS_RESERVED =0x00;
	final byte MSG_ACCESS_EPC      =0x01;
	final byte MSG_ACCESS_TID      =0x02;
	final byte MSG_ACCESS_USER     =0x03;
	final byte MSG_INV        =0x04;
	final byte MSG_ANTPOW           =0x05;
	final byte MSG_ACCESS_WRITE    =0x06;
	final byte MSG_ACCESS_INFO      =0x07;
	final byte MSG_M100CMDRESP       =0x08;
	final byte MSG_X6DATARESP       =0x09;
	final byte MSG_X6DATARESP_VER       =0x0a;
	final byte MSG_M100DATARESP_INV       =0x0b;
	final byte ACCESSTYPE_NOTAG     =(byte)0xcb;
	
	
	/**
	 * Write-data register word: the 16-bit data word sits in bits 0-15 and its word offset in bits
	 * 16-31.
	 */
	final char HST_TAGWRDAT_N_DATA_SIZE  =(16);
	final char HST_TAGWRDAT_N_OFF_SIZE   =(16);

	final char HST_TAGWRDAT_N_DATA1_SIZE  =(HST_TAGWRDAT_N_DATA_SIZE);
	final char HST_TAGWRDAT_N_DATA0_SIZE  =(HST_TAGWRDAT_N_DATA_SIZE);
	final char HST_TAGWRDAT_N_DATA_SHIFT  =(0);
	final char HST_TAGWRDAT_N_OFF_SHIFT   =(HST_TAGWRDAT_N_DATA_SIZE);
	final char HST_TAGWRDAT_N_DATA1_SHIFT =(0);
	final char HST_TAGWRDAT_N_DATA0_SHIFT =(HST_TAGWRDAT_N_DATA_SIZE);
	/**
	 * Base address of the write-data registers; WriteTag sends word i to this address plus i.
	 */
	final char HST_TAGWRDAT_0    =(0xa09);          // LSW of data

	/**
	 * A link counts as open when either btsock or mSerialPort is non-null; every sender except
	 * M100SelectTag (and M100SelectEPC, which goes through it) tests this before writing to
	 * mOutputStream.
	 */
	BluetoothSocket btsock = null;
	public SerialPortFinder mSerialPortFinder = new SerialPortFinder();
	private SerialPort mSerialPort = null;
	public OutputStream mOutputStream;
	private InputStream mInputStream;
	/**
	 * Single reader object; bX6AccessRun must be true before its thread starts, or run returns at
	 * once.
	 */
	X6AccessReadThread X6AccessRead = new X6AccessReadThread();
	int GetAntPowSuccess = 0;

	/**
	 * When true, the reader prints a line as its thread ends.
	 */
	boolean bLogSta = true;
	boolean bAccessRun = false;
	/**
	 * Period in milliseconds for the repeated single inventory, read each time the runnable
	 * reposts itself.
	 */
	private int TIME;
	
	
	/**
	 * The packet is 0x01, 0, the register address low byte then high byte, then the low 32 bits of
	 * value least significant byte first; value 7 to 0x0a01 sends 01 00 01 0A 07 00 00 00. With no
	 * link open nothing is written and no error is raised.
	 */
	public void WriteMACRegister(char registerAddress,long value) throws IOException
	{
		if(btsock != null || mSerialPort != null)
		{
			byte[] reg = charToByte(registerAddress);
			
			// longToByte gives eight bytes least significant first; only indexes 0 to 3 are sent,
			// so bits above 31 are dropped.
			byte[] val = longToByte(value);
			byte[] sendcmd = new byte[8];
			sendcmd[0] = HOST_REG_REQ_ACCESS_WRITE;
			sendcmd[1] = 0;
			sendcmd[2] = reg[1];
			sendcmd[3] = reg[0];
			sendcmd[4] = val[0];
			sendcmd[5] = val[1];
			sendcmd[6] = val[2];
			sendcmd[7] = val[3];
			mOutputStream.write(sendcmd);
		}
		
	}
	
	/**
	 * Writes the access parameters one register at a time and the read command last; pwd goes out
	 * as its low 32 bits. Always returns 0, and no reply is read here.
	 */
	public int ReadTag(byte bank,char offset,char count,long pwd) throws IOException
	{
		WriteMACRegister(HST_TAGACC_DESC_CFG,7);
		WriteMACRegister(HST_TAGACC_BANK,bank);
		WriteMACRegister(HST_TAGACC_PTR,offset);
		WriteMACRegister(HST_TAGACC_CNT,count);
		WriteMACRegister(HST_TAGACC_ACCPWD,pwd);
		
		WriteMACRegister(HST_CMD,CMD_18K6CREAD);
		return 0;
	}
	
	 /**
	  * data must hold at least count words. Each word goes to its own write-data register with its
	  * index in the upper half, before the password and the write command. Always returns 0.
	  */
	 public int WriteTag(byte bank,char offset,byte count,char[] data,long pwd) throws IOException 
	 {
		char i;
		WriteMACRegister(HST_TAGACC_PTR,offset);
		WriteMACRegister(HST_TAGACC_DESC_CFG,7);
		WriteMACRegister(HST_TAGACC_BANK,bank);
		WriteMACRegister(HST_TAGACC_CNT,count);
		WriteMACRegister(HST_TAGWRDAT_SEL,0);
		
		for(i=0;i<count;i++)
		{
			// For i = 1 and data[1] = 0xABCD the value is 0x0001ABCD, written to register 0x0a0a.
			long regValue = (HST_TAGWRDAT_N_DATA(data[i])| HST_TAGWRDAT_N_OFF(i));
			WriteMACRegister((char)(HST_TAGWRDAT_0 + i),regValue);
		}
		
		WriteMACRegister(HST_TAGACC_ACCPWD,pwd);
		WriteMACRegister(HST_CMD,CMD_18K6CWRITE);
		
		return 0;
	 }
	
	/**
	 * Fills up to four bytes least significant first and leaves any further bytes zero; 0x01020304
	 * with length 2 gives {0x04, 0x03}, and with length 6 gives {0x04, 0x03, 0x02, 0x01, 0, 0}.
	 */
	public static byte[] toByteArray(int iSource, int iArrayLen) 
	 {  

			         byte[] bLocalArr = new byte[iArrayLen];  
			         for (int i = 0; (i < 4) && (i < iArrayLen); i++) 
			         {  
			             bLocalArr[i] = (byte) (iSource >> 8 * i & 0xFF);  

			         }  

			         return bLocalArr;  
	 }  

	/**
	 * Reads bytes least significant first as unsigned values, so {0x34, 0x12} gives 0x1234.
	 */
	public static int toInt(byte[] bRefArr) {  

			         int iOutcome = 0;  
			         byte bLoop;  

			         for (int i = 0; i < bRefArr.length; i++) {  
			             bLoop = bRefArr[i];  

			             iOutcome += (bLoop & 0xFF) << (8 * i);  

			         }  

			         return iOutcome;  

			     }  
	
	
    /**
     * Eight bytes, least significant first; the shift keeps the sign, so -1 gives eight 0xFF bytes
     * and 0x0102 gives {0x02, 0x01, 0, 0, 0, 0, 0, 0}.
     */
    public static byte[] longToByte(long number) {
	        long temp = number;
	        byte[] b = new byte[8];
	        for (int i = 0; i < b.length; i++) {
	            b[i] = (byte) (temp & 0xff);
	            temp = temp >> 8;// right shift
	        }
	        return b;
	}
	
	/**
	 * Two bytes, most significant first: 0x0a02 gives {0x0A, 0x02}. The M100 frames rely on this
	 * order for offsets, counts, lengths and power.
	 */
	public static byte[] charToByte(char c) {  
        byte[] b = new byte[2];  
        b[0] = (byte)((c & 0xFF00) >> 8);                                
        b[1] = (byte) (c & 0xFF);  
        return b;  
}  
	
    /**
     * Expects an uppercase digit; a character outside 0-9 and A-F yields -1.
     */
    private static byte  hexCharToByte(char c) {  
        return (byte) "0123456789ABCDEF".indexOf(c);  
    }  
    /**
     * Null or empty input returns null, and callers here then throw NullPointerException when they
     * use it. Two digits form each byte, high nibble first, and an odd trailing digit is dropped,
     * so "1a2b3" gives {0x1A, 0x2B}.
     */
    public static byte[] hexStringToBytes(String hexString) {  
          
        if (hexString == null || hexString.equals("")) {  
            return null;  
        }  
        hexString = hexString.toUpperCase();  
        
        int length = hexString.length() / 2;  
        char[] hexChars = hexString.toCharArray();  
        byte[] d = new byte[length];  

        for (int i = 0; i < length; i++) {  
            int pos = i * 2;  
            d[i] = (byte) ((hexCharToByte(hexChars[pos])<<4) | hexCharToByte(hexChars[pos+1]));  
        }  
        return d;  
    }

	/**
	 * For si from 1 to 31, gives an int with si low one bits, widened to long; si = 4 gives
	 * 0xffffffff >>> 28 = 0xF.
	 */
	public long CREATE_MASK(char si)
	{
			return (0xffffffff >>>(32-(si)));
	}
	/**
	 * Shifts int 1 by sh, then widens it; sh = 15 gives 0x8000.
	 */
	public long  CREATE_1BIT_MASK(char sh)
	{
			return (1<<(sh));
	}
	public long  BIT_FIELD_CREATE(char va,char si,char sh)
	{
			return ((CREATE_MASK(si)&va)<<sh);
	}
	public long BIT_FIELD_MASK(char si,char sh)
	{
			return (CREATE_MASK(si)<<sh);
	}
	/**
	 * Shifts right, then masks: rv = 0x0A50 with si = 4 and sh = 4 gives 0x5.
	 */
	public long BIT_FIELD_EXTRACT(char rv,char si,char sh)
	{
			return((((long) rv)>>(sh))&CREATE_MASK(si));
	}
	public long  REGISTER_TEST_BIT(char rv,char sh)
	{
			return(rv&CREATE_1BIT_MASK(sh));
	}
	public long REGISTER_CLR_BIT(long rv,char sh)
	{
			return (rv &= ~ CREATE_1BIT_MASK(sh));
	}
	public long REGISTER_SET_BIT(long rv,char sh)
	{
			return (rv |= CREATE_1BIT_MASK(sh));
	}
	/**
	 * Java evaluates the left operand first, so the field in rv is cleared before the right
	 * operand ORs the new field into that cleared value; the result is the cleared word plus the
	 * field. rv = 0xFF, va = 0, si = 1, sh = 4 gives 0xEF.
	 */
	public long REGISTER_SET_VALUE(long rv,char va,char si,char sh)
	{
			return (rv &=~BIT_FIELD_MASK(si,sh))
											|(rv |=BIT_FIELD_CREATE(va,si,sh));
	}
	
	public long HST_TAGWRDAT_N_DATA(char va)
	{
			  return (BIT_FIELD_CREATE(va, HST_TAGWRDAT_N_DATA_SIZE, HST_TAGWRDAT_N_DATA_SHIFT));
	}
	public long HST_TAGWRDAT_N_OFF(char va)
	{
			  return (BIT_FIELD_CREATE(va, HST_TAGWRDAT_N_OFF_SIZE,  HST_TAGWRDAT_N_OFF_SHIFT));
	}
	
	
	 /**
	  * Two's-complement negation of the byte sum of uBuff[0] to uBuff[uBuffLen-1], so the sum of
	  * every byte plus the result is 0 modulo 256; {0x01, 0x02} gives 0xFD.
	  */
	 public byte CheckSum(byte[] uBuff,int uBuffLen)
	 {
		 byte uSum = 0;
		
		 for(byte i=0; i<uBuffLen; i++)
		 {
			 uSum = (byte) (uSum + uBuff[i]);
		 }
		 
		 uSum = (byte) (~uSum + 1);
		return uSum;
	 }
	
	 
	 /**
	  * Plain byte sum of uBuff[1] through uBuff[uBuffLen] inclusive, skipping the 0xBB header.
	  * Builders that pass the checksum slot's own index still hold zero there, so it adds nothing;
	  * for StartInvMultiTag with 10000, the bytes 00 27 00 03 22 27 10 sum to 0x83.
	  */
	 public byte CheckSumM100(byte[] uBuff,int uBuffLen)
	 {
		 byte uSum = 0;
		
		 for(byte i=1; i<=uBuffLen; i++)
		 {
			 uSum = (byte) (uSum + uBuff[i]);
		 }
	
        return uSum;
	 }
	 
	
    /**
     * Opens a port only when none is open; a second call returns null and keeps the existing port.
     * An empty path or a baud rate of -1 throws InvalidParameterException. The reader starts only
     * for devtype 1, so other values leave the link with no reader.
     */
    public SerialPort M100_OpenSerialPort(String path,int baudrate,int devtype) throws SecurityException, IOException, InvalidParameterException
    {
           /* Open the serial port */ 
        if(mSerialPort == null)
        {
				if (path.length() == 0 || baudrate == -1) 
				{
					throw new InvalidParameterException();
				}
				mSerialPort = new SerialPort(new File(path), baudrate, 0);
    			mOutputStream = mSerialPort.getOutputStream();
    			mInputStream =  mSerialPort.getInputStream();
    			// Both flags are set before the thread starts, since run exits at once while
    			// bX6AccessRun is false.
    			bAccessRun = true;
    			X6AccessRead.bX6AccessRun = true;
    			if (1 == devtype)
    			{
    				new Thread(X6AccessRead).start();  //open Thread
    			}
        }
        else
        {
        	return null;
        }
              
        return mSerialPort;
    }

    /**
     * Returns -1 when no port is open, otherwise 0 after stopping the reader and closing both
     * streams and the port.
     */
    public int M100_CloseSerialPort() throws IOException
    {
         int result = -1;

        if (mSerialPort != null) 
        {
                //if you wanna close the Serialport,you should stop the Thread first
    		bAccessRun = false;
    		X6AccessRead.stopMe();
                
                mOutputStream.close();
                mInputStream.close();
                mSerialPort.close();
                mSerialPort = null;
                result = 0;
         } 
        
       return result;
    }
    
    
    /**
     * Stores a socket only when none is set, and returns -1 otherwise. Devtype 0 and 1 both start
     * the reader. Any other devtype returns -1, but by then the socket and its streams are already
     * stored, so later sends work and a repeat call also returns -1.
     */
    public int M100_SetBluetoothSocket(BluetoothSocket btsockin,int devtype) throws IOException
    {
    	int result = -1;
        if(btsock == null)
        {
    		btsock = btsockin;
    		
    		bAccessRun = true;
    		X6AccessRead.bX6AccessRun = true;
    		mOutputStream = btsockin.getOutputStream();
			mInputStream =  btsockin.getInputStream();
			
    		if(0 == devtype)
    		{
    			new Thread(X6AccessRead).start();  //open Thread
    		}
    		else if (1 == devtype)
    		{
    			new Thread(X6AccessRead).start();  //open Thread
    		}
    		else
    		{
    			return -1;
    		}
    		result = 0;
    	}
        return result;
    }
    
    /**
     * Uses the same order as M100_CloseSerialPort: stop the reader, close both streams, then the
     * socket; returns -1 when no socket is set.
     */
    public int M100_CloseBluetoothSocket() throws IOException
    {
         int result = -1;

        if (btsock != null) 
        {
    		bAccessRun = false;
    		X6AccessRead.stopMe();

		    mOutputStream.close();
		    mInputStream.close();
		    btsock.close();
		    btsock = null;
		    result = 0;
         } 
        
       return result;
    }
    

    /**
     * Fixed request: 0xBB, type 0, command 0x03, length 00 01, one payload byte 0, checksum 0x04
     * (the sum of 00 03 00 01 00) and end byte 0x7E. The reader turns a type-1 reply with command
     * 0x03 into version strings.
     */
    public void M100ReadFirmwareVersion() throws IOException
    {
    	if(btsock != null || mSerialPort != null)
    	{
	    	byte[] sendcmd = new byte[8];
	    	sendcmd[0] = (byte) 0xBB;
	    	sendcmd[1] = 0x00;
	    	sendcmd[2] = 0x03;
	    	sendcmd[3] = 0x00;
	    	sendcmd[4] = 0x01;
	    	sendcmd[5] = 0x00;
	    	sendcmd[6] = 0x04;
	    	sendcmd[7] = 0x7e;
	    	    	
	    	mOutputStream.write(sendcmd);
    	}
    	
    }
    
    /**
     * Fixed zero-length frame; its checksum 0x22 equals the command byte, since the other summed
     * bytes are zero.
     */
    public void M100InvOnceTag() throws IOException
    {
    	System.out.println("M100 Send cmd InvOnceTag");
    	if(btsock != null || mSerialPort != null)
    	{
	    	byte[] sendcmd = new byte[7];
	    	sendcmd[0] = (byte) 0xBB;
	    	sendcmd[1] = 0x00;
	    	sendcmd[2] = 0x22;
	    	sendcmd[3] = 0x00;
	    	sendcmd[4] = 0x00;
	    	sendcmd[5] = 0x22;
	    	sendcmd[6] = 0x7e;
	    	
	    	mOutputStream.write(sendcmd);
	    	System.out.println("M100 Send cmd InvOnceTag successful~!!");
    	}
    	else
    	{
    		System.out.println("M100 Send cmd InvOnceTag fail~!!");
    	}
    }
    
    public void M100StartInvMultiTag(char NumOfTimes) throws IOException
    {
    	System.out.println("M100 Send cmd StartInvMultiTag");
    	if(btsock != null || mSerialPort != null)
    	{
    		// NumOfTimes goes out big-endian after payload byte 0x22; for 10000 (0x2710) the
    		// payload is 22 27 10 and the checksum 0x83.
    		byte[] NumTemp = charToByte(NumOfTimes);
    		
	    	byte[] sendcmd = new byte[10];
	    	sendcmd[0] = (byte) 0xBB;
	    	sendcmd[1] = 0x00;
	    	sendcmd[2] = 0x27;
	    	sendcmd[3] = 0x00;
	    	sendcmd[4] = 0x03;
	    	sendcmd[5] = 0x22;
	    	sendcmd[6] = NumTemp[0];
	    	sendcmd[7] = NumTemp[1];
	    	sendcmd[8] = CheckSumM100(sendcmd,sendcmd.length-2);
	    	sendcmd[9] = 0x7e;
	    	
	    	mOutputStream.write(sendcmd);
	    	System.out.println("M100 Send cmd StartInvMultiTag successful~!!");
    	}
    	else
    	{
    		System.out.println("M100 Send cmd StartInvMultiTag fail~!!");
    	}
    }
    
    /**
     * Fixed zero-length frame; as with the single inventory, the checksum equals the command byte
     * 0x28.
     */
    public void M100StopInvMultiTag() throws IOException
    {
    	System.out.println("M100 Send cmd StopInvMultiTag");
    	if(btsock != null || mSerialPort != null)
    	{
	    	byte[] sendcmd = new byte[7];
	    	sendcmd[0] = (byte) 0xBB;
	    	sendcmd[1] = 0x00;
	    	sendcmd[2] = 0x28;
	    	sendcmd[3] = 0x00;
	    	sendcmd[4] = 0x00;
	    	sendcmd[5] = 0x28;
	    	sendcmd[6] = 0x7e;
	    	
	    	mOutputStream.write(sendcmd);
	    	System.out.println("M100 Send cmd StopInvMultiTag successful~!!");
    	}
    	else
    	{
    		System.out.println("M100 Send cmd StopInvMultiTag fail~!!");
    	}
    }
    
    /**
     * password must hold at least four bytes, sent as given. The payload length is fixed at 9:
     * password, bank, then offset and count big-endian.
     */
    public void M100ReadTag(byte bank,char offset,char count,byte[] password) throws IOException
    {
    	if(btsock != null || mSerialPort != null)
    	{
	    	byte[] sendcmd = new byte[16];
	    	byte[] offset_t = charToByte(offset);
	    	byte[] count_t = charToByte(count);
	    	
	    	sendcmd[0] = (byte) 0xBB;
	    	sendcmd[1] = 0x00;
	    	sendcmd[2] = 0x39;
	    	sendcmd[3] = 0x00;
	    	sendcmd[4] = 0x09;
	    	sendcmd[5] = password[0];
	    	sendcmd[6] = password[1];
	    	sendcmd[7] = password[2];
	    	sendcmd[8] = password[3];
	    	sendcmd[9] = bank;
	    	sendcmd[10] = offset_t[0];
	    	sendcmd[11] = offset_t[1];
	    	sendcmd[12] = count_t[0];
	    	sendcmd[13] = count_t[1];
	    	sendcmd[14] = CheckSumM100(sendcmd,sendcmd.length-2);
	    	sendcmd[15] = 0x7e;
	    	
	    	mOutputStream.write(sendcmd);
	    	System.out.println("M100 Send cmd ReadTag successful~!!");
    	}
    	
    }
    
    /**
     * The frame length is 16 + 2*count and the payload length is 9 + 2*count, so data must hold at
     * least 2*count bytes; count = 6 gives a 28-byte frame with payload length 0x15.
     */
    public void M100WriteTag(byte bank,char offset,char count,byte[] data,byte[] password) throws IOException
    {
    	if(btsock != null || mSerialPort != null)
    	{
	    	byte[] sendcmd = new byte[16+count*2];
	    	byte[] offset_t = charToByte(offset);
	    	byte[] count_t = charToByte(count);
	    	int i = 0;
    		char PL = (char) (9+count*2);
    		byte[] PL_t = charToByte(PL);
    		
	    	sendcmd[0] = (byte) 0xBB;
	    	sendcmd[1] = 0x00;
	    	sendcmd[2] = 0x49;
	    	sendcmd[3] = PL_t[0];
	    	sendcmd[4] = PL_t[1];
	    	sendcmd[5] = password[0];
	    	sendcmd[6] = password[1];
	    	sendcmd[7] = password[2];
	    	sendcmd[8] = password[3];
	    	sendcmd[9] = bank;
	    	sendcmd[10] = offset_t[0];
	    	sendcmd[11] = offset_t[1];
	    	sendcmd[12] = count_t[0];
	    	sendcmd[13] = count_t[1];
	    	for(i=0;i<count*2;i++)
	    	{
	    		sendcmd[14+i] = data[i];
	    	}
	    	// After the loop i equals 2*count, so the checksum covers indexes 1 to 13+i, up to the
	    	// last data byte, and lands at 14+i with 0x7E after it.
	    	sendcmd[14+i] = CheckSumM100(sendcmd,14+i-1);
	    	sendcmd[15+i] = 0x7e;
	    	
	    	mOutputStream.write(sendcmd);
	    	System.out.println("M100 Send cmd WriteTag successful~!!");
    	}
    	
    }
    
    /**
     * A length mismatch only prints and returns; count = 6 needs a 24-digit EPC. The password
     * string must give at least four bytes, and bank 1 is passed to M100WriteTag.
     */
    public void M100WriteTagEPC(char offset,char count,String Hexstr_epc,String Hexstr_pw) throws IOException
    {
    	// count is in 16-bit words: two bytes, four hex digits each
    	if(count*4 != Hexstr_epc.length())
    	{
    		System.out.println("count not match Hexstr_epc length!!");
    		return;
    	}
    	if(btsock != null || mSerialPort != null)
    	{
    		byte[] epcarray = hexStringToBytes(Hexstr_epc);
    		
    		byte[] passw = hexStringToBytes(Hexstr_pw);
    		
    		M100WriteTag((byte)1,offset,count,epcarray,passw);
    		System.out.println("M100 Send cmd WriteTagEPC successful~!!");
    	}
    }
    
    
    /**
     * Does not check for an open link, so mOutputStream must already be set. The payload is fixed
     * at 19 bytes (0x13): parameter byte, 4-byte pointer, bit length, truncate flag and 12 mask
     * bytes. So length/8 may be at most 12, and shorter masks leave zeros.
     */
    public void M100SelectTag(byte target,byte action,byte membank,byte[] pointer,byte length,byte truncate,byte[] mask) throws IOException
    {
    	byte[] sendcmd = new byte[26];
    	// length / 8 truncates, so length 100 still expects 12 mask bytes.
    	if(length/8 != mask.length)
    	{
    		System.out.println("M100 Select Cmd Mask length error~!");
    		return;
    	}
    	byte selParam = 0;
    	// target goes into bits 5 and up, action into bits 2 and up, and membank into the low
    	// bits; target 4, action 2 and membank 3 give 0x8B.
    	selParam |= (target << 5);
    	selParam |= (action << 2);
    	selParam |= membank;
    	
    	sendcmd[0] = (byte) 0xBB;
    	sendcmd[1] = 0x00;
    	sendcmd[2] = 0x0c;
    	sendcmd[3] = 0x00;
    	sendcmd[4] = 0x13;
    	sendcmd[5] = selParam;
    	sendcmd[6] = pointer[0];
    	sendcmd[7] = pointer[1];
    	sendcmd[8] = pointer[2];
    	sendcmd[9] = pointer[3];
    	sendcmd[10] = length;
    	sendcmd[11] = truncate;
    	for(int i=0;i<length/8;i++)
    	{
    		sendcmd[12+i] = mask[i];
    	}
    	// The checksum always covers indexes 1 to 23, including unused mask bytes.
    	sendcmd[24] = CheckSumM100(sendcmd,23);
    	sendcmd[25] = 0x7e;
    	
    	mOutputStream.write(sendcmd);
    	
    	for(int j=0; j<sendcmd.length; j++)
    	{
    		String temp = String.format("sendcmd["+j+"]"+"%1$02x", sendcmd[j]);
    		System.out.println("Select Cmd sendcmd"+temp);
    	}
    	System.out.println("M100 Send Select Cmd successful~!!");
    }
    
    /**
     * The mask covers 96 bits from bit pointer 0x20 (32) of membank 1, so epc must be 24 hex
     * digits; otherwise M100SelectTag reports a mask length error. target, action and truncate are
     * 0.
     */
    public void M100SelectEPC(String epc) throws IOException
    {
    	byte[] epcarray = hexStringToBytes(epc);
    	
    	byte[] pointer = new byte[4];
    	pointer[0] = 0;
    	pointer[1] = 0;
    	pointer[2] = 0;
    	pointer[3] = 0x20;
    	M100SelectTag((byte)0,(byte)0,(byte)1,pointer,(byte)96,(byte)0,epcarray);
    }
    
    
    public void M100SetDevAntPow(char pow) throws IOException
    {
    	System.out.println("M100 Send cmd SetDevAntPow");
    	if(btsock != null || mSerialPort != null)
    	{
    		// pow goes out big-endian; 2000 (0x07D0) gives payload 07 D0 and checksum 0x8F.
    		byte[] NumTemp = charToByte(pow);
    		
	    	byte[] sendcmd = new byte[9];
	    	sendcmd[0] = (byte) 0xBB;
	    	sendcmd[1] = 0x00;
	    	sendcmd[2] = (byte) 0xb6;
	    	sendcmd[3] = 0x00;
	    	sendcmd[4] = 0x02;
	    	sendcmd[5] = NumTemp[0];
	    	sendcmd[6] = NumTemp[1];
	    	sendcmd[7] = CheckSumM100(sendcmd,sendcmd.length-2);
	    	sendcmd[8] = 0x7e;
	    	
	    	mOutputStream.write(sendcmd);
	    	System.out.println("M100 Send cmd SetDevAntPow successful~!!");
	    	// Builds a space-separated hex dump of the sent frame for the log line below.
	    	String s = "";
			for (int i = 0; i < sendcmd.length; i++) 
			{
				s += String.format("%1$02x ", sendcmd[i]);
			}
	    	System.out.println("M100 Send cmd M100SetDevAntPow successful~!!"+s);
    	}
    	else
    	{
    		System.out.println("M100 Send cmd SetDevAntPow fail~!!");
    	}
    }
    
    /**
     * The first send comes TIME ms after this call, and then the runnable repeats itself. Calling
     * it again while running adds a second repeat chain; removeCallbacks in M100StopInvTag drops
     * every pending post of the runnable.
     */
    public void M100StartInvTag(int timeinterval) throws IOException
    {
    	TIME = timeinterval;
    	handler.postDelayed(runnable, TIME);
    }
    
    public void M100StopInvTag() throws IOException
    {
    	handler.removeCallbacks(runnable);
    }
    
    
    /**
     * Must be called before the reader receives a complete frame: the reader posts to this handler
     * without a null check, and the NullPointerException that follows is not caught there, so its
     * thread would end.
     */
    public void M100SetMessageHandler(Handler handler)
    {
    	X6AccessRead.SetX6AccessReadThreadMsgHandle(handler);
    }
    
    /**
     * The no-argument constructor binds to the Looper of the thread creating this object, so the
     * object must be built on a thread that has one, such as the main thread.
     */
    Handler handler = new Handler();
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try{
				// Reposting before sending keeps the chain alive even when M100InvOnceTag throws.
				handler.postDelayed(this, TIME);
				System.out.println("do...");
				M100InvOnceTag();
			}catch(Exception e){
				e.printStackTrace();
				System.out.println("exception...");
			}
		}
	};
    
	
	/**
	 * Reads frames from mInputStream on its own thread, resyncing on the 0xBB start byte, and
	 * reports parsed frames to X6inhandler. It stops when bX6AccessRun is cleared, or when a read
	 * fails or meets the end of the stream.
	 */
	public class X6AccessReadThread implements Runnable 
	{
				Handler X6inhandler;
				byte msgtype;
				int notag = 0;
				/**
				 * Volatile because these are shared between the reader thread and the threads that
				 * start and stop it.
				 */
				private volatile boolean bX6AccessRun;
				private volatile Thread mReadThread;
				public void SetX6AccessReadThreadMsgHandle(Handler handler)
				{
					X6inhandler = handler;
				}
				
				/**
				 * Clears the flag the loops check and interrupts the reader thread if it has
				 * started; the loop sees the cleared flag at its next check.
				 */
				public void stopMe()
				{
					bX6AccessRun = false;
					if (mReadThread != null)
					{
						mReadThread.interrupt();
					}
				}
				
				// a read that meets the end of the stream throws, as a failed read does
				private int readStream(byte[] buffer, int offset, int count) throws IOException
				{
					// InputStream.read blocks until it has at least one byte, so the result is 1
					// or more, or -1 at the end of the stream.
					int n = mInputStream.read(buffer, offset, count);
					if (n < 0)
					{
						throw new EOFException();
					}
					return n;
				}
				
				public void MsgType(byte type)
				{
					msgtype = type;
				}
				
				public void run()
				{
					// Stored so stopMe can interrupt this thread.
					mReadThread = Thread.currentThread();
					while (bX6AccessRun)
					{
						try {
							// one frame per pass while the thread runs; a read failure leaves this loop
							while(bX6AccessRun)
							{
							// Each frame starts with a fresh 50-byte buffer, which caps an
							// accepted frame at 50 bytes.
							int readCount = 0;
							byte[] buffer = new byte[50];
							int index = 0;
					
							// Stays here only while nothing is held: a non-0xBB first byte resets
							// readCount to 0 and reads again, while any frame that got past its
							// first byte, handled or not, leaves readCount above 0 and ends the
							// pass.
							while(readCount < 1)
							{
								readCount += readStream(buffer, readCount, 1-readCount);
								System.out.println("M100 First byte =  " + buffer[0]);
								if((byte)0xbb == buffer[0])
								{
									readCount += readStream(buffer, readCount, 2-readCount);
									// Type byte 0x02 leads to the inventory branch and 0x01 to the
									// reply branch; any other type ends the pass, and the bytes
									// read so far are dropped.
									if((readCount == 2) && ((byte)0xbb == buffer[0]) && (buffer[1] == 0x02))
									{
										readCount += readStream(buffer, readCount, 3-readCount);
										// Only command 0x22 of type 0x02 is parsed; other commands
										// are dropped after three bytes, and the rest of their
										// frame is discarded by the 0xBB search.
										if((readCount == 3) && ((byte)0xbb == buffer[0]) && (buffer[1] == 0x02) && (0x22 == buffer[2]))
										{	
											while(readCount < 5)
											{
												readCount +=  readStream(buffer, readCount, 5-readCount);
											}
											// Payload length, big-endian in bytes 3 and 4.
											int M100Lenth = ((buffer[3] & 0xFF) << 8) | (buffer[4] & 0xFF);
											// For a 17-byte payload allbyte is 24, with the
											// checksum at index 22 and 0x7E at 23.
											int allbyte = M100Lenth+2+readCount;	// header + payload + checksum + end byte
											// A length under 5 would make the data array below
											// negative in size, and frames over 50 bytes would
											// overflow the buffer; such a header is dropped and
											// the search for 0xBB restarts with the next byte.
											if(M100Lenth < 5 || allbyte > buffer.length)
											{
												readCount = 0;
												continue;
											}
											while(readCount < allbyte)
											{
												readCount += readStream(buffer, readCount, allbyte-readCount);
												System.out.println("readCount="+readCount);
											}
											// A frame whose last byte is not 0x7E is dropped
											// without a message.
											if((buffer[0] == (byte)0xbb) && (buffer[allbyte-1] == 0x7e))
											{
												
									    		for(int ii=0; ii<allbyte; ii++)
									    		{
									    			String byteHex = String.format("%1$02x ", buffer[ii]);
									    			System.out.println("buffer["+ii+"] = "+byteHex);
									    		}
									    		
									    		// The checksum covers bytes 1 to allbyte-3, from the
									    		// type byte through the last payload byte, and is
									    		// compared with the byte at allbyte-2.
									    		if(CheckSumM100(buffer,allbyte-3) == buffer[allbyte-2])
									    		{
									    			String epcHex = "";
									    			int ii=0;
									    			index = M100Lenth;
									    			if(index<0)
									    			{
									    				break;
									    			}
									    			
									    			// Takes payload length minus 5 bytes from index 8,
									    			// so the first three and last two payload bytes are
									    			// left out: a 17-byte payload yields 12 bytes,
									    			// buffer[8] to buffer[19].
									    			byte[] msgdata = new byte[index-5];
									    			
											    	for(ii=0; ii<index-5; ii++)
											    	{
											    		epcHex += String.format("%1$02x ", buffer[8+ii]);
											    		msgdata[ii] = buffer[8+ii];
											    	}
											    	System.out.println(epcHex);
											    	// The Bundle carries the same bytes twice: as a
											    	// space-separated hex string under "InvData" and raw
											    	// under "InvDatabyte".
											    	Bundle data = new Bundle();
											    	data.putString("InvData", epcHex);
											    	data.putByteArray("InvDatabyte", msgdata);
											    	Message msg = new Message();
											    	msg.setData(data);
											    	msg.what = MSG_M100DATARESP_INV;
											    	X6inhandler.sendMessage(msg);
									    		}
											}
										}
									}
									else if((readCount == 2) && ((byte)0xbb == buffer[0]) && (buffer[1] == 0x01))
									{
										readCount += readStream(buffer, readCount, 3-readCount);
										// Type 0x01 with command 0x03 is parsed as a version
										// reply. Commands 0xFF, 0xB7 and any other are read only
										// to their third byte, and the rest of that frame stays in
										// the stream, where the 0xBB search discards it.
										if((readCount == 3) && ((byte)0xbb == buffer[0]) && (buffer[1] == 0x01) && (0x03 == buffer[2]))
										{	
											while(readCount < 5)
											{
												readCount +=  readStream(buffer, readCount, 5-readCount);
											}
											int M100Lenth = ((buffer[3] & 0xFF) << 8) | (buffer[4] & 0xFF);
											int allbyte = M100Lenth+2+readCount;	// header + payload + checksum + end byte
											// Only the buffer bound is checked here; there is no
											// minimum payload length.
											if(allbyte > buffer.length)
											{
												readCount = 0;
												continue;
											}
											while(readCount < allbyte)
											{
												readCount += readStream(buffer, readCount, allbyte-readCount);
												System.out.println("readCount="+readCount);
											}
											if((buffer[0] == (byte)0xbb) && (buffer[allbyte-1] == 0x7e))
											{
												
									    		for(int ii=0; ii<allbyte; ii++)
									    		{
									    			String byteHex = String.format("%1$02x ", buffer[ii]);
									    			System.out.println("buffer["+ii+"] = "+byteHex);
									    		}
									    		
									    		if(CheckSumM100(buffer,allbyte-3) == buffer[allbyte-2])
									    		{
									    			String SWver = "";
									    			String HWver = "";
									    			int ii=0;
									    			index = M100Lenth;
									    			if(index<0)
									    			{
									    				break;
									    			}
									    			// The first payload byte becomes the two-digit hex
									    			// hardware string, and the next
									    			// payload-length-minus-1 bytes from index 6 are read
									    			// as characters; a 4-byte payload gives one hex byte
									    			// and three characters.
									    			HWver = String.format("%1$02x",buffer[5]);
									    			System.out.println("HardWareVer="+HWver);
									    			for(ii=0; ii<index-1; ii++)
									    			{
									    				SWver += String.format("%c", buffer[6+ii]);
									    			}
									    			System.out.println("SoftWareVer="+SWver);
											    	Bundle data = new Bundle();
											    	data.putString("SWver",SWver);
											    	data.putString("HWver",HWver);
											    	Message msg = new Message();
											    	msg.setData(data);
											    	// Posted with both strings, under "SWver" and
											    	// "HWver".
											    	msg.what = MSG_M100CMDRESP;
											    	X6inhandler.sendMessage(msg);
									    		}
											}
										}
										else if((readCount == 3) && ((byte)0xbb == buffer[0]) && (buffer[1] == 0x01) && ((byte)0xff == buffer[2]))
										{
											// ignored
										}
										else if((readCount == 3) && ((byte)0xbb == buffer[0]) && (buffer[1] == 0x01) && ((byte)0xb7 == buffer[2]))
										{
											// ignored
										}
										else if((readCount == 3) && ((byte)0xbb == buffer[0]) && (buffer[1] == 0x01))
										{
											byte errorCode = buffer[2];
										}
									}
								}	
								else{
									// Any byte other than 0xBB is discarded here while the loop
									// hunts for a frame start.
									readCount = 0;
								}
							}
							}
						} 	
						catch (IOException e) 
						{
							// the stream has ended or failed: the thread ends
							break;
						}
						
					}
					// Reached when the flag is cleared, or after a read failure or the end of the
					// stream ends the loop.
					if(bLogSta)
					{
						System.out.println("X6 Access ReadThread" + " run over");
					}
					
				}
	}
	
}
