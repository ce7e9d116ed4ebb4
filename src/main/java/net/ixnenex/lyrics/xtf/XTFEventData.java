package net.ixnenex.lyrics.xtf;

/**
 * Holds one 5-byte XTF event: its 1-byte ID and its 4-byte time, fixed at construction.
 */
public class XTFEventData 
{
	private byte mEventDataID;
	private int mEventTime;
	
	public XTFEventData(byte eventID, int eventTime)
	{
		mEventDataID = eventID;
		mEventTime = eventTime;
	}
	
	public byte GetEventID()
	{
		return mEventDataID;
	}
	
	public int GetEventTime()
	{
		return mEventTime;
	}
}
