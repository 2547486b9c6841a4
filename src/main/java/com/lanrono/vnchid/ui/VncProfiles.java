/*
 * Plain holder for a saved connection profile: id, name, user name, password, host address, port
 * and an integer OS code. The six-argument constructor leaves _id at its default of 0.
 */
package com.lanrono.vnchid.ui;

public class VncProfiles {
	// profile fields
	int _id;
	String _name;
	String _username;
	String _pass;
	String _ip;
	int _port;
	int _os;

	// Empty constructor
	public VncProfiles() {
	}

	// constructor
	public VncProfiles(int id, String name, String username, String pass, String IP, int Port, int OS) {
		this._id = id;
		this._name = name;
		this._username = username;
		this._pass = pass;
		this._ip = IP;
		this._port = Port;
		this._os = OS;
	}

	// constructor
		public VncProfiles(String name, String username, String pass, String IP, int Port, int OS) {
			this._name = name;
			this._username = username;
			this._pass = pass;
			this._ip = IP;
			this._port = Port;
			this._os = OS;
		}


	/**
	 * Port constant and OS codes shared as static values, with the OS codes running 0 to 2.
	 */
	public static final int DEFAULT_PORT = 5900;

	public static final int OS_WINDOWS = 0;
	public static final int OS_MAC = 1;
	public static final int OS_LINUX = 2;

}
