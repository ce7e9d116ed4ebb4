package stub.ott;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Launcher for the MQTT broker: Debian's real mosquitto (/usr/sbin/mosquitto), listening on
 * 127.0.0.1 only, anonymous, without persistence. Not a stand-in: the broker itself is the real one.
 * Used in-process by tests (Start/Stop) and by the start command (main).
 */
public class Mosquitto
{
    public static final String BINARY = "/usr/sbin/mosquitto";
    private static final int START_WAIT_TIME = 10 * 1000;

    private static Process sProcess = null;
    private static File sDirectory = null;
    private static boolean sHooked = false;

    /**
     * Writes a config for 127.0.0.1:port to a temp dir, starts mosquitto on it and returns once the
     * port accepts connections. A broker already started here is stopped first.
     */
    public static synchronized void Start(int port) throws IOException, InterruptedException
    {
        Stop();

        sDirectory = Files.createTempDirectory("mosquitto").toFile();
        File conf = new File(sDirectory, "mosquitto.conf");
        String text = "listener " + port + " 127.0.0.1\n" + "allow_anonymous true\n" + "persistence false\n";
        Files.write(conf.toPath(), text.getBytes(StandardCharsets.UTF_8));

        ProcessBuilder builder = new ProcessBuilder(BINARY, "-c", conf.getAbsolutePath());
        builder.redirectErrorStream(true);
        builder.redirectOutput(new File(sDirectory, "mosquitto.log"));
        sProcess = builder.start();
        // a JVM that ends without Stop must not leave the broker holding the port
        if(!sHooked)
        {
            Runtime.getRuntime().addShutdownHook(new Thread(Mosquitto::Stop));
            sHooked = true;
        }

        long end = System.currentTimeMillis() + START_WAIT_TIME;
        while(true)
        {
            try(Socket socket = new Socket())
            {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
                return;
            }
            catch(IOException e)
            {
                if(!sProcess.isAlive() || System.currentTimeMillis() > end)
                {
                    String log = new String(Files.readAllBytes(new File(sDirectory, "mosquitto.log").toPath()), StandardCharsets.UTF_8);
                    Stop();
                    throw new IOException("mosquitto did not start on port " + port + ": " + log);
                }
                Thread.sleep(50);
            }
        }
    }

    public static synchronized void Stop()
    {
        if(sProcess != null)
        {
            sProcess.destroy();
            try
            {
                sProcess.waitFor();
            }
            catch(InterruptedException e)
            {
                sProcess.destroyForcibly();
            }
            sProcess = null;
        }

        if(sDirectory != null)
        {
            File[] files = sDirectory.listFiles();
            if(files != null)
                for(File file : files)
                    file.delete();
            sDirectory.delete();
            sDirectory = null;
        }
    }

    /**
     * Usage: Mosquitto [port] (default 18830); runs until the JVM is stopped.
     */
    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18830;
        Start(port);
        Process process = sProcess;
        System.out.println("mosquitto on tcp://127.0.0.1:" + port);
        process.waitFor();
    }
}
