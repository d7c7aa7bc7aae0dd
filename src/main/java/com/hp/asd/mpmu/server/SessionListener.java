package com.hp.asd.mpmu.server;

import com.hp.asd.mpmu.util.error.Precondition;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * HttpSession events listener. Used to cleanup session resources
 * at session destroy as webclient should not care about resouce cleanup
 */
public class SessionListener implements HttpSessionListener
{
	static public interface AnySession
	{
		public void Logoff();
	}

	/**
	 * Maps a session id to its AnySession. The value is null before addSession and after an
	 * explicit logoff.
	 */
	private static Map sessions = Collections.synchronizedMap( new HashMap() );
		
	public void sessionCreated( HttpSessionEvent evt )
	{
		// Placeholder entry, because addSession requires the id to be present already.
		sessions.put( evt.getSession().getId(), null );
	}
	
	static public void addSession( HttpSession s, AnySession session )
	{
		Precondition.check( sessions.containsKey( s.getId() ), 
				"Session already created.");		
		sessions.put( s.getId(), session );		
	}

	static public boolean removeSession( HttpSession s, AnySession session )
	{
		boolean result = false;
		synchronized ( sessions ) {
			if ( sessions.containsKey( s.getId() ) )
			{
				Precondition.check( session == sessions.get( s.getId() ), 
						"Sessions must be equal.");
				// Set to null rather than removed, so sessionDestroyed skips Logoff after an explicit
				// logoff.
				sessions.put( s.getId(), null );
				result = true;
			}
		}
		// False when the session id is unknown, for example after the session was destroyed.
		return result;
	}
	
	public void sessionDestroyed( HttpSessionEvent evt )
	{
		if ( sessions.containsKey( evt.getSession().getId() ) )
		{				
			// One remove both takes and drops the entry, so an explicit logoff can't re-add it.
			AnySession session = (AnySession) sessions.remove( evt.getSession().getId() );
			// Logoff runs only for a session still registered here.
			if ( session != null )
			{ // logoff user if no previous explicit logoff
				session.Logoff();
			}
		}
	}
}
