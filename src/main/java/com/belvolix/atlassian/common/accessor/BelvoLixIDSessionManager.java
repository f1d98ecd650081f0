package com.belvolix.atlassian.common.accessor;

import com.belvolix.atlassian.common.ao.BelvoLixIDSessionStorage;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class BelvoLixIDSessionManager {

    // the length of the interval for the cleanup of obsolete sessions
    private final long CLEANUP_INTERVAL_MILLIS = 24*60*60*1000;
    
    private static long lastCleanupTime = 0;
    
    private final BelvoLixIDSessionStorage storage;
    
    public BelvoLixIDSessionManager(BelvoLixIDSessionStorage storage)
    {
        this.storage = storage;
    }
    
    /**
     * Updates the session or invalidates if the time limit has been passed.
     * 
     * @param request The request that represents the session.
     * @param response The response required for invalidating the session.
     * @return True in case that the session was expired and has been invalidated.
     */
    public boolean updateSession(HttpServletRequest request, HttpServletResponse response)
    {
        // Passing false looks up an existing session only, so a request without one never gets a
        // new session created here.
        HttpSession session = request.getSession(false);
        if (session == null)
        {
            // no session available, so there is nothing to do
            return false;
        }
        
        final String sessionId = session.getId();
        final long sessionTimeoutMins = getEffectiveSessionTimeoutDuration();

        // The effective timeout is never negative, so this returns for zero; that also makes the
        // later zero branch unreachable from here.
        if (sessionTimeoutMins <= 0)
        {
            // session timeout has been disabled, so don't check
            return false;
        }
        
        long lastAccessTime = storage.getLastAccessTime(sessionId);
                
        // compute the time when the session is expected to timeout
        long sessionTimeout = lastAccessTime + (sessionTimeoutMins*60*1000);
        
        // and get the time right now
        long currentTime = System.currentTimeMillis();
        
        if (sessionTimeoutMins != 0)
        {
            if (currentTime >= sessionTimeout) 
            {
                // the session has timed out, as its session timeout limit has been reached
                this.invalidateSession(request, response, session);
                // The container session is invalidated and its cookies removed before the stored
                // entry is dropped, so the caller gets true only after both.
                storage.invalidate(sessionId);
                return true;
            }
            else
            {
                // update the session
                storage.setLastAccessTime(sessionId, currentTime);
                // Keeps the container's own idle limit at twice the configured timeout, the window
                // the stored entries are kept for, so the expiry above runs first, e.g. 30 minutes
                // becomes 3600 seconds.
                session.setMaxInactiveInterval((int)(sessionTimeoutMins*60*2));
            }
        }
        else
        {
            // no session timeout has been specified, so we only set a new maxInactiveInterval
            storage.setLastAccessTime(sessionId, currentTime);
            
            // a negative interval keeps the container from invalidating the session
            session.setMaxInactiveInterval(-1);
        }
        
        // check if we should cleanup some obsolete entries
        this.cleanUpInactiveSessions();
        
        return false;
    }
    
    /**
     * Runs at most once per CLEANUP_INTERVAL_MILLIS across all instances, because lastCleanupTime
     * is static.
     */
    private void cleanUpInactiveSessions()
    {
        // check if we should cleanup some obsolete entries
        long currentTime = System.currentTimeMillis();
        
        // check if we reached the end of the interval
        if (currentTime < lastCleanupTime + CLEANUP_INTERVAL_MILLIS) return;
        
        // we will perform the cleanup now, so update the last timestamp
        lastCleanupTime = currentTime;
        
        // tell the session storage to invalidate all those sessions
        // that have been inactive for a certain amount of time
        
        long sessionTimeoutMillis = getEffectiveSessionTimeoutDuration()*60*1000;
        long inactiveDuration;
        if (sessionTimeoutMillis != 0)
        {
            // Entries are kept for twice the timeout, e.g. 30 minutes keeps entries idle for less
            // than 3,600,000 ms.
            inactiveDuration = sessionTimeoutMillis*2;
        }
        else
        {
            // With no timeout, entries idle longer than one day are removed.
            inactiveDuration = CLEANUP_INTERVAL_MILLIS;
        }

        storage.invalidateInactive(inactiveDuration);
    }
    
    /**
     * Invalidation can fail with IllegalStateException if the session already ended; cookie
     * removal still runs in that case.
     */
    private void invalidateSession(HttpServletRequest request, HttpServletResponse response, HttpSession session)
    {
    	// we just are going to invalidate the session
    	try
    	{
            session.invalidate();
    	}
    	catch (IllegalStateException e)
    	{
            // session did already timeout
    	}
        
        // clean up all session cookies (without a max age)
        this.removeSessionCookies(request, response);	
    }
     
    // delete the session cookies
    private void removeSessionCookies(HttpServletRequest request, HttpServletResponse response)
    {
        // retrieve all cookies from the request
        Cookie[] cookies = request.getCookies();
        
        // Requests without cookies return null here rather than an empty array.
        if (cookies == null)
        {
                return;
        }
        
        // A request's cookies never carry a max age (always -1), so the plug-in's persistent
        // trust-device cookie is told by its name and kept; every other one is sent back with an
        // empty value, path "/" and max age 0.
        for(Cookie cookie : cookies)
        {
            // a session cookie will not have a max age
            if (cookie.getMaxAge() == -1 && !cookie.getName().startsWith("secsignid_trustdevicetoken_"))
            {
                // remove the cookie
                cookie.setValue("");
                cookie.setPath("/");
                // time 0 is expired instantly
                cookie.setMaxAge(0);
                response.addCookie(cookie);
            }
        }
    }
    
    private long getEffectiveSessionTimeoutDuration()
    {
        // Negative configured values are mapped to 0, so callers only ever see zero or a positive
        // number of minutes.
        long sessionTimeout = BelvoLixIDCommonStaticAccessor.getSessionTimeoutDuration();
        // negative values are treated as no timeout
        if (sessionTimeout < 0) sessionTimeout = 0;
        
        return sessionTimeout;
    }
}
