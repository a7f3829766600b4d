// Stand-in server for the network side of the app (the live-stream API, the camera's system-info
// endpoint and an SSDP responder), on loopback only. Every answer is looked up in the data file,
// which is reread on each request; an unreadable file answers 500.
package medicam.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class StandInServer
{
    private final File dataFile;
    private final HttpServer http;
    private final DatagramSocket ssdp;

    public StandInServer(int httpPort, int ssdpPort, File dataFile) throws IOException
    {
        this.dataFile = dataFile;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/api/v1/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                answer(exchange);
            }
        });
        ssdp = new DatagramSocket(new InetSocketAddress(loopback, ssdpPort));
    }

    public void start()
    {
        http.start();
        Thread responder = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                respondToSearches();
            }
        }, "ssdp-responder");
        responder.setDaemon(true);
        responder.start();
    }

    public void stop()
    {
        ssdp.close();
        http.stop(0);
    }

    private JSONObject readData() throws Exception
    {
        return new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    }

    private static JSONObject find(JSONArray streams, String field, String value) throws JSONException
    {
        for (int i = 0; i < streams.length(); i++)
        {
            JSONObject stream = streams.getJSONObject(i);
            if (value.equals(stream.optString(field)))
            {
                return stream;
            }
        }
        return null;
    }

    private void answer(HttpExchange exchange) throws IOException
    {
        int status = 200;
        String body;
        try
        {
            JSONObject data = readData();
            JSONArray streams = data.getJSONArray("streams");
            String[] parts = exchange.getRequestURI().getPath().substring("/api/v1/".length()).split("/");
            Object found = null;
            if (parts.length == 1 && parts[0].equals("streams"))
            {
                found = streams;
            }
            else if (parts.length == 1 && parts[0].equals("system"))
            {
                found = data.getJSONObject("system");
            }
            else if (parts.length == 2 && parts[0].equals("streams"))
            {
                found = find(streams, "key", parts[1]);
            }
            else if (parts.length == 2 && parts[0].equals("share"))
            {
                found = find(streams, "shareCode", parts[1]);
            }
            if (found == null)
            {
                status = 404;
                body = "{\"error\":\"not found\"}";
            }
            else
            {
                body = found.toString();
            }
        }
        catch (Exception e)
        {
            status = 500;
            body = "{\"error\":\"data unreadable\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Answers an M-SEARCH whose ST is ssdp:all or the data file's service type. */
    private void respondToSearches()
    {
        byte[] buffer = new byte[2048];
        while (!ssdp.isClosed())
        {
            try
            {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                // The socket is bound to a loopback port and never joins SSDP's multicast group,
                // so only searches sent straight to this port are seen.
                ssdp.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                String target = null;
                for (String line : request.split("\r\n"))
                {
                    if (line.toUpperCase().startsWith("ST:"))
                    {
                        target = line.substring(3).trim();
                    }
                }
                String serviceType = readData().getJSONObject("ssdp").getString("st");
                if (request.startsWith("M-SEARCH") && (serviceType.equals(target) || "ssdp:all".equals(target)))
                {
                    // The reply is sent at once, with no delay taken from the search's MX. It
                    // carries only CACHE-CONTROL, ST and LOCATION, without the EXT, USN and SERVER
                    // headers that UPnP devices send in a search response.
                    String reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nST: " + serviceType
                            + "\r\nLOCATION: http://127.0.0.1:" + http.getAddress().getPort() + "/api/v1/streams\r\n\r\n";
                    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                    ssdp.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
                }
            }
            catch (Exception e)
            {
                // Closed on stop, or a search that could not be answered.
            }
        }
    }
}
