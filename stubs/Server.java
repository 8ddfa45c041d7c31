/*
 * Stand-in for the game or lobby server, which can't be had here: not the real server.
 * java stubs/Server.java <port>: listens on 127.0.0.1, sends each line typed on standard input to the connected app
 * as one packet, prints what the app sends, and ends when the app disconnects.
 */
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Server
{
	public static void main(String[] args) throws Exception
	{
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getByName("127.0.0.1"));
		Socket app = server.accept();
		System.out.println("app connected");
		OutputStream out = app.getOutputStream();
		Thread typed = new Thread(() ->
		{
			try
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				for(String line; (line = in.readLine()) != null;)
				{
					out.write(line.getBytes());
					out.flush();
				}
			}
			catch(Exception e)
			{
				System.out.println(e);
			}
		});
		typed.setDaemon(true);
		typed.start();
		InputStream in = app.getInputStream();
		byte[] buffer = new byte[2048];
		for(int n; (n = in.read(buffer)) > 0;)
			System.out.println("app sent: " + new String(buffer, 0, n));
		System.out.println("app disconnected");
	}
}
