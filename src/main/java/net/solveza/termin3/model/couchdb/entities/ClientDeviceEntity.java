/*
 * Creates client records in the local database, typed "client" with origin "device", and wraps
 * already loaded documents without changing them.
 */
package net.solveza.termin3.model.couchdb.entities;

import com.couchbase.lite.Document;

import net.solveza.termin3.common.Enums;

public class ClientDeviceEntity extends ClientEntity {

	public ClientDeviceEntity(Document doc) {
		super(doc);
	}
	
	public ClientDeviceEntity(String name, String phoneMobile){
		super(Enums.DatabaseType.LOCAL);
		setType("client");
		setName(name);
		setPhoneMobile(phoneMobile);
		setOrigin("device");
	}
}
