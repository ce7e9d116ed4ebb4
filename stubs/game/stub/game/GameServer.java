package stub.game;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the battle game websocket server, on 127.0.0.1. It speaks the JSON of the app's
 * GameSocketManager: a "join" (device_id, userId, level, songNum) waits ("wait") until a second
 * player joins for the same song; the first is then sent "connection" with the newcomer's data
 * (enemy_userId, enemy_level, enemy_device_id), its "start" reply is passed to the newcomer as
 * "start" with the first player's data, and the newcomer's "connection" reply completes the pair.
 * "data" messages go to the partner; "finish" or a closed socket sends the partner "disconnection".
 * A player left alone is never paired, so the app falls back to its AI battle.
 */
public class GameServer extends WebSocketServer {
    private static final int START_WAIT_TIME = 10;

    private static GameServer sServer = null;

    private final Map<Integer, Player> mWaiting = new HashMap<>();
    private final CountDownLatch mStarted = new CountDownLatch(1);
    private Exception mStartError = null;

    private static class Player {
        final WebSocket conn;
        String deviceId;
        String userId;
        int level;
        int songNum;
        Player enemy;

        Player(WebSocket conn) {
            this.conn = conn;
        }
    }

    /**
     * Starts the server on 127.0.0.1:port and returns once it listens; a server started here
     * before is stopped first.
     */
    public static synchronized GameServer Start(int port) throws InterruptedException {
        Stop();
        GameServer server = new GameServer(port);
        server.setReuseAddr(true);
        server.start();
        if (!server.mStarted.await(START_WAIT_TIME, TimeUnit.SECONDS) || server.mStartError != null) {
            server.stop();
            throw new IllegalStateException("game server did not start on port " + port, server.mStartError);
        }
        sServer = server;
        return server;
    }

    public static synchronized void Stop() {
        if (sServer != null) {
            try {
                sServer.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            sServer = null;
        }
    }

    private GameServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
    }

    @Override
    public void onStart() {
        mStarted.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Player(conn));
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Leave(conn.getAttachment());
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        // without a connection the server itself failed, e.g. the port is taken
        if (conn == null) {
            mStartError = ex;
            mStarted.countDown();
        }
        ex.printStackTrace();
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        Player player = conn.getAttachment();
        JsonObject json;
        String type;
        try {
            json = JsonParser.parseString(message).getAsJsonObject();
            type = json.get("type").getAsString();
        } catch (RuntimeException e) {
            return;
        }

        if (type.equals("join")) {
            Leave(player);
            player.deviceId = json.get("device_id").getAsString();
            player.userId = json.get("userId").getAsString();
            player.level = json.get("level").getAsInt();
            player.songNum = json.get("songNum").getAsInt();

            Player waiting = mWaiting.get(player.songNum);
            if (waiting != null && !waiting.deviceId.equals(player.deviceId)) {
                mWaiting.remove(player.songNum);
                waiting.enemy = player;
                player.enemy = waiting;
                waiting.conn.send(EnemyMessage("connection", player).toString());
            } else {
                mWaiting.put(player.songNum, player);
                JsonObject wait = new JsonObject();
                wait.addProperty("type", "wait");
                conn.send(wait.toString());
            }
        } else if (type.equals("start")) {
            // the first player confirms the pair; the newcomer learns who it plays against
            if (IsEnemy(player, json)) {
                player.enemy.conn.send(EnemyMessage("start", player).toString());
            }
        } else if (type.equals("data")) {
            if (IsEnemy(player, json)) {
                json.addProperty("enemy_device_id", player.deviceId);
                player.enemy.conn.send(json.toString());
            }
        } else if (type.equals("finish")) {
            Leave(player);
        }
        // "connection" from the newcomer only confirms the pair: nothing to pass on
    }

    private static boolean IsEnemy(Player player, JsonObject json) {
        return player.enemy != null && json.has("enemy_device_id") && player.enemy.deviceId.equals(json.get("enemy_device_id").getAsString());
    }

    private static JsonObject EnemyMessage(String type, Player enemy) {
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        message.addProperty("enemy_userId", enemy.userId);
        message.addProperty("enemy_level", enemy.level);
        message.addProperty("enemy_device_id", enemy.deviceId);
        return message;
    }

    private void Leave(Player player) {
        if (player == null) {
            return;
        }
        if (mWaiting.get(player.songNum) == player) {
            mWaiting.remove(player.songNum);
        }
        Player enemy = player.enemy;
        if (enemy != null) {
            player.enemy = null;
            enemy.enemy = null;
            JsonObject message = new JsonObject();
            message.addProperty("type", "disconnection");
            if (enemy.conn.isOpen()) {
                enemy.conn.send(message.toString());
            }
        }
    }

    /**
     * Usage: GameServer [port] (default 19093); runs until the JVM stops.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 19093;
        Runtime.getRuntime().addShutdownHook(new Thread(GameServer::Stop));
        Start(port);
        System.out.println("game server on ws://127.0.0.1:" + port + "/");
        Thread.currentThread().join();
    }
}
