// Stand-in for the AR System server protocol: one call of the stand-in client (com.bmc.arsys.api.ARServerUser)
// to the stand-in AR server (stub.ar.ArServer), sent with Java serialization.
package stub.ar;

import java.io.Serializable;

public class ArRequest implements Serializable {
	private static final long serialVersionUID = 1L;
	public String method;
	public Object[] args;
	public String user;
	public String password;
	public String authentication;
	public String impersonatedUser;
	public String locale;
	public String timeZone;
}
