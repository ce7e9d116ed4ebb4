/*
 * Holds a mode, a pitch value and PCM bytes copied from the caller's array at construction, so
 * later changes to that array do not reach it.
 */
package net.ixnenex.audio;

public class PcmData {
	private int mMode;
	private int mPitchValue;
	private byte[] mData;

	public PcmData(int mode, int PV, byte[] data){
		mMode = mode;
		mPitchValue = PV;
		mData = new byte[data.length];
		System.arraycopy(data, 0, mData, 0, data.length);
	}

	public int GetMode(){
		return mMode;
	}

	public int GetPitchValue(){
		return mPitchValue;
	}

	/**
	 * Returns the held array itself, so writes by the caller change this object's data.
	 */
	public byte[] GetData(){
		return mData;
	}

	public PcmData Clone(){
		byte[] dataClone = new byte[mData.length];
		System.arraycopy(mData, 0, dataClone, 0, mData.length);
		return new PcmData(mMode, mPitchValue, dataClone);
	}

}
