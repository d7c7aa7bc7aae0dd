/*
 * Declares user authentication, by credentials or by an existing session id, plus a check of
 * whether a user may perform an operation.
 */
package com.hp.asd.mpmu.server;

import com.hp.asd.spm.mpmuintf.UserWithRole;

/**
 * Auth2Service
 *
 * User authentication and authorization service.
 */
public interface Auth2Service
{
    String     logon(String userName, String pwd) ;	
 	UserWithRole logon(String sessionID);
 	
 	boolean checkUserForOperation(String userId, String operation);
}
