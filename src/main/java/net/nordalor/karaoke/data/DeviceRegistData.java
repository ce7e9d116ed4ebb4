/*
 * Describes one registered device read from a server JSON object: its UUID, type, model name and
 * registration date. Each of the four keys is required. The date is the only value that a getter
 * converts on read.
 */
package net.nordalor.karaoke.data;

import com.google.gson.JsonObject;

import net.nordalor.karaoke.ApplicationFeatures;
import net.nordalor.karaoke.GlobalDefine;

public class DeviceRegistData {


	private String mDeviceUUID;
	private String mDeviceType;
	private String mModelName;
	private String mRegistDate;

	/**
	 * A missing key makes get return null and getAsString throw, so no partly filled object is
	 * ever returned.
	 */
	public DeviceRegistData(JsonObject jsonObject) throws Exception {
		mDeviceUUID = jsonObject.get("device_uuid").getAsString();
		mDeviceType = jsonObject.get("device_type").getAsString();
		mModelName = jsonObject.get("model_name").getAsString();
		mRegistDate = jsonObject.get("regist_date").getAsString();
	}

	public String GetDeviceUUID() {
		return mDeviceUUID;
	}

	public String GetDeviceType() {
		return mDeviceType;
	}

	public String GetModelName() {
		return mModelName;
	}

	/**
	 * Runs the stored date through GlobalDefine.ConverDateFormat with "yyyy-MM-dd" and
	 * FEATURE_DATE_FORMAT on every call; the other getters return raw values.
	 */
	public String GetRegistDate() {
		return GlobalDefine.ConverDateFormat("yyyy-MM-dd", mRegistDate, ApplicationFeatures.FEATURE_DATE_FORMAT);
	}
}
