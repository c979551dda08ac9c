// Stand-in for the AR System server protocol: the answer of the stand-in AR server (stub.ar.ArServer) to one
// ArRequest: the result or the error, the status messages, and the arguments after the call (out-parameters).
package stub.ar;

import java.io.Serializable;
import java.util.List;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.StatusInfo;

public class ArResponse implements Serializable {
	private static final long serialVersionUID = 1L;
	public Object result;
	public ARException error;
	public List<StatusInfo> status;
	public Object[] args;
}
