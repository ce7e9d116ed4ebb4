/*
 * Reaches the platform's android.media.AudioSystem class through reflection to read and change
 * output device connection state and forced routing. The constructor loads that class once into
 * mAudioSystem, and every later call looks up a static method or int constant on it by name.
 * Device names are passed as strings equal to the platform's field names, and getConstantValue
 * turns each one into the int the platform methods expect. Failures are printed and turned into
 * false or the -999 sentinel instead of being thrown.
 */
package net.ixnenex.audio;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AudioSystem {

	/**
	 * Each value equals its own name because getConstantValue uses the string as a field name on
	 * the platform class; a changed spelling makes the lookup fail and yields -999.
	 */
	public static final String DEVICE_OUT_EARPIECE                  = "DEVICE_OUT_EARPIECE";
	public static final String DEVICE_OUT_SPEAKER                   = "DEVICE_OUT_SPEAKER";
	public static final String DEVICE_OUT_WIRED_HEADSET             = "DEVICE_OUT_WIRED_HEADSET";
	public static final String DEVICE_OUT_WIRED_HEADPHONE           = "DEVICE_OUT_WIRED_HEADPHONE";
	public static final String DEVICE_OUT_BLUETOOTH_SCO             = "DEVICE_OUT_BLUETOOTH_SCO";
	public static final String DEVICE_OUT_BLUETOOTH_SCO_HEADSET     = "DEVICE_OUT_BLUETOOTH_SCO_HEADSET";
	public static final String DEVICE_OUT_BLUETOOTH_SCO_CARKIT      = "DEVICE_OUT_BLUETOOTH_SCO_CARKIT";
	public static final String DEVICE_OUT_BLUETOOTH_A2DP            = "DEVICE_OUT_BLUETOOTH_A2DP";
	public static final String DEVICE_OUT_BLUETOOTH_A2DP_HEADPHONES = "DEVICE_OUT_BLUETOOTH_A2DP_HEADPHONES";
	public static final String DEVICE_OUT_BLUETOOTH_A2DP_SPEAKER    = "DEVICE_OUT_BLUETOOTH_A2DP_SPEAKER";
	public static final String DEVICE_OUT_AUX_DIGITAL               = "DEVICE_OUT_AUX_DIGITAL";
	public static final String DEVICE_OUT_HDMI                  = "DEVICE_OUT_HDMI";
	public static final String DEVICE_OUT_DGTL_DOCK_HEADSET         = "DEVICE_OUT_DGTL_DOCK_HEADSET";
	public static final String DEVICE_OUT_USB_ACCESSORY             = "DEVICE_OUT_USB_ACCESSORY";
	public static final String DEVICE_OUT_USB_DEVICE                = "DEVICE_OUT_USB_DEVICE";
	public static final String DEVICE_OUT_REMOTE_SUBMIX             = "DEVICE_OUT_REMOTE_SUBMIX";
	public static final String DEVICE_OUT_TELEPHONY_TX              = "DEVICE_OUT_TELEPHONY_TX";
	public static final String DEVICE_OUT_LINE                      = "DEVICE_OUT_LINE";
	public static final String DEVICE_OUT_HDMI_ARC              = "DEVICE_OUT_HDMI_ARC";
	public static final String DEVICE_OUT_SPDIF                     = "DEVICE_OUT_SPDIF";
	public static final String DEVICE_OUT_FM                        = "DEVICE_OUT_FM";
	public static final String DEVICE_OUT_AUX_LINE                  = "DEVICE_OUT_AUX_LINE";
	public static final String DEVICE_OUT_ANLG_DOCK_HEADSET         = "DEVICE_OUT_ANLG_DOCK_HEADSET";

	// device categories used for setForceUse()
	public static final int FORCE_NONE                 = 0;
	public static final int FORCE_SPEAKER              = 1;
	public static final int FORCE_HEADPHONES           = 2;
	public static final int FORCE_BT_SCO               = 3;
	public static final int FORCE_BT_A2DP              = 4;
	public static final int FORCE_WIRED_ACCESSORY      = 5;
	public static final int FORCE_BT_CAR_DOCK          = 6;
	public static final int FORCE_BT_DESK_DOCK         = 7;
	public static final int FORCE_ANALOG_DOCK          = 8;
	public static final int FORCE_DIGITAL_DOCK         = 9;
	public static final int FORCE_NO_BT_A2DP           = 10;
	public static final int FORCE_SYSTEM_ENFORCED      = 11;
	public static final int FORCE_HDMI_SYSTEM_AUDIO_ENFORCED = 12;
	/**
	 * An alias, so passing FORCE_DEFAULT is the same as passing FORCE_NONE, which is 0.
	 */
	public static final int FORCE_DEFAULT              = FORCE_NONE;

	/**
	 * Returned by getConstantValue and setDeviceConnectionState when lookup or invocation throws;
	 * a -999 from getConstantValue is still passed on to the platform as a device value rather
	 * than stopping the call.
	 */
	private static final int REFLECTION_ERROR = -999;

	/**
	 * 13 matches the count of FORCE_ values, 0 through 12.
	 */
	private static final int NUM_FORCE_CONFIG = 13;

	/**
	 * Stays null if the class cannot be loaded; every method then reaches its catch block through
	 * a NullPointerException.
	 */
	Class<?> mAudioSystem;

	public AudioSystem(){
		try {
			mAudioSystem = Class
					.forName("android.media.AudioSystem");
		} catch (ClassNotFoundException e) {
            e.printStackTrace();
		}
	}
	public boolean IsConnectedHeadSet(){
		return getDeviceConnectionState(DEVICE_OUT_WIRED_HEADSET);
	}
	public boolean IsConnectedHeadPhone(){
		return getDeviceConnectionState(DEVICE_OUT_WIRED_HEADPHONE);
	}
	/**
	 * Checks the A2DP output constant, not either SCO one.
	 */
	public boolean IsConnectedBluetoothHeadSet(){
		return getDeviceConnectionState(DEVICE_OUT_BLUETOOTH_A2DP);
	}
	/**
	 * Invokes the platform's static getDeviceConnectionState(int, String) with the device's
	 * constant and an empty address, and returns true only when it answers 1; any reflective
	 * failure gives false.
	 */
	public boolean getDeviceConnectionState(String deviceName){
		int deviceState = 0;

		try {
			Class<?>[] paramTypesGet = { Integer.TYPE, String.class };
			Method main = mAudioSystem.getMethod("getDeviceConnectionState", paramTypesGet);
			// The receiver argument is ignored for a static method, so passing the Class object
			// works.
			deviceState = (Integer) main.invoke(mAudioSystem, getConstantValue(deviceName), "");
		} catch (Exception e) {
            e.printStackTrace();
			return false;
		}
		// 1 means the device is available
		return (deviceState == 1);
	}

	/**
	 * The Boolean is unboxed, so null throws NullPointerException here.
	 */
	public void setSpeakerOn(Boolean isSpeaker) {
		if (isSpeaker) {
			forceSpeakerMedia();
		}
		else {
			forceWiredHeadphonesMedia();
		}
	}

	/**
	 * The object passed to f.get is ignored for a static field; a missing field, or one whose
	 * value is not an Integer, lands in the catch and returns -999.
	 */
	private int getConstantValue(String fieldName) {
		try {
			Field f = mAudioSystem.getDeclaredField(fieldName);
			return (Integer) f.get(int.class);
		} catch (Exception e) {
            e.printStackTrace();
			return REFLECTION_ERROR;
		}
	}

	/**
	 * Returns the platform's int result, or -999 when lookup or invocation throws; the initial -1
	 * is overwritten on both paths.
	 */
	private int setDeviceConnectionState(int device, int state, String deviceAddress){
		int result = -1;
		try {
			Class<?>[] paramTypesGet = { Integer.TYPE, Integer.TYPE, String.class };
			Method main = mAudioSystem.getMethod("setDeviceConnectionState", paramTypesGet);
			result = (Integer) main.invoke(mAudioSystem, device, state, deviceAddress);
		} catch (Exception e) {
            e.printStackTrace();
			result = REFLECTION_ERROR;
		}
		return result;
	}

	private int setDeviceConnectionState(String device, Boolean isConnected){
		// 1 = available, 0 = unavailable
		int constState = isConnected ? 1 : 0;
		return setDeviceConnectionState(getConstantValue(device), constState, "");
	}

	private void forceWiredHeadphonesMedia(){
		setDeviceConnectionState(DEVICE_OUT_WIRED_HEADPHONE, true);
		setDeviceConnectionState(DEVICE_OUT_SPEAKER, false);
	}

	/**
	 * The speaker is marked available first and again last, after headphones are marked
	 * unavailable, with the earpiece marked available in between.
	 */
	private void forceSpeakerMedia() {
		setDeviceConnectionState(DEVICE_OUT_SPEAKER, true);
		setDeviceConnectionState(DEVICE_OUT_EARPIECE, true);
		setDeviceConnectionState(DEVICE_OUT_WIRED_HEADPHONE, false);
		setDeviceConnectionState(DEVICE_OUT_SPEAKER, true);
	}

	/**
	 * The returned Integer is unboxed and dropped; any failure, including a missing method, is
	 * only printed.
	 */
	public void setForceUse(int audioCategory) {
		try {
			Class<?>[] paramTypesGet = {Integer.TYPE, Integer.TYPE};
			Method main = mAudioSystem.getMethod("setForceUse", paramTypesGet);
			// The first argument is fixed at 1, so callers choose only the category, one of the
			// FORCE_ values.
			int reason = 1;
			((Integer) main.invoke(mAudioSystem, reason, audioCategory)).intValue();
		} catch (Exception e) {
            e.printStackTrace();
		}

	}
}
