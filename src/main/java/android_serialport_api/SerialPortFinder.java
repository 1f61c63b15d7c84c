package android_serialport_api;

// Held by M100_RFID_API.mSerialPortFinder; the library calls none of its members.
public class SerialPortFinder
{
}
