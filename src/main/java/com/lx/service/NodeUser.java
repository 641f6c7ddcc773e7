/*
 * User record for a node session that holds its id, name and bound session. The three-argument
 * constructor only stores these values. The four-argument one also starts three threads that
 * receive, send and process on the session's route every 10 ms, stopping once beActived is cleared
 * or the session closes, and then sends the verify code if one is given. logout() ends those loops
 * and closes the session.
 */
package com.lx.service;

import com.lx.pio.Route;
import com.lx.pio.Session;
import com.lx.pio.User;

public class NodeUser implements User
{
	long id;
	String name;
	Session session;
	
	Thread[] routeThreads = new Thread[3];
	boolean beActived = false;
	/**
	 * Pause in ms between passes of each route thread, shorter than Client's 50.
	 */
	int sleepTime = 10;
	
	/**
	 * Last action time, as passed in through updateActionTime.
	 */
	long lastActionTime;
	
	public NodeUser(long id,String name,Session s)
	{
		this.session = s;
		this.id = id;
		this.name = name;
	}
	
	public NodeUser(long id,String name,Session s,byte[] verifyCode)
	{
		this.session = s;
		this.id = id;
		this.name = name;
		
		beActived = true;
		
		this.routeThreads[0] = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while (beActived && !session.isClosed())
				{
					try
					{
						Thread.sleep(sleepTime);
						// The route is fetched from the session again on every pass.
						Route route = session.getRoute();
						
						if (route != null)
						{
							if (route.isClosed())
							{
								// A closed route logs the user out, which closes the session and
								// ends all three loops.
								logout();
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
				while (beActived && !session.isClosed())
				{
					try
					{
						Thread.sleep(sleepTime);
						Route route = session.getRoute();
						
						if (route != null)
						{
							if (route.isClosed())
							{
								logout();
								continue;
							}
							else
							{
								route.sendNext();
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
				while (beActived && !session.isClosed())
				{
					try
					{
						Thread.sleep(sleepTime);
						Route route = session.getRoute();
						
						if (route != null)
						{
							if (route.isClosed())
							{
								logout();
								continue;
							}
							else
							{
								route.process("node user");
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
		
		// With a null code the threads still run, but no handshake is sent.
		if (verifyCode != null)
		{
			//发送握手信息
			this.session.getRoute().sendVerifyCode(verifyCode);
		}
	}

	@Override
	public long getId()
	{
		return id;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void setSession(Session session)
	{
		this.session = session;
	}

	@Override
	public Session getSession()
	{
		return session;
	}

	@Override
	public void updateActionTime(long time)
	{
		lastActionTime = time;
	}
	
	@Override
	public void logout()
	{
		this.beActived = false;
		// Closes the session only while it is open; a second call only clears the flag.
		if (this.session != null && !this.session.isClosed())
		{
			this.session.close();
		}
	}
	
	
}
