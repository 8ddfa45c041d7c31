/*
 * Sets up the app's only screen, a TextView that SysFunc appends lines to, and a BaseThread with
 * game and lobby addresses read from resources. A thread named "Connect" opens the lobby link
 * first and then the game link, so onCreate never waits on sockets. On the main looper, a loop
 * calls MainThreadRun every 50 ms until onDestroy removes it and stops both services.
 */
package com.valritia.tbnn;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import com.bf.wzmjtest.BaseThread;

/** 启动界面: 连接大厅与游戏服务器, 每 50 ms 调用 MainThreadRun() */
public class MainActivity extends Activity
{
	/** 运行中的界面, SysFunc 在这里显示 */
	public static MainActivity running;
	public BaseThread baseThread;
	public TextView screen;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable loop = new Runnable()
	{
		public void run()
		{
			baseThread.MainThreadRun();
			// Reposting itself keeps the tick running until onDestroy removes it.
			handler.postDelayed(this, 50);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		screen = new TextView(this);
		setContentView(screen);
		// SysFunc.show reaches the screen through this static, so it is set before the connection
		// thread starts.
		running = this;
		baseThread = new BaseThread(this, 0);
		baseThread.setIPAndPort(getString(R.string.game_ip), getResources().getInteger(R.integer.game_port));
		baseThread.setIPAndPort_lobby(getString(R.string.lobby_ip), getResources().getInteger(R.integer.lobby_port));
		new Thread(() ->
		{
			// Each service starts only if its socket was created.
			if(baseThread.CreatSocket_lobby())
				baseThread.StartService_lobby();
			if(baseThread.CreatSocket())
				baseThread.StartService();
		}, "Connect").start();
		handler.postDelayed(loop, 50);
	}

	@Override
	protected void onDestroy()
	{
		Log.v("debug", "onDestroy");
		handler.removeCallbacks(loop);
		baseThread.StopService();
		baseThread.StopService_lobby();
		super.onDestroy();
	}
}
