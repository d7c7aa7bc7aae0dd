package com.hp.asd.mpmu.server;

import org.apache.soap.rpc.SOAPContext;
import org.w3c.dom.Element;

/**
 * Server Internal API. Serves as interface with Server webclients.
 */
public interface ServerInternalApi
{
    // TODO - Attempt to login should fail though return value and success need not be assumed 
	boolean Logon( SOAPContext context, String userName, String password );

	// TODO - Attempt to login should fail though return value and success need not be assumed
	boolean Logon( SOAPContext context, String domain );
	
	/**
	 * Logon variant that takes no context and no credentials.
	 */
	void TrustedLogon();

	void Logoff();

	boolean IsLoggedOn();

	Element GetMarvelList();

	void SaveAsOfflineMarvel( String marvelId, String newMarvelId );

	String SaveAsNewOfflineMarvel( String marvelName, String family );

	void DeleteOfflineMarvel( String MarvelId );
	
	// TODO - Subscribe() should fail through return value and success need not be assumed
	boolean Subscribe( String MarvelId, String category );

	// TODO - unsubscribe() should fail through return value and success need not be assumed
	boolean Unsubscribe( String MarvelId, String category );

	void DisconnectFromMarvel( String MarvelId );
	
	boolean IsSubscribed( String MarvelId, String category );

	// TODO - update() should fail through return value and success need not be assumed
	boolean Update( String MarvelId, String category );

	/**
	 * Checks whether GetUpdatePacket has a packet to return.
	 */
	boolean IsUpdatePacketAvailable();

	Element GetUpdatePacket();

	/**
	 * Takes the update id as a string, the same type GetIDOfLastQueuedUpdatePacket returns.
	 */
	void AcknowledgeUpdatePacket( String updateID );

	String GetIDOfLastQueuedUpdatePacket();

	Element GetClientSettings();

	void SaveClientSettings( Element settings );

	Element GetUISchema( String marvelType );

	void BeginIssuingCommands( String marvelId );
	
	void EndIssuingCommands( String marvelId );
	
	boolean IsIssuingCommands( String marvelId );
}
