/*
 * Keeps two independent TCP connections, a game connection and a lobby connection, each with its
 * own socket, streams, running flag, timestamps and queue of received byte arrays. Callers set an
 * address, call CreatSocket to connect, then StartService to launch a polling thread that runs
 * run(). That thread polls available bytes every 50 ms and queues chunks of at most 2048 bytes.
 * MainThreadRun tells SysFunc when a queue holds data, and Recv removes the oldest chunk. Send and
 * read failures post negative codes to mHandler, which clears the matching running flag and
 * reports code 1 to SysFunc.
 */
package com.bf.wzmjtest;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Vector;

public class BaseThread implements Runnable
{
	Context mContext ;
	/**
	 * Volatile because the polling threads read these flags in their loop condition while other
	 * threads and the handler clear them.
	 */
	volatile boolean 			m_bServiceRunning = false;
	volatile boolean 			m_bServiceRunning_lobby =false;
	volatile Thread 				thread = null;
	volatile Thread        				thread_lobby = null;
	private Socket 		  		mSocket = null;
	private Socket 		  		mSocket_lobby = null;
	private DataOutputStream dos = null;
	private DataOutputStream dos_lobby = null;
	private DataInputStream		dis = null;
	private DataInputStream		dis_lobby = null;
	String 				IP;
	String 				IP_lobby;
	int 				PORT;
	int 				PORT_lobby;
	/**
	 * Set to the current time after a successful connect and again when the service starts.
	 */
	long 				sendHeart = -1;
	long 				sendHeart_lobby = -1;
	long 				reciveHeart = -1;
	long 				reciveHeart_lobby = -1;
	byte 				buffer[] = null;

	byte 				buffer_lobby[] = null;
	byte  				recvbuffer[] = null;
	byte  				recvbuffer_lobby[] = null;
	/**
	 * Holds the last available() count seen by xRecvNew, kept between polls.
	 */
	int 				length = 0;
	int 				length_lobby = 0;
	/** 数据包队列 */
	private Vector 		 List = new Vector();
	private Vector 		 List_lobby = new Vector();

	public BaseThread(Context context,int si)
	{
		mContext = context;
		initPara();
		initPara_lobby();
	}
	/**
	 * Closes the socket, then both streams, all in one try, so each field is nulled only after its
	 * own close succeeds.
	 */
	private void initPara_lobby()
	{
		try{
			if(mSocket_lobby!=null)
			{
				mSocket_lobby.close();
				mSocket_lobby = null;
			}
			if(dis_lobby!=null)
			{
				dis_lobby.close();
				dis_lobby = null;
			}
			if(dos_lobby!=null)
			{
				dos_lobby.close();
				dos_lobby = null;
			}
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
	private void initPara()
	{
		try{
			if(mSocket!=null)
			{
				mSocket.close();
				mSocket = null;
			}
			if(dis!=null)
			{
				dis.close();
				dis = null;
			}
			if(dos!=null)
			{
				dos.close();
				dos = null;
			}
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	public void setIPAndPort(String ip,int port)
	{
		this.IP = ip;
		this.PORT = port;
	}
	
	public void setIPAndPort_lobby(String ip,int port)
	{
		this.IP_lobby = ip;
		this.PORT_lobby = port;
	}
	
	///发送消息
	public synchronized int SendMsg_lobby(byte[] msgSend)
	{
		// Returns 1 after writing and flushing the whole array, and 0 when the array or stream is
		// null or the write fails; an empty array writes nothing but still returns 1. On failure
		// the flag is cleared after posting -3, so only the first failure while running notifies
		// the handler.
		Log.v("debug_yss","SendMsg_lobby");
		if(msgSend == null || dos_lobby == null)
			return 0;
		
		try
		{	
			if(msgSend!=null && msgSend.length>0)
			{
				dos_lobby.write(msgSend);
				dos_lobby.flush();
				Log.v("debug", "send Over");
			}
			
		} catch (Exception e)
		{
			e.printStackTrace();
			if(m_bServiceRunning_lobby)
			{
				mHandler.sendEmptyMessage(-3);
				m_bServiceRunning_lobby = false;
			}
			return 0;
		}
		return 1;
	}
	
	///发送消息
	public synchronized int SendMsg(byte[] msgSend)
	{
		// Same as the lobby sender, but posts -1 on a failed write.
		Log.v("debug_yss","SendMsg");
		if(msgSend == null || dos == null)
			return 0;
		
		try
		{	
			if(msgSend!=null && msgSend.length>0)
			{
				dos.write(msgSend);
				dos.flush();
				Log.v("debug", "send Over");
			}
			
		} catch (Exception e)
		{
			e.printStackTrace();
			if(m_bServiceRunning)
			{
				mHandler.sendEmptyMessage(-1);
				m_bServiceRunning = false;
			}
			return 0;
		}
		return 1;
	}
	
	
	/**
	 * Returns true at once while the service runs, without reconnecting. It closes any previous
	 * socket and connects with a 60 s timeout. The timeout catch comes before IOException, which
	 * it extends, so a timeout returns false without calling haveByteslobby(1), while an unknown
	 * host or any other I/O error reports it.
	 */
	public boolean CreatSocket_lobby()
	{
		if(m_bServiceRunning_lobby)
			return true;
		initPara_lobby();
		try
		{
			Log.v("debug_lobby",this.getClass().getName()+"_Connect ,ip = "+IP_lobby+",PORT = "+PORT_lobby);
			SocketAddress	sockAddr= new InetSocketAddress(IP_lobby,PORT_lobby);
			mSocket_lobby = new Socket();
			mSocket_lobby.connect(sockAddr,60000);
			dis_lobby = new DataInputStream(mSocket_lobby.getInputStream());
			dos_lobby = new DataOutputStream(mSocket_lobby.getOutputStream());
		
		}catch (UnknownHostException e)
		{
				e.printStackTrace();
				StopService_lobby();
			Log.v("debug", e.toString());
			SysFunc.haveByteslobby(1);
			return false;
		}
		catch (SocketTimeoutException e) {
				        e.printStackTrace();
				        StopService_lobby();
				        return false;
		}
		catch (IOException e)
		{
			StopService_lobby();
			
			e.printStackTrace();
			Log.v("debug", e.toString());
			SysFunc.haveByteslobby(1);
			return false;
		}
		sendHeart_lobby = System.currentTimeMillis();
		reciveHeart_lobby = System.currentTimeMillis();
		return true;
	}
	
	/**
	 * Same connect flow as the lobby, with a 30 s timeout and haveBytes for reporting.
	 */
	public boolean CreatSocket()
	{
		if(m_bServiceRunning)
			return true;
		initPara();
		try
		{
			Log.v("debug_yss",this.getClass().getName()+"_Connect ,ip = "+IP+",PORT = "+PORT);
			SocketAddress	sockAddr= new InetSocketAddress(IP,PORT);
			mSocket = new Socket();
			mSocket.connect(sockAddr,30000);
			dis = new DataInputStream(mSocket.getInputStream());
			dos = new DataOutputStream(mSocket.getOutputStream());
		
		}catch (UnknownHostException e)
		{
				e.printStackTrace();
				StopService();
			Log.v("debug", e.toString());
			SysFunc.haveBytes(1);
			return false;
		}
		catch (SocketTimeoutException e) {
				        e.printStackTrace();
				        StopService();
				        return false;
		}
		catch (IOException e)
		{
			StopService();
			
			e.printStackTrace();
			Log.v("debug", e.toString());
			SysFunc.haveBytes(1);
			return false;
		}
		sendHeart = System.currentTimeMillis();
		reciveHeart = System.currentTimeMillis();
		return true;
	}
	
	/**开始服务*/
	///启动处理队列线程
	public void StartService_lobby()
	{
		// The flag is set before the thread starts so the new thread's loop condition already
		// holds. Replacing thread_lobby makes any older lobby thread fail the identity test in
		// run() and exit. Queued chunks from an earlier session are dropped.
		if(m_bServiceRunning_lobby)
			return;
		else
			m_bServiceRunning_lobby = true;
		
		synchronized(List_lobby)
		{
			if(List_lobby!=null)
				List_lobby.clear();
		}
		
		thread_lobby = new Thread(this,"MsgFrameThreadLobby");
		thread_lobby.start();
	
		sendHeart_lobby = System.currentTimeMillis();
		reciveHeart_lobby = System.currentTimeMillis();
	}
	
	/**开始服务*/
	///启动处理队列线程
	public void StartService()
	{
		// Same start sequence as the lobby, using thread and List.
		if(m_bServiceRunning)
			return;
		else
			m_bServiceRunning = true;
		
		synchronized(List)
		{
			if(List!=null)
				List.clear();
		}
		
		thread = new Thread(this,"MsgFrameThread");
		thread.start();
	
		sendHeart = System.currentTimeMillis();
		reciveHeart = System.currentTimeMillis();
	}
	/**停止服务*/
	public void StopService_lobby()
	{
		// Closes only while running; clearing the flag first stops the polling loop on its next
		// check.
		if(m_bServiceRunning_lobby)
		{
			m_bServiceRunning_lobby =false;
			initPara_lobby();
		}
	}
	/**停止服务*/
	public void StopService()
	{
		if(m_bServiceRunning)
		{
			m_bServiceRunning =false;
			initPara();
		}
	}
	
	/**直接数据读出接口*/
	public synchronized byte[] readData_lobby(int buflen)
	{
		// Reads the available() count, capped at buflen, with readFully, and returns null when
		// nothing is available or the stream is null. Example: 3000 bytes available with buflen
		// 2048 returns 2048 bytes and leaves 952 for the next poll. An exception posts -4 once
		// while running.
		byte[] bs = null;
		try
		{	
			if(dis_lobby!= null)
			{	
				int length = dis_lobby.available();
				if(length > 0)
				{
					Log.v("debug", "readData start");
					if(length > buflen)
					{
						Log.v("debug", "readData:!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
						
						length = buflen;
					}
					recvbuffer_lobby = new byte[length];
					dis_lobby.readFully(recvbuffer_lobby);
					Log.v("debug", "readData over");
					bs = recvbuffer_lobby;
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			Log.v("debug", "1"+e.toString());
			if(m_bServiceRunning_lobby)
			{
				mHandler.sendEmptyMessage(-4);
				m_bServiceRunning_lobby = false;
			}
		}
		
		return bs;
	}
	
	/**直接数据读出接口*/
	public synchronized byte[] readData(int buflen)
	{
		// Same as the lobby reader, but posts -2 on failure.
		byte[] bs = null;
		try
		{	
			if(dis!= null)
			{	
				int length = dis.available();
				if(length > 0)
				{
					Log.v("debug", "readData start");
					if(length > buflen)
					{
						Log.v("debug", "readData:!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
						
						length = buflen;
					}
					recvbuffer = new byte[length];
					dis.readFully(recvbuffer);
					Log.v("debug", "readData over");
					bs = recvbuffer;
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			Log.v("debug", "1"+e.toString());
			if(m_bServiceRunning)
			{
				mHandler.sendEmptyMessage(-2);
				m_bServiceRunning = false;
			}
		}
		
		return bs;
	}
	
	
	/**添加数据到队列*/
	
	public void addToList(byte[] data)
	{
		// Null data is logged and skipped, so a read that returned nothing adds no entry.
		synchronized(List)
		{
			Log.v("debug", "addToList,data=");
			if(data!= null)
				List.addElement(data);
			else
				Log.v("debug", "addToList data = null");
	
			Log.v("debug", "addToList size"+List.size());
		}
	}

	/**添加数据到队列*/

	public void addToList_lobby(byte[] data)
	{
		synchronized(List_lobby)
		{
			Log.v("debug", "addToList,data=");
			if(data!= null)
			  List_lobby.addElement(data);
			else
				Log.v("debug", "addToList data = null");
	
			Log.v("debug", "addToList size"+List_lobby.size());
		}
	}

	/**队列中有数据时通知上层处理 */
	public void MainThreadRun()
	{
		// Code 0 to SysFunc signals queued data, while code 1 is used elsewhere for errors.
		if(List.size() > 0)
		{
			Log.v("debug", "MainThreadRun");
			SysFunc.haveBytes(0);
		}
		
		if(List_lobby.size() > 0)
		{
			Log.v("debug", "MainThreadRun");
			SysFunc.haveByteslobby(0);
		}
	}	
	/**从队列中取出一条数据 */
	public synchronized byte[] Recv_lobby(int n) {
		// 读取数据
		Log.v("debug", "Recv:start");
		// elementAt(0) throws on an empty queue, so callers must check that data is queued first.
		byte[] data = (byte[])List_lobby.elementAt(0);
		if(data!= null)
			List_lobby.removeElementAt(0);
			else
				Log.v("debug", "data:null");
    		return data;
  	}	
	
	/**从队列中取出一条数据 */
	public synchronized byte[] Recv(int n) {
		// 读取数据
		Log.v("debug", "Recv:start");
		// Same precondition as Recv_lobby: the game queue must not be empty.
		byte[] data = (byte[])List.elementAt(0);
		if(data!= null)
			List.removeElementAt(0);
			else
				Log.v("debug", "data:null");
    		return data;
  	}	
	
	
	
	 	/** 尝试读取可用数据并加入队列 */
	 synchronized public void xRecvNew_lobby() throws Exception
    {   
        try
        {
            if(dis_lobby!= null){   
            	// A failure from available() posts -4 and returns without reading.
            	length_lobby = dis_lobby.available();
            }
        } 
        catch (Exception e){
        	e.printStackTrace();
        	Log.v("debug", "1"+e.toString());
	            if(m_bServiceRunning_lobby)
	            {
	            	mHandler.sendEmptyMessage(-4);
	            	m_bServiceRunning_lobby = false;
	            }
	        return ;
        }
        if(length_lobby > 0)
        {
        	// readData_lobby returns null when nothing arrived, and addToList_lobby ignores null.
        	addToList_lobby(readData_lobby(2048));
        }
    }
	 
	 	/** 尝试读取可用数据并加入队列 */
	 synchronized public void xRecvNew() throws Exception
     {   
         try
         {
             if(dis!= null){   
             	// A failure here posts -2 and returns without reading.
             	length = dis.available();
             }
         } 
         catch (Exception e){
         	e.printStackTrace();
         	Log.v("debug", "1"+e.toString());
 	            if(m_bServiceRunning)
 	            {
 	            	mHandler.sendEmptyMessage(-2);
 	            	m_bServiceRunning = false;
 	            }
 	        return ;
         }
         if(length > 0)
         {
         	addToList(readData(2048));
         }
     }
	
	/** 网络异常处理*/
	public void dealNetError()
	{
		Log.v("debug", "dealNetError");
		SysFunc.haveBytes(1);
	}
	/** 处理网络错误消息: -1/-2 游戏服务器, -3/-4 大厅服务器*/
	Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// -3 and -4 are lobby errors; -1 and -2 fall through to the game branch because they
			// are at most 0.
			if(msg.what<=-3)
			{
				m_bServiceRunning_lobby = false;
				SysFunc.haveByteslobby(1);
			}
			else if(msg.what<=0)
			{
				m_bServiceRunning = false;
				dealNetError();
			}
		}
	};
	
	/**数据接收线程, 本线程的服务停止或重新启动时结束*/
	public void run() {
		Thread self = Thread.currentThread();
		// Each thread keeps looping only while it is the current thread for its connection and
		// that flag is set. The body polls every connection whose flag is set, so with both
		// running each thread polls both; the synchronized readers serialize them.
		while ((self == thread && m_bServiceRunning) || (self == thread_lobby && m_bServiceRunning_lobby))
		{
			try
			{
				if(m_bServiceRunning)
					 this.xRecvNew();
				if(m_bServiceRunning_lobby)
					 this.xRecvNew_lobby();
				
			     // Waits 50 ms between polls; exceptions are logged and the loop carries on.
			     Thread.sleep(50);
			     Thread.yield();
				
			} 
			catch (Exception e)	{
				 e.printStackTrace();
			}
		}
	}
}
