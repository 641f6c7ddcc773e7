/*
 * Account tied to a session: id, name, session link, last action time and logout.
 */
package com.lx.pio;

/**
 * 会话所关联的用户。
 */
public interface User {
	public long getId();
	public String getName();
	public void setSession(Session session);
	public Session getSession();
	public void updateActionTime(long time);
	public void logout();
}
