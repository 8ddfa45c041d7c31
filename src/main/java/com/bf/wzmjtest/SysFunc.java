package com.bf.wzmjtest;

import com.valritia.tbnn.MainActivity;

/** 上层: BaseThread 与 ScriptBean 的通知显示在运行中的界面上 */
public class SysFunc
{
	/** 游戏服务器: 0 = 队列中有数据, 取出一条; 1 = 网络错误 */
	public static void haveBytes(int n)
	{
		show("game:" + (n == 0 ? new String(MainActivity.running.baseThread.Recv(0)) : "net error"));
	}

	/** 大厅服务器: 0 = 队列中有数据, 取出一条; 1 = 网络错误 */
	public static void haveByteslobby(int n)
	{
		show("lobby:" + (n == 0 ? new String(MainActivity.running.baseThread.Recv_lobby(0)) : "net error"));
	}

	/** 支付结果 */
	public static void onPayResult(boolean ok)
	{
		show("pay:" + ok);
	}

	/** 在界面上加一行 (可能来自连接线程, 在 UI 线程中改界面) */
	private static void show(final String line)
	{
		final MainActivity activity = MainActivity.running;
		activity.runOnUiThread(() -> activity.screen.append(line + "\n"));
	}
}
