package com.valritia.tbnn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bf.wzmjtest.ScriptBean;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** 启动的界面对本机的游戏与大厅服务器 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private ActivityController<MainActivity> app;

	/** 在设置的端口上监听 */
	private static ServerSocket listen(int port) throws Exception
	{
		// Backlog 1 is enough because the app opens one connection per server.
		return new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
	}

	private static Socket accept(ServerSocket server) throws Exception
	{
		// Both timeouts make a missing connection or a missing byte fail after 5 s instead of
		// hanging.
		server.setSoTimeout(5000);
		Socket socket = server.accept();
		socket.setSoTimeout(5000);
		return socket;
	}

	/** 推进主线程, 直到界面上出现这一行 (最多约 5 秒) */
	private void await(String line) throws Exception
	{
		// Matching the trailing newline requires a whole line, not the start of a longer one; on
		// failure the assertion message is the full screen.
		for(int i = 0; i < 100 && !screen().contains(line + "\n"); i++)
			step();
		assertTrue(screen(), screen().contains(line + "\n"));
	}

	/** 推进主线程 50 ms */
	private static void step() throws Exception
	{
		// The real sleep gives the connection threads time to deliver bytes. idleFor then runs the
		// looper work due in the next 50 ms, including one loop tick.
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	private String screen()
	{
		return app.get().screen.getText().toString();
	}

	@Test
	public void receivesSendsAndStops() throws Exception
	{
		try(ServerSocket gameServer = listen(18601); ServerSocket lobbyServer = listen(18602))
		{
			app = Robolectric.buildActivity(MainActivity.class).setup();
			Socket lobby = accept(lobbyServer);
			Socket game = accept(gameServer);
			game.getOutputStream().write("first".getBytes());
			await("game:first");
			game.getOutputStream().write("second".getBytes());
			await("game:second");
			lobby.getOutputStream().write("hall".getBytes());
			await("lobby:hall");
			// Two packets written in order must be shown in order.
			assertTrue(screen().indexOf("game:first") < screen().indexOf("game:second"));
			// 1 means the send succeeded on a live link; the peer must read the same byte.
			assertEquals(1, app.get().baseThread.SendMsg(new byte[] {7}));
			assertEquals(7, game.getInputStream().read());
			assertEquals(1, app.get().baseThread.SendMsg_lobby(new byte[] {8}));
			assertEquals(8, lobby.getInputStream().read());
			// After destroy, both servers read end of stream (-1), and every thread named
			// MsgFrameThread must end within 1 s.
			app.destroy();
			assertEquals(-1, game.getInputStream().read());
			assertEquals(-1, lobby.getInputStream().read());
			for(Thread thread : Thread.getAllStackTraces().keySet())
				if(thread.getName().startsWith("MsgFrameThread"))
				{
					thread.join(1000);
					assertFalse(thread.getName(), thread.isAlive());
				}
		}
	}

	@Test
	public void noServerShowsNetError() throws Exception
	{
		// Nothing listens, so both connections fail; SendMsg then returns 0.
		app = Robolectric.buildActivity(MainActivity.class).setup();
		await("lobby:net error");
		await("game:net error");
		assertEquals(0, app.get().baseThread.SendMsg(new byte[] {1}));
	}

	@Test
	public void brokenLinkShowsNetError() throws Exception
	{
		try(ServerSocket gameServer = listen(18601); ServerSocket lobbyServer = listen(18602))
		{
			app = Robolectric.buildActivity(MainActivity.class).setup();
			Socket lobby = accept(lobbyServer);
			Socket game = accept(gameServer);
			lobby.close();
			// Closing the peer end alone need not be noticed, so the loop keeps sending on the
			// lobby link while stepping.
			for(int i = 0; i < 100 && !screen().contains("net error"); i++)
			{
				app.get().baseThread.SendMsg_lobby(new byte[] {1});
				step();
			}
			await("lobby:net error");
			// The game link must keep working after the lobby link fails.
			game.getOutputStream().write("up".getBytes());
			await("game:up");
			game.close();
			for(int i = 0; i < 100 && !screen().contains("game:net error"); i++)
			{
				app.get().baseThread.SendMsg(new byte[] {1});
				step();
			}
			await("game:net error");
		}
	}

	@Test
	public void showsPayResult() throws Exception
	{
		app = Robolectric.buildActivity(MainActivity.class).setup();
		// The test expects "success" to show pay:true and "fail" to show pay:false.
		new ScriptBean().setPay("success");
		await("pay:true");
		new ScriptBean().setPay("fail");
		await("pay:false");
	}
}
