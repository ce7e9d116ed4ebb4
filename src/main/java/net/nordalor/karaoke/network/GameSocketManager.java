/*
 * Runs one WebSocket connection for a two-player battle: a background thread creates the client
 * and connects, the client sends a join message when it opens, and each text message it receives
 * goes through parsingMessage to the two listener interfaces. Outgoing game traffic is a JSON
 * object with a "type", the opponent's device id and a nested "data" object whose "state" field
 * selects a state, game or item payload. Own and enemy user data, the matched flag and the
 * listeners are written by callers and read on the socket's callback thread. Callers create the
 * singleton with initGameSocketThread, set initData before initThread because the join sent on
 * open reads ownData, and end with finishBattle, which tears everything down and clears the
 * singleton.
 */
package net.nordalor.karaoke.network;

import android.util.Log;

import java.net.URI;

import net.nordalor.karaoke.GlobalDefine;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

public class GameSocketManager {
    private static final String MSG_TYPE_JOIN          = "join";

    private static final String MSG_TYPE_START         = "start";

    private static final String MSG_TYPE_DATA          = "data";
    private static final String MSG_TYPE_CONNECTION    = "connection";
    private static final String MSG_TYPE_DISCONNECTION = "disconnection";
    private static final String MSG_TYPE_WAIT          = "wait";

    private static final String MSG_TYPE_FINISH        = "finish";

    private static final String MSG_TAG_TYPE              = "type";
    private static final String MSG_TAG_USER_ID           = "userId";
    private static final String MSG_TAG_LEVEL             = "level";
    private static final String MSG_TAG_SONG_NO           = "songNum";
    private static final String MSG_TAG_DATA              = "data";
    private static final String MSG_TAG_DEVICE_ID         = "device_id";
    private static final String MSG_TAG_ENEMY_USER_ID     = "enemy_userId";
    private static final String MSG_TAG_ENEMY_LEVEL       = "enemy_level";
    private static final String MSG_TAG_ENEMY_DEVICE_ID   = "enemy_device_id";
    private static final String MSG_TAG_STATE             = "state";

    private static final String MSG_TAG_START          = "start";
    private static final String MSG_TAG_PREPARED       = "prepared";
    private static final String MSG_TAG_READY          = "ready";

    private static final String MSG_TAG_STATE_VALUE       = "value";
    private static final String MSG_TAG_GAME_NOTE_NUM     = "note_num";
    private static final String MSG_TAG_GAME_NOTE_SCORE   = "note_score";
    private static final String MSG_TAG_GAME_SCORE        = "score";
    private static final String MSG_TAG_GAME_COMBO        = "combo";
    private static final String MSG_TAG_ITEM_TYPE         = "item_type";
    private static final String MSG_TAG_ITEM_START        = "use_item";
    private static final String MSG_TAG_ITEM_WHO_USED     = "used_item_who";

    /**
     * Public values carried in the "value" field of a state payload; a received ready goes to the
     * connection listener, while prepared and start go to the data listener.
     */
    public  static final int MSG_TYPE_STATE_READY         = 0;
    public  static final int MSG_TYPE_STATE_PREPARED      = 1;
    public  static final int MSG_TYPE_STATE_START         = 2;

    /**
     * Values of the nested "state" field that choose the payload kind. Both this set and the
     * public one start at 0, so {"state":0,"value":0} is a ready message.
     */
    private static final int MSG_TYPE_STATE               = 0;
    private static final int MSG_TYPE_GAME                = 1;
    private static final int MSG_TYPE_ITEM                = 2;


    // System property karaoke.game.url points the app at another game server (e.g. a local stand-in)
    private static final String SERVER_URL = System.getProperty("karaoke.game.url", "ws://203.0.113.10:9093/");

    /**
     * Stays null until initGameSocketThread runs and becomes null again after finishBattle, so
     * getInstance can return null.
     */
    private static GameSocketManager mGameSocketManager = null;

    public static GameSocketManager getInstance() {
        return mGameSocketManager;
    }

    /**
     * Creates the instance only when absent, so repeated calls keep the same manager and its
     * state.
     */
    public static void initGameSocketThread() {
        if (mGameSocketManager == null) {
            mGameSocketManager = new GameSocketManager();
        }
    }

    /**
     * The thread and client are replaced together inside synchronized blocks in initThread and
     * finishBattle; the client is volatile so write and the send methods on other threads see the
     * latest one.
     */
    private SocketThread mSocketThread = null;
    private volatile WebSocketClient mWebSocket = null;

    private GameUserData ownData;
    private GameUserData enemyData;

    private int songNum = 0;

    private volatile GameConnListener mConnListener = null;
    private volatile GameDataListener mDataListener = null;
    /**
     * Set on a received connection or start message and cleared by finishBattle; it gates
     * leaveBattle, sendMatchData and sendTestData, while the other send methods do not check it.
     */
    private boolean isMatched = false;

    /**
     * Stops any earlier thread and closes its socket before starting a new one. Holding the same
     * lock that SocketThread.run takes before connecting means a superseded thread sees it is no
     * longer current and never installs its client.
     */
    public void initThread(GameConnListener infoListener) {
        synchronized (this) {
            if (mSocketThread != null)
                mSocketThread.interrupt();

            WebSocketClient oldSocket = mWebSocket;
            mWebSocket = null;
            if (oldSocket != null)
                oldSocket.close();

            if (mConnListener != null)
                mConnListener = null;

            mConnListener = infoListener;

            mSocketThread = null;
            mSocketThread = new SocketThread();
            mSocketThread.start();
        }
    }

    /**
     * Leaves songNum unchanged, so a join sends 0 unless the four-argument overload set a song
     * earlier.
     */
    public void initData(String userID, int level, String deviceId) {
        ownData = new GameUserData(userID, level, deviceId);
    }

    public void initData(String userID, int level, int songNum, String deviceId) {
        ownData = new GameUserData(userID, level, deviceId);
        this.songNum = songNum;
    }

    public GameUserData getGameUserData() {
        return ownData;
    }

    public GameUserData getGameEnemyData() {
        return enemyData;
    }

    /**
     * Receives the opponent's in-game events decoded from "data" messages, plus a disconnect
     * notice.
     */
    public interface GameDataListener {
        void onDisconnect();
        void onEventState(int state);
        void onEventGame(int noteNumber, int noteScore, String totalScore, int combo);
        void onEventItem(int state, boolean isStart, int whoUsedItem);
    }

    /**
     * Receives matching-phase events: the opponent's profile, readiness and disconnection.
     */
    public interface GameConnListener {
        void onEnemyData(GameUserData enemy);
        void onReady();
        void onDiconnect();
    }

    public void setGameConnListener(GameConnListener connListener) {
        mConnListener = connListener;
    }

    public void setGameDataListener(GameDataListener dataListener) {
        mDataListener = dataListener;
    }

    /**
     * A message is dropped without notice when there is no client or when send throws.
     */
    public void write(String msg) {
        if (mWebSocket != null) {
            try {
                mWebSocket.send(msg);
            } catch (Exception sendEx) {
            }
        }
    }

    /**
     * Called from onOpen, so it is the first message on each connection. If ownData is null the
     * resulting exception is caught and nothing is sent.
     */
    public void joinBattle() {
        if (GlobalDefine.IsDebugMode()) {
            Log.e("GAMESOCKET", "joinBattle()");
        }
        JSONObject jObject = null;
        try {
            jObject = new JSONObject();

            jObject.put(MSG_TAG_TYPE, MSG_TYPE_JOIN);
            jObject.put(MSG_TAG_DEVICE_ID, ownData.getDeviceId());
            jObject.put(MSG_TAG_USER_ID, ownData.getUserId());
            jObject.put(MSG_TAG_LEVEL, ownData.getLevel());
            jObject.put(MSG_TAG_SONG_NO, songNum);

        } catch (Exception e) {
            jObject = null;
        }

        if (jObject != null)
            write(jObject.toString());
    }

    /**
     * Sends "finish" only while matched; an unmatched call only logs.
     */
    public void leaveBattle() {
        if (GlobalDefine.IsDebugMode()) {
            Log.e("GAMESOCKET", "leaveBattle()");
        }
        if (isMatched) {
            JSONObject jObject = null;
            try {
                jObject = new JSONObject();

                jObject.put(MSG_TAG_TYPE, MSG_TYPE_FINISH);
                jObject.put(MSG_TAG_DEVICE_ID, ownData.getDeviceId());
                jObject.put(MSG_TAG_LEVEL, ownData.getLevel());

            } catch (Exception e) {
                jObject = null;
            }

            if (jObject != null) {
                write(jObject.toString());
            }
        }
    }

    /**
     * Answers a received connection message with "start". If enemyData is null, the exception is
     * caught and nothing is sent.
     */
    public void sendMatchData() {
        if (isMatched) {
            JSONObject jObject = null;
            try {
                jObject = new JSONObject();

                jObject.put(MSG_TAG_TYPE, MSG_TYPE_START);
                jObject.put(MSG_TAG_ENEMY_DEVICE_ID, enemyData.getDeviceId());
                jObject.put(MSG_TAG_DEVICE_ID, ownData.getDeviceId());
                jObject.put(MSG_TAG_USER_ID, ownData.getUserId());
                jObject.put(MSG_TAG_LEVEL, ownData.getLevel());

            } catch (Exception e) {
                jObject = null;
            }

            if (jObject != null) {
                write(jObject.toString());
            }
        }
    }

    /**
     * Sends the finish message first, while isMatched is still true and the socket is still open.
     * Then it clears the flag, stops the thread, closes the socket, drops both listeners and the
     * singleton, so the next battle needs initGameSocketThread again.
     */
    public void finishBattle() {
        if (GlobalDefine.IsDebugMode()) {
            Log.e("GAMESOCKET", "finishBattle()");
        }

        if (isMatched) {
            leaveBattle();
        }

        isMatched = false;

        synchronized (this) {
            if (mSocketThread != null) {
                mSocketThread.interrupt();
            }
            mSocketThread = null;

            WebSocketClient oldSocket = mWebSocket;
            mWebSocket = null;
            if (oldSocket != null) {
                oldSocket.close();
            }
        }

        mConnListener = null;
        mDataListener = null;

        // Clears the static instance whichever manager this method was called on.
        if (mGameSocketManager != null) {
            mGameSocketManager = null;
        }
    }

    /**
     * Builds the client and calls connect, which hands the connection to the library's own thread.
     * Because of that, run returns soon after, and every callback below runs on that library
     * thread.
     */
    private class SocketThread extends Thread {
        @Override
        public void run() {

            if (GlobalDefine.IsDebugMode()) {
                Log.e("GAMESOCKET", "Thread run()");
            }

            URI url = null;

            // A malformed URL leaves url null and is not reported here.
            try {
                url = new URI(SERVER_URL);
            } catch (Exception e) {
            }

            try {
                final WebSocketClient client = new WebSocketClient(url) {

                    @Override
                    public void onOpen(ServerHandshake handshakedata) {
                        if (GlobalDefine.IsDebugMode()) {
                            Log.e("GAMESOCKET", "onOpen()");
                        }
                        joinBattle();
                    }

                    @Override
                    public void onMessage(String message) {
                        if (GlobalDefine.IsDebugMode()) {
                            Log.e("GAMESOCKET", "onMessage() " + message);
                        }
                        // Parsing and all listener calls happen on the socket thread, not on the
                        // Android main thread.
                        parsingMessage(message);
                    }

                    @Override
                    public void onClose(int code, String reason, boolean remote) {
                        // Only logs; listeners are told of a lost opponent solely through a
                        // "disconnection" message from the server.
                        if (GlobalDefine.IsDebugMode()) {
                            Log.e("GAMESOCKET", "onClose() " + code + " " + reason + " " + remote);
                        }
                    }

                    @Override
                    public void onError(Exception ex) {
                        if (GlobalDefine.IsDebugMode()) {
                            Log.e("GAMESOCKET", "WebSocketClient, " + ex);
                        }
                    }

                };
                // Only the thread that is still current may install and connect its client, so a
                // thread replaced by a later initThread or cleared by finishBattle exits here.
                synchronized (GameSocketManager.this) {
                    if (mSocketThread != SocketThread.this)
                        return;
                    mWebSocket = client;
                    mWebSocket.connect();
                }

            } catch (Exception webEx) {
                if (GlobalDefine.IsDebugMode()) {
                    Log.e("GAMESOCKET", "socket, " + webEx);
                }
            }
        }
    }

    /**
     * Dispatches on the "type" field. Text that is not valid JSON is ignored.
     */
    private void parsingMessage(String ms) {
        JSONObject jObject = null;
        try {
            jObject = new JSONObject(ms);
        } catch (Exception e) {
            jObject = null;
        }

        if (jObject != null) {
            String jtype = null;
            try {
                jtype = jObject.getString(MSG_TAG_TYPE);
            } catch (Exception e) {
            }

            if (jtype.equals(MSG_TYPE_WAIT)) {
                // 상대를 기다린다.

            } else if (jtype.equals(MSG_TYPE_CONNECTION)) {
                // 상대가 연결되었고 데이터가 내려온다.
                try {
                    // Reads the enemy_* fields. If any is missing the exception is swallowed and
                    // enemyData keeps its previous value, which is still passed to the listener.
                    enemyData = new GameUserData(jObject.getString(MSG_TAG_ENEMY_USER_ID),
                            jObject.getInt(MSG_TAG_ENEMY_LEVEL),
                            jObject.getString(MSG_TAG_ENEMY_DEVICE_ID));
                } catch (Exception e) {
                }

                if (mConnListener != null) {
                    mConnListener.onEnemyData(enemyData);
                }

                // On "connection" this side marks itself matched and replies with "start".
                isMatched = true;
                sendMatchData();

            } else if (jtype.equals(MSG_TYPE_START)) {
                // 매칭이 시작되었고 준비 상태를 알린다.
                try {
                    enemyData = new GameUserData(jObject.getString(MSG_TAG_ENEMY_USER_ID),
                            jObject.getInt(MSG_TAG_ENEMY_LEVEL),
                            jObject.getString(MSG_TAG_ENEMY_DEVICE_ID));
                } catch (Exception e) {
                }

                if (mConnListener != null) {
                    mConnListener.onEnemyData(enemyData);
                }

                isMatched = true;
                // On "start" this side replies with "connection", announces ready (sendState(0) is
                // MSG_TYPE_STATE_READY) and then signals onReady locally.
                sendConnectSuccess();

                sendState(0);
                if (mConnListener != null) {
                    mConnListener.onReady();
                }

            } else if (jtype.equals(MSG_TYPE_DATA)) {
                // 상대의 상태, 게임, 아이템 데이터가 내려온다.
                try {
                    // Missing fields default to 0, null or false. For example,
                    // {"state":1,"combo":5} calls onEventGame(0, 0, null, 5). A missing "data" or
                    // "state" key throws, and the message is dropped by the catch below.
                    JSONObject jObjectData = jObject.getJSONObject(MSG_TAG_DATA);

                    int gameState = jObjectData.getInt(MSG_TAG_STATE);
                    if (gameState == MSG_TYPE_STATE) {
                        if (jObjectData.has(MSG_TAG_STATE_VALUE)) {
                            int type = jObjectData.getInt(MSG_TAG_STATE_VALUE);
                            // An opponent's ready goes to the connection listener, not the data
                            // listener.
                            if (type == MSG_TYPE_STATE_READY) {
                                if (mConnListener != null)
                                    mConnListener.onReady();

                            } else if (type == MSG_TYPE_STATE_PREPARED) {
                                // Reads the volatile field once, so a concurrent finishBattle
                                // cannot clear it between the check and the call.
                                GameDataListener dataListener = mDataListener;
                                if (dataListener != null)
                                    dataListener.onEventState(type);

                            } else if (type == MSG_TYPE_STATE_START) {
                                if (mDataListener != null)
                                    mDataListener.onEventState(type);
                            }
                        }

                    } else if (gameState == MSG_TYPE_GAME) {
                        int note = 0;
                        int score = 0;
                        int combo = 0;
                        String totalScore = null;

                        if (jObjectData.has(MSG_TAG_GAME_NOTE_NUM)) {
                            note = jObjectData.getInt(MSG_TAG_GAME_NOTE_NUM);
                        }
                        if (jObjectData.has(MSG_TAG_GAME_NOTE_SCORE)) {
                            score = jObjectData.getInt(MSG_TAG_GAME_NOTE_SCORE);
                        }
                        if (jObjectData.has(MSG_TAG_GAME_SCORE)) {
                            // getString converts a numeric score to text, so a score sent as 70
                            // arrives as "70".
                            totalScore = jObjectData.getString(MSG_TAG_GAME_SCORE);
                        }
                        if (jObjectData.has(MSG_TAG_GAME_COMBO)) {
                            combo = jObjectData.getInt(MSG_TAG_GAME_COMBO);
                        }

                        if (mDataListener != null)
                            mDataListener.onEventGame(note, score, totalScore, combo);
                    } else if (gameState == MSG_TYPE_ITEM) {
                        int type = 0;
                        boolean isStart = false;
                        int whoUsedItem = 0;

                        if (jObjectData.has(MSG_TAG_ITEM_TYPE)) {
                            type = jObjectData.getInt(MSG_TAG_ITEM_TYPE);
                        }
                        if (jObjectData.has(MSG_TAG_ITEM_START)) {
                            isStart = jObjectData.getBoolean(MSG_TAG_ITEM_START);
                        }
                        if (jObjectData.has(MSG_TAG_ITEM_WHO_USED)) {
                            whoUsedItem = jObjectData.getInt(MSG_TAG_ITEM_WHO_USED);
                        }

                        if (mDataListener != null)
                            mDataListener.onEventItem(type, isStart, whoUsedItem);
                    }

                } catch (Exception e) {
                }

            } else if (jtype.equals(MSG_TYPE_DISCONNECTION)) {
                // 상대와의 연결이 끊어졌음을 알림
                if (mConnListener != null)
                    mConnListener.onDiconnect();

                // Both listeners hear of the disconnection; isMatched is left as it was.
                if (mDataListener != null)
                    mDataListener.onDisconnect();

            }
        }
    }

    /**
     * Confirms the match by sending "connection" with both device ids.
     */
    public void sendConnectSuccess() {
        JSONObject jObject = null;
        try {
            jObject = new JSONObject();

            jObject.put(MSG_TAG_TYPE, MSG_TYPE_CONNECTION);
            jObject.put(MSG_TAG_ENEMY_DEVICE_ID, enemyData.getDeviceId());
            jObject.put(MSG_TAG_DEVICE_ID, ownData.getDeviceId());

        } catch (Exception e) {
            jObject = null;
        }

        if (jObject != null)
            write(jObject.toString());
    }

    /**
     * Sends two fixed data messages: a ready state, then a game payload with score 70 and combo 11
     * and no note fields. A receiver parsing them calls onReady, then onEventGame(0, 0, "70", 11).
     */
    public void sendTestData() {
        if (isMatched) {
            JSONObject jObject = null;
            try {
                jObject = new JSONObject();

                jObject.put(MSG_TAG_TYPE, MSG_TYPE_DATA);
                jObject.put(MSG_TAG_ENEMY_DEVICE_ID, enemyData.getDeviceId());

                JSONObject data = new JSONObject();
                data.put(MSG_TAG_STATE, MSG_TYPE_STATE);
                data.put(MSG_TAG_STATE_VALUE, MSG_TYPE_STATE_READY);

                jObject.put(MSG_TAG_DATA, data);

            } catch (Exception e) {
                jObject = null;
            }

            if (jObject != null) {
                write(jObject.toString());
            }

            jObject = null;
            try {
                jObject = new JSONObject();

                jObject.put(MSG_TAG_TYPE, MSG_TYPE_DATA);
                jObject.put(MSG_TAG_ENEMY_DEVICE_ID, enemyData.getDeviceId());

                JSONObject data = new JSONObject();
                data.put(MSG_TAG_STATE, MSG_TYPE_GAME);
                data.put(MSG_TAG_GAME_SCORE, 70);
                data.put(MSG_TAG_GAME_COMBO, 11);

                jObject.put(MSG_TAG_DATA, data);

            } catch (Exception e) {
                jObject = null;
            }

            if (jObject != null) {
                write(jObject.toString());
            }
        }
    }

    /**
     * Expects one of the MSG_TYPE_STATE_* values and does not check isMatched. Without enemyData
     * the exception is caught and nothing is sent.
     */
    public void sendState(int state) {
        JSONObject jObject = null;
        try {
            jObject = new JSONObject();

            jObject.put(MSG_TAG_TYPE, MSG_TYPE_DATA);
            jObject.put(MSG_TAG_ENEMY_DEVICE_ID, enemyData.getDeviceId());

            JSONObject jObjectData = new JSONObject();
            jObjectData.put(MSG_TAG_STATE, MSG_TYPE_STATE);
            jObjectData.put(MSG_TAG_STATE_VALUE, state);

            jObject.put(MSG_TAG_DATA, jObjectData);

        } catch (Exception e) {
            jObject = null;
        }

        if (jObject != null) {
            write(jObject.toString());
        }
    }

    public void sendEventState() {

    }

    /**
     * Builds the payload read by the MSG_TYPE_GAME branch of parsingMessage, so every field sent
     * here arrives in onEventGame in the same order.
     */
    public void sendEventGame(int noteNumber, int noteScore, String totalScore, int combo) {
        JSONObject jObject = null;
        try {
            jObject = new JSONObject();

            jObject.put(MSG_TAG_TYPE, MSG_TYPE_DATA);
            jObject.put(MSG_TAG_ENEMY_DEVICE_ID, enemyData.getDeviceId());

            JSONObject jObjectData = new JSONObject();
            jObjectData.put(MSG_TAG_STATE, MSG_TYPE_GAME);
            jObjectData.put(MSG_TAG_GAME_NOTE_NUM, noteNumber);
            jObjectData.put(MSG_TAG_GAME_NOTE_SCORE, noteScore);
            jObjectData.put(MSG_TAG_GAME_SCORE, totalScore);
            jObjectData.put(MSG_TAG_GAME_COMBO, combo);

            jObject.put(MSG_TAG_DATA, jObjectData);

        } catch (Exception e) {
            jObject = null;
        }

        if (jObject != null) {
            write(jObject.toString());
        }
    }

    /**
     * The state parameter is written as "item_type", matching the first argument that onEventItem
     * receives.
     */
    public void sendEventItem(int state, boolean isStart, int whoUsedItem) {
        JSONObject jObject = null;
        try {
            jObject = new JSONObject();

            jObject.put(MSG_TAG_TYPE, MSG_TYPE_DATA);
            jObject.put(MSG_TAG_ENEMY_DEVICE_ID, enemyData.getDeviceId());

            JSONObject jObjectData = new JSONObject();
            jObjectData.put(MSG_TAG_STATE, MSG_TYPE_ITEM);
            jObjectData.put(MSG_TAG_ITEM_TYPE, state);
            jObjectData.put(MSG_TAG_ITEM_START, isStart);
            jObjectData.put(MSG_TAG_ITEM_WHO_USED, whoUsedItem);

            jObject.put(MSG_TAG_DATA, jObjectData);

        } catch (Exception e) {
            jObject = null;
        }

        if (jObject != null) {
            write(jObject.toString());
        }
    }

    /**
     * An inner class, so each instance belongs to a manager instance. It holds the user id, level
     * and device id used in join, start and connection messages.
     */
    public class GameUserData {
        private String userId;
        private int level;
        private String deviceId;

        public GameUserData(String userId, int level, String deviceId) {
            setUserId(userId);
            setLevel(level);
            setDeviceId(deviceId);
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int lv) {
            this.level = lv;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

    }

}
