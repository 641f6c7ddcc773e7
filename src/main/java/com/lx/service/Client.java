/*
 * Client session that runs one pipe through a Route using its own three polling threads. The
 * constructors encode the verify code as UTF-8 and call setPipe. setPipe wraps the pipe in a Route
 * with blocking receive, gives the session a fresh id and makes the session the route's listener.
 * start() launches threads that receive, send and process on that route every sleepTime ms, then
 * sends the verify code. Each thread calls close() once the route reports closed. close() ends the
 * loops, closes the pipe and sends EVENT_CLOSE to the listener.
 */
package com.lx.service;

import com.lx.pio.Pipe;
import com.lx.pio.Route;
import com.lx.pio.Session;
import com.lx.pio.pipe.SocketPipe;
import com.lx.util.Listener;
import com.lx.util.Log;

import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

public class Client extends Session
{
	/**
	 * The pipe the route reads and writes; close() closes it only if it is still open.
	 */
	Pipe pipe;
	
	/**
	 * Receiver, sender and processor threads, at indexes 0 to 2, created by start().
	 */
	Thread[] routeThreads = new Thread[3];
	/**
	 * Loop flag read by all three threads; close() clears it so each thread leaves after its
	 * current pass.
	 */
	boolean beActived = false;
	/**
	 * Pause in ms before each pass of every route thread.
	 */
	int sleepTime = 50;
	
	byte[] verifyCode;
	
	Listener listener;
	
	public final static int EVENT_VERIFY_ERROR = 0x101;
	public final static int EVENT_IO_ERROR = 0x102;
	public final static int EVENT_CLOSE = 0x103;
	
	final AtomicBoolean clientClosed = new AtomicBoolean();
	
	/**
	 * Leaves pipe and route unset; start() uses route, so setPipe must run before it.
	 */
	protected Client()
	{

	}
	
	public Client(Pipe pipe,String verifyCode) throws Exception
	{
		// The verify code is sent as UTF-8. A null code sends none, for a service with no
		// verifyCode.
		this.verifyCode = verifyCode == null ? null : verifyCode.getBytes("utf-8");
		setPipe(pipe);
		
	}
	
	public Client(String host, int port,String verifyCode) throws Exception
	{
		this.verifyCode = verifyCode == null ? null : verifyCode.getBytes("utf-8");
		// The TCP socket is opened here, so a failed connect throws out of the constructor.
		SocketPipe pipe = new SocketPipe(new Socket(host, port), false);
		setPipe(pipe);
	}
	
	void setPipe(Pipe pipe)
	{
		this.pipe = pipe;
		
		this.route = new Route(this.pipe, this);
		
		// idCreator comes from Session; the route gets the same id as the session.
		this.id = idCreator.createId();
		
		this.route.setId(id);
		this.route.setListener(this);
		// Blocking receive mode, whereas NodeService.bind defaults to unblocked unless receiveMode
		// is "1".
		this.route.setReceiveMode(Route.MODE_RECEIVE_BLOCK);
		this.route.enableAutoSetting(true);
	}
	
	public void start()
	{
		// Set before the threads start, so their loops run from the first check.
		beActived = true;
		
		this.routeThreads[0] = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while (beActived)
				{
					try
					{
						Thread.sleep(sleepTime);
						if (route != null)
						{
							if (route.isClosed())
							{
								// After the first call close() returns at once, so continue just
								// loops until beActived is false.
								close();
								continue;
							}
							else
							{
								route.receiveNext(0);
							}
						}
					}
					catch(Exception e)
					{
						
					}
				}
			}
		});
		
		this.routeThreads[1] = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while (beActived)
				{
					try
					{
						Thread.sleep(sleepTime);
						if (route != null)
						{
							if (route.isClosed())
							{
								close();
								continue;
							}
							else
							{
								route.sendNext();
							}
						}
						else
						{
							if (route.isClosed())
							{
								close();
							}
						}
					}
					catch(Exception e)
					{
						
					}
					
				}
			}
		});
		
		this.routeThreads[2] = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while (beActived)
				{
					try
					{
						Thread.sleep(sleepTime);
						if (route != null)
						{
							if (route.isClosed())
							{
								close();
								continue;
							}
							else
							{
								route.process("client ");
							}
						}
						else
						{
							if (route.isClosed())
							{
								close();
							}
						}
					}
					catch(Exception e)
					{
						
					}
				}
				
			}
		});
		
		this.routeThreads[0].start();
		this.routeThreads[1].start();
		this.routeThreads[2].start();
		
		// Runs after all three threads are started; verifyCode is null here when the constructor
		// was given null.
		route.sendVerifyCode(verifyCode);
	}
	
	public void setListener(Listener l)
	{
		this.listener = l;
	}
	
	public void close()
	{
		// Every thread calls close() when the route is closed, so the clientClosed flag, set
		// atomically, makes this run once and the listener gets EVENT_CLOSE only once.
		if (!clientClosed.compareAndSet(false, true))
		{
			return;
		}
		
		beActived = false;
		
		Log.println("client close....");
		
		// Session's own close runs before the pipe is closed and before the listener is told.
		super.close();
		
		if (pipe != null && !pipe.isClosed())
		{
			pipe.close();
		}
		
		if (listener != null)
		{
			// The listener receives this Client as the event argument.
			listener.onEvent(EVENT_CLOSE, this);
		}
	}
}
