// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

/** Keywords a value may hold instead of data; the server replaces them when it stores the value. */
public enum Keyword {
	DEFAULT, USER, TIMESTAMP, TIME, DATE, SCHEMA, SERVER, WEEKDAY, GROUPS, OPERATION, NULL;
}
