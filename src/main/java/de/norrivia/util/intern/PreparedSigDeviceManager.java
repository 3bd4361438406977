/*
 * Keeps a process-wide registry of prepared signature devices, keyed by each device's hashCode,
 * which callers use as an int locator. createPreparedSignDeviceForNative builds a device through
 * the inherited factory and registers it. getDevice looks a device up and throws
 * InvalidCallException for an unknown locator. free drops one entry, while freeAll releases every
 * device's token resources and then discards the table. The table is created lazily.
 */
package de.norrivia.util.intern;

import de.norrivia.client.PreparedSigDevice;
import de.norrivia.client.signature.PreparedSigDeviceFactory;

import java.util.Hashtable;

public class PreparedSigDeviceManager extends PreparedSigDeviceFactory {
	
	private static final int CLASS_EXCEPTION_PREFIX = 0;
	private static Hashtable signDevicesInUse = null;
	
	static synchronized PreparedSigDevice createPreparedSignDeviceForNative()
	{
		PreparedSigDevice preparedSigDevice = 
			PreparedSigDeviceFactory.createPreparedSigDevice();
		PreparedSigDeviceManager.put(preparedSigDevice);
		return preparedSigDevice;
	}

	private static void put(PreparedSigDevice preparedSigDevice){
		if(signDevicesInUse == null) signDevicesInUse = new Hashtable();
		Integer key = new Integer(preparedSigDevice.hashCode());
		// A later device with an equal hashCode is not stored, so that locator still resolves to
		// the first device.
		if (!signDevicesInUse.containsKey(key)){
			signDevicesInUse.put(key, preparedSigDevice);
		}
	}

	public static synchronized PreparedSigDevice getDevice(int hashcodeofdevice) throws InvalidCallException {
		PreparedSigDevice preparedSigDevice=null;
		final String FCODE = "001";
		if( signDevicesInUse!=null ) preparedSigDevice = (PreparedSigDevice)signDevicesInUse.get(new Integer(hashcodeofdevice));
		if( preparedSigDevice==null ) {
			final String stackTxt = ("PreparedSigdevice mit Id \"" + hashcodeofdevice + "\" ID nicht gefunden, fehlender Aufruf von prepareNorriviaXml!");
			InvalidCallException ex = new InvalidCallException(
					stackTxt,
					"0001001",
					stackTxt);
			throw ex;
		}
		return preparedSigDevice;
	}
	
	public static synchronized void free(int hashcodeofdevice) {
		if (signDevicesInUse != null)
			signDevicesInUse.remove(new Integer(hashcodeofdevice));
	}
	
	public static synchronized void freeAll() {
		if (signDevicesInUse != null) {
			Object[] devices = signDevicesInUse.values().toArray();
			if (devices != null) {
				for (int i=0; i<devices.length; i++) {
					PreparedSigDevice preparedSigDevice = (PreparedSigDevice)devices[i];
					preparedSigDevice.freeTokenResources();					
					signDevicesInUse.remove(new Integer(preparedSigDevice.hashCode()));
					preparedSigDevice = null;
				}
			}
			// With the table set to null, the next put creates a fresh one.
			signDevicesInUse = null;
		}
	}
}
