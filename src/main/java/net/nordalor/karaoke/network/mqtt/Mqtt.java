/*
 * Keeps one process-wide MQTT connection for a karaoke remote link and turns app actions into JSON
 * command messages. When no live client exists, Connect builds a new Paho client that publishes on
 * SMARTKTV/<ottID>/<device UUID> and subscribes to every topic one level below SMARTKTV/<ottID>.
 * All state lives in static fields, so only one connection exists at a time. Incoming messages
 * pass through ReceiveMessage, which answers device-status requests on the connected OTT's topics
 * itself and hands everything else to the single registered MqttListener. Each send helper builds
 * a JSONObject with a Code from MqttDefine and passes it to SendMessage, so Connect must succeed
 * before anything is sent; Close ends the connection and stops a running reconnect loop.
 */
package net.nordalor.karaoke.network.mqtt;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import net.ixnenex.KaraokeDefine;
import net.nordalor.karaoke.GlobalDefine;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Mqtt
{
    private static final String TAG = "Mqtt";
    /**
     * Used only for the subscription; published messages are built with MqttMessage's own default
     * QoS, not this value.
     */
    private static final int QOS = 0;                       //MQTT_QOS_0
    /**
     * Passed to setTimeToWait in milliseconds, so blocking client calls such as connect and
     * subscribe give up with an exception after 6000 ms.
     */
    private static final int SERVER_WAIT_TIME = 6 * 1000;   //server wait time | 6sec
    private static final int RECEIVE_TIME = 7 * 1000;       //receive time
    /**
     * The reconnect loop in connectionLost spins on this flag on the client's callback thread
     * while Close clears it from the caller's thread; volatile makes that write visible to the
     * loop so it can stop.
     */
    private static volatile boolean sRetryFlag = false;     //retry flag
    private static final int MAX_RETRY_COUNT = 3;           //max retry count
    /**
     * Pause between failed reconnect attempts in connectionLost.
     */
    private static final int RETRY_DELAY_TIME = 3 * 1000;   //delay 3sec

    /**
     * Read only by ReceiveMessage to answer device-status requests; while it is null those
     * requests are consumed without any reply.
     */
    private static Context sContext = null;
    private static MqttClient sMqttClient = null;
    /**
     * A single slot: SetMqttListener replaces whatever listener was registered before.
     */
    private static MqttListener sMqttListener = null;
    private static MqttConnectListener sMqttConnectListener = null;
    /**
     * Publish topic for SendMessage, PREFIX/ottID/device UUID; null after Disconnect.
     */
    private static String sTopic = null;
    /**
     * OTT id of the last successful subscription, cleared by Disconnect; it is also sent as ott_id
     * and used as the topic filter in ReceiveMessage.
     */
    private static String sConnectOTTID = null;
    /**
     * connectionLost never clears this, which is why IsConnected also asks the client itself.
     */
    private static boolean sIsConnected = false;


    //Method
    public static void SetContext(Context context) { sContext = context; }
    public static void SetMqttListener(MqttListener listener)
    {
        sMqttListener = listener;
    }
    /**
     * Clears the slot only when the given listener equals the registered one, so an old owner
     * removing itself cannot drop a newer listener.
     */
    public static void RemoveMqttListener(MqttListener listener)
    {
        if(sMqttListener != null && sMqttListener.equals(listener))
        {
            sMqttListener = null;
        }
    }
    public static void SetMqttConnectListener(MqttConnectListener listener)
    {
        sMqttConnectListener = listener;
    }

    /**
     * Defaults to a forced connect, so any stale client is closed and the stored topic and id are
     * cleared before connecting.
     */
    public static boolean Connect(String ottID)
    {
        return Connect(ottID, true);
    }

    /**
     * Returns whether a connection exists after the call; callers such as the reconnect loop rely
     * on this result rather than on IsConnected.
     */
    public static boolean Connect(String ottID, boolean forceDisconnect)
    {
        // A live client short-circuits the call: it returns true, but the topic, subscription and
        // sConnectOTTID keep their earlier values even if ottID differs.
        if(sMqttClient != null && sMqttClient.isConnected())
        {
            sIsConnected = true;
        }
        else
        {
            try
            {
                // Disconnect closes a dead client and resets topic, id and flag before new values
                // are assigned below.
                if(forceDisconnect)
                    Disconnect();

                // With ottID "A", on Android where File.separator is "/", this yields
                // "SMARTKTV/A/" followed by the device UUID.
                sTopic = MqttDefine.TOPIC_LEGACY_PREFIX + File.separator + ottID + File.separator + KaraokeDefine.GetDeviceUUID();
                // generateClientId returns a new id on each call, and the session is clean, so
                // nothing from an earlier connection survives and the subscription below has to be
                // made on every connect.
                String client_id = MqttDefine.CLIENT_ID_PREFIX + MqttClient.generateClientId();

                sMqttClient = new MqttClient(GlobalDefine.GetFeatures().GetMqttServerURL(), client_id, null);
                if(GlobalDefine.IsDebugMode()) Log.i("DEVLOG", "Connect, server : " + GlobalDefine.GetFeatures().GetMqttServerURL() + ", sTopic : " + sTopic + ", client_id : " + client_id);
                MqttConnectOptions options = new MqttConnectOptions();
                options.setCleanSession(true);
                options.setKeepAliveInterval(MqttDefine.KEEP_ALIVE);
                options.setUserName(MqttDefine.USER_NAME);
                options.setPassword(MqttDefine.PASSWORD.toCharArray());
                // Set before connect so the connect call itself is bounded by the 6000 ms wait.
                sMqttClient.setTimeToWait(SERVER_WAIT_TIME);

                sMqttClient.connect(options);

                // Installed before subscribing so messages matched by the subscription already
                // have a handler.
                sMqttClient.setCallback(new MqttCallback()
                {
                    @Override
                    public void messageArrived(String topic, MqttMessage message) throws Exception
                    {
                        Mqtt.ReceiveMessage(topic, message.toString());
                    }

                    @Override
                    public void connectionLost(Throwable cause)
                    {
                        // Runs on the Paho callback thread and keeps it busy until reconnected;
                        // the loop ends only when a Connect inside it succeeds or Close clears
                        // sRetryFlag.
                        if(GlobalDefine.IsDebugMode()) Log.e("DEVLOG", "connectionLost, " + cause.getMessage());
                        sRetryFlag = true;
                        while(sRetryFlag)
                        {
                            // A forced Connect closes the lost client before building a new one,
                            // and each success also fires OnConnectOTT.
                            if(!Mqtt.IsConnected())
                            {
                                String connect_id = Mqtt.GetConnectOTTID();
                                if(Mqtt.Connect(connect_id, true))
                                {
                                    if(GlobalDefine.IsDebugMode()) Log.e("DEVLOG", "reconnected, " + sRetryFlag);
                                    sRetryFlag = false;
                                }
                                else
                                {
                                    if(GlobalDefine.IsDebugMode()) Log.e("DEVLOG", "reconnect fail");
                                    // a failed Connect clears the id, keep it for the next attempt
                                    Mqtt.sConnectOTTID = connect_id;
                                    try
                                    {
                                        // Waits 3000 ms between attempts; an interrupt only cuts
                                        // the current sleep short and the loop goes on.
                                        Thread.sleep(RETRY_DELAY_TIME);
                                    }
                                    catch (InterruptedException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken token) {}
                });

                // "+" matches exactly one topic level, so for ottID "A" this receives
                // SMARTKTV/A/<anything>, which includes this device's own publish topic.
                sMqttClient.subscribeWithResponse(MqttDefine.TOPIC_LEGACY_PREFIX + File.separator + ottID + File.separator + "+", QOS);

                // Reached only after connect and subscribe both succeed; an exception above leaves
                // the id unset.
                sConnectOTTID = ottID;
                sIsConnected = true;

                // A reconnect from connectionLost is also reported to the listener here.
                if(sMqttConnectListener != null)
                    sMqttConnectListener.OnConnectOTT();
            }
            catch(MqttException e)
            {
                e.printStackTrace();

                // Only a forced connect resets state on failure; with forceDisconnect false,
                // sTopic and sMqttClient keep the values assigned above. sIsConnected is cleared
                // either way.
                if(forceDisconnect)
                {
                    Disconnect();
                }
                sIsConnected = false;
            }
        }

        return sIsConnected;
    }

    /**
     * Exceptions from disconnect or close are printed and swallowed, and all four fields are reset
     * afterwards in every case, so calling it with no client only resets state.
     */
    public static void Disconnect()
    {
        try
        {
            if(sMqttClient != null)
            {
                if(sMqttClient.isConnected())
                    sMqttClient.disconnect();
                sMqttClient.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        sTopic = null;
        sConnectOTTID = null;
        sIsConnected = false;
        sMqttClient = null;
    }

    public static void Close()
    {
        Mqtt.Disconnect();
        // Clearing the flag lets a reconnect loop in connectionLost leave after its current
        // attempt or sleep.
        Mqtt.sRetryFlag = false;
    }

    public static String GetTopic() { return sTopic; }
    public static String GetConnectOTTID() { return sConnectOTTID; }
    /**
     * All three must hold: after a dropped link sIsConnected is still true, but the client reports
     * false.
     */
    public static boolean IsConnected() { return sIsConnected && sMqttClient != null && sMqttClient.isConnected(); }

    /**
     * Publishes to sTopic, the device's own topic; returns false when no client exists or publish
     * throws MqttException, true once publish returns.
     */
    public static boolean SendMessage(String message)
    {
        try
        {
            if(sMqttClient == null) return false;

            if(GlobalDefine.IsDebugMode()) Log.i("DEVLOG", "SendMessage : topic - " + sTopic + ", msg - " + message);

            sMqttClient.publish(sTopic, new MqttMessage(message.getBytes()));
            return true;
        }
        catch (MqttException e) {}

        return false;
    }

    /**
     * Called from messageArrived. A message whose topic starts with PREFIX/<connected id> and
     * whose integer Code is 111 is answered with ResponseDeviceStatus and consumed; every other
     * message, including non-JSON payloads and JSON without an integer Code, falls through to the
     * listener. Every path returns false.
     */
    private static boolean ReceiveMessage(String topic, String message)
    {
        if(sMqttClient != null)
        {
            String connect_otttid = GetConnectOTTID();
            if(topic != null && connect_otttid != null && topic.startsWith(MqttDefine.TOPIC_LEGACY_PREFIX + File.separator + connect_otttid))
            {
                try
                {
                    JSONObject json_object = new JSONObject(message);
                    if(json_object != null)
                    {
                        switch (json_object.getInt(MqttDefine.JSON_KEY_CODE))
                        {
                            case MqttDefine.REMOTE_KEY_REQUEST_DEVICE_STATUS:
                            {
                                String expired_date = null;
                                if(sContext != null)
                                {
                                    if(GlobalDefine.IsLogined() && !GlobalDefine.IsExpired())
                                    {
                                        try
                                        {
                                            // Reorders fixed character positions: a 19-character
                                            // value shaped like DD?MM?YYYY HH:MM:SS becomes the
                                            // 14-character YYYYMMDDHHMMSS. A shorter string
                                            // throws, is caught here, and leaves expired_date
                                            // null.
                                            String content_expired_date = GlobalDefine.GetContentExpiredDate(sContext);
                                            expired_date = content_expired_date.substring(6, 10) + content_expired_date.substring(3, 5) + content_expired_date.substring(0, 2) + content_expired_date.substring(11, 19).replace(":", "");
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }

                                    // expired_date stays null when not logged in, expired or the
                                    // format failed, and ResponseDeviceStatus then omits the
                                    // field.
                                    Mqtt.ResponseDeviceStatus(sContext, expired_date);
                                }
                                // Returns before the listener is called, so listeners never see
                                // device-status requests that were answered here.
                                return false;
                            }
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if(sMqttListener != null)
            sMqttListener.OnReceiveMessage(topic, message);

        return false;
    }


    /**
     * Sends code 100 with the device UUID, the connected OTT id and, when logged in and not
     * expired, the reformatted expiry; a missing UUID is generated first. The boolean from
     * SendMessage is ignored, so a send without a client fails silently.
     */
    public static void ConnectOTT(Context context)
    {
        try
        {
            String device_uuid = KaraokeDefine.GetDeviceUUID();
            if(device_uuid == null || device_uuid.length() <= 0)
            {
                KaraokeDefine.GenerateDeviceUUID(context);
                device_uuid = KaraokeDefine.GetDeviceUUID();
            }

            JSONObject json_object = new JSONObject();
            json_object.put(MqttDefine.JSON_KEY_CODE, MqttDefine.REMOTE_KEY_REQUEST_CONNECT);
            json_object.put(MqttDefine.JSON_KEY_DEVICE_ID, device_uuid);
            // JSONObject.put with a null value removes the key, so ott_id is absent when no
            // connection has succeeded.
            json_object.put(MqttDefine.JSON_KEY_OTT_ID, sConnectOTTID);

            if(GlobalDefine.IsLogined() && !GlobalDefine.IsExpired())
            {
                try
                {
                    String expired_date = GlobalDefine.GetContentExpiredDate(context);
                    // Same position-based reformatting as in ReceiveMessage; a failure is caught
                    // here so the message still goes out without the date.
                    expired_date = expired_date.substring(6, 10) + expired_date.substring(3, 5) + expired_date.substring(0, 2) + expired_date.substring(11, 19).replace(":", "");
                    json_object.put(MqttDefine.JSON_KEY_EXPIRED_DATE, expired_date);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            Mqtt.SendMessage(json_object.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends code 109 with device UUID and OTT id; unlike ConnectOTT it carries no expiry date.
     */
    public static void DisconnectOTT(Context context)
    {
        try
        {
            String device_uuid = KaraokeDefine.GetDeviceUUID();
            if(device_uuid == null || device_uuid.length() <= 0)
            {
                KaraokeDefine.GenerateDeviceUUID(context);
                device_uuid = KaraokeDefine.GetDeviceUUID();
            }

            JSONObject json_object = new JSONObject();
            json_object.put(MqttDefine.JSON_KEY_CODE, MqttDefine.REMOTE_KEY_REQUEST_DISCONNECT);
            json_object.put(MqttDefine.JSON_KEY_DEVICE_ID, device_uuid);
            json_object.put(MqttDefine.JSON_KEY_OTT_ID, sConnectOTTID);

            Mqtt.SendMessage(json_object.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the code, e.g. REMOTE_KEY_VOLUME_PLUS produces {"Code":36} on the device topic.
     */
    public static void SendRemoteMessage(int remote_key)
    {
        try
        {
            JSONObject json_object = new JSONObject();
            json_object.put(MqttDefine.JSON_KEY_CODE, remote_key);

            Mqtt.SendMessage(json_object.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Adds the caller's uuid as device_id without checking it for null or empty.
     */
    public static void SendRemoteMessage(int remote_key, String device_uuid)
    {
        try
        {
            JSONObject json_object = new JSONObject();
            json_object.put(MqttDefine.JSON_KEY_CODE, remote_key);
            json_object.put(MqttDefine.JSON_KEY_DEVICE_ID, device_uuid);

            Mqtt.SendMessage(json_object.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends code 10 with a one-element SongList, e.g. song 1234 gives "SongList":[1234]; the
     * expiry is added only when logged in and not expired.
     */
    public static void StartSong(Context context, int song_number)
    {
        try
        {
            JSONObject json_object = new JSONObject();
            JSONArray song_list = new JSONArray();
            song_list.put(song_number);

            json_object.put(MqttDefine.JSON_KEY_CODE, MqttDefine.REMOTE_KEY_PLAY);

            if(GlobalDefine.IsLogined() && !GlobalDefine.IsExpired())
            {
                try
                {
                    String expired_date = GlobalDefine.GetContentExpiredDate(context);
                    expired_date = expired_date.substring(6, 10) + expired_date.substring(3, 5) + expired_date.substring(0, 2) + expired_date.substring(11, 19).replace(":", "");
                    json_object.put(MqttDefine.JSON_KEY_EXPIRED_DATE, expired_date);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            json_object.put(MqttDefine.JSON_KEY_SONGLIST, song_list);

            Mqtt.SendMessage(json_object.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same message as StartSong but with code 13.
     */
    public static void SongReservation(Context context, int song_number)
    {
        try
        {
            JSONObject json_object = new JSONObject();
            JSONArray song_list = new JSONArray();
            song_list.put(song_number);

            json_object.put(MqttDefine.JSON_KEY_CODE, MqttDefine.REMOTE_KEY_RESERVE);

            if(GlobalDefine.IsLogined() && !GlobalDefine.IsExpired())
            {
                try
                {
                    String expired_date = GlobalDefine.GetContentExpiredDate(context);
                    expired_date = expired_date.substring(6, 10) + expired_date.substring(3, 5) + expired_date.substring(0, 2) + expired_date.substring(11, 19).replace(":", "");
                    json_object.put(MqttDefine.JSON_KEY_EXPIRED_DATE, expired_date);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            json_object.put(MqttDefine.JSON_KEY_SONGLIST, song_list);

            Mqtt.SendMessage(json_object.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same message as StartSong but with code 15.
     */
    public static void SongFirstReservation(Context context, int song_number)
    {
        try
        {
            JSONObject json_object = new JSONObject();
            JSONArray song_list = new JSONArray();
            song_list.put(song_number);

            json_object.put(MqttDefine.JSON_KEY_CODE, MqttDefine.REMOTE_KEY_FIRST_RESERVE);

            if(GlobalDefine.IsLogined() && !GlobalDefine.IsExpired())
            {
                try
                {
                    String expired_date = GlobalDefine.GetContentExpiredDate(context);
                    expired_date = expired_date.substring(6, 10) + expired_date.substring(3, 5) + expired_date.substring(0, 2) + expired_date.substring(11, 19).replace(":", "");
                    json_object.put(MqttDefine.JSON_KEY_EXPIRED_DATE, expired_date);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            json_object.put(MqttDefine.JSON_KEY_SONGLIST, song_list);

            Mqtt.SendMessage(json_object.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * The uuid goes under the Hash key rather than device_id, and no OTT id is sent.
     */
    public static void RequestOTTStatus(String uuid)
    {
        try
        {
            JSONObject json_object = new JSONObject();
            json_object.put(MqttDefine.JSON_KEY_CODE, MqttDefine.REMOTE_KEY_REQUEST_OTT_STATUS);
            json_object.put(MqttDefine.JSON_KEY_HASH, uuid);

            Mqtt.SendMessage(json_object.toString());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void BatchDownloadForOTT(String uuid, ArrayList<Integer> batch_list)
    {
        try
        {
            JSONObject json_object = new JSONObject();
            JSONArray song_list = new JSONArray();
            // Copies the numbers in order, e.g. [3, 7] becomes "SongList":[3,7]; an empty list
            // sends an empty array, and a null list throws, is caught below and sends nothing.
            for(int i = 0; i < batch_list.size(); i++)
                song_list.put(batch_list.get(i));

            json_object.put(MqttDefine.JSON_KEY_CODE, MqttDefine.REMOTE_KEY_REQUEST_BATCH_DOWNLOAD);
            json_object.put(MqttDefine.JSON_KEY_HASH, uuid);
            json_object.put(MqttDefine.JSON_KEY_SONGLIST, song_list);

            Mqtt.SendMessage(json_object.toString());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Code 106 with the uuid under Hash, in the same shape as RequestOTTStatus.
     */
    public static void DeleteSongFiles(String uuid)
    {
        try
        {
            JSONObject json_object = new JSONObject();
            json_object.put(MqttDefine.JSON_KEY_CODE, MqttDefine.REMOTE_KEY_REQUEST_DELETE_SONG);
            json_object.put(MqttDefine.JSON_KEY_HASH, uuid);

            Mqtt.SendMessage(json_object.toString());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends code 112 with device UUID and OTT id; the expiry is added only when non-empty, so
     * ReceiveMessage's null leaves it out.
     */
    public static void ResponseDeviceStatus(Context context, String expired_date)
    {
        try
        {
            String device_uuid = KaraokeDefine.GetDeviceUUID();
            if(device_uuid == null || device_uuid.length() <= 0)
            {
                KaraokeDefine.GenerateDeviceUUID(context);
                device_uuid = KaraokeDefine.GetDeviceUUID();
            }

            JSONObject json_object = new JSONObject();
            json_object.put(MqttDefine.JSON_KEY_CODE, MqttDefine.REMOTE_KEY_RESPONSE_DEVICE_STATUS);
            json_object.put(MqttDefine.JSON_KEY_DEVICE_ID, device_uuid);
            json_object.put(MqttDefine.JSON_KEY_OTT_ID, sConnectOTTID);

            if(expired_date != null && expired_date.length() > 0)
                json_object.put(MqttDefine.JSON_KEY_EXPIRED_DATE, expired_date);


            Mqtt.SendMessage(json_object.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends code 113 with device UUID, OTT id and the given file name.
     */
    public static void RequestRecordFileUpload(Context context, String file_name)
    {
        try
        {
            String device_uuid = KaraokeDefine.GetDeviceUUID();
            if(device_uuid == null || device_uuid.length() <= 0)
            {
                KaraokeDefine.GenerateDeviceUUID(context);
                device_uuid = KaraokeDefine.GetDeviceUUID();
            }

            JSONObject json_object = new JSONObject();
            json_object.put(MqttDefine.JSON_KEY_CODE, MqttDefine.REMOTE_KEY_REQUEST_RECORD_FILE_UPLOAD);
            json_object.put(MqttDefine.JSON_KEY_DEVICE_ID, device_uuid);
            json_object.put(MqttDefine.JSON_KEY_OTT_ID, sConnectOTTID);
            json_object.put(MqttDefine.JSON_KEY_FILE_NAME, file_name);

            Mqtt.SendMessage(json_object.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Invoked from messageArrived on the Paho callback thread, not on the Android main thread.
     */
    public interface MqttListener
    {
        void OnReceiveMessage(String topic, String message);
    }

    /**
     * Fired at the end of each Connect that builds a new client, reconnects included; never when
     * Connect finds a live client.
     */
    public interface MqttConnectListener
    {
        void OnConnectOTT();
    }
}
