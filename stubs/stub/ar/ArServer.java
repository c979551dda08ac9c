// Stand-in for an AR System server: a small in-memory server that answers the stand-in client classes
// (com.bmc.arsys.api.ARServerUser) over a socket, with Java serialization (ArRequest / ArResponse).
// It keeps forms, fields, entries, users and groups in memory; form definitions come from the definition
// files imported through ARServerUser.importDefFromFile (format: see DefinitionReader).
//
// Start:  java -cp target/classes stub.ar.ArServer [port] [adminUser] [adminPassword]
//         (defaults: port 9555, user "Demo", password "demo"; port 0 picks a free port)
// In a test:  ArServer server = ArServer.start(0, "Demo", "demo"); ... server.getPort() ... server.stop();
package stub.ar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.bmc.arsys.api.ARException;

public class ArServer {
	public static final int DEFAULT_PORT = 9555;
	public static final String DEFAULT_USER = "Demo";
	public static final String DEFAULT_PASSWORD = "demo";
	/** A connection idle this long is closed (the client reopens it after a shorter idle time). */
	private static final int IDLE_TIMEOUT_MILLIS = 180000;

	private final Store store;
	private final ServerSocket serverSocket;
	private final Set<Socket> connections = Collections.synchronizedSet(new HashSet<Socket>());
	private volatile boolean running = true;

	private ArServer(ServerSocket serverSocket, String adminUser, String adminPassword) {
		this.serverSocket = serverSocket;
		this.store = new Store(System.getProperty("stub.ar.serverName", "localhost"), adminUser, adminPassword);
	}

	/** Starts a server on the port (0 = a free port) with one administrator account. */
	public static ArServer start(int port, String adminUser, String adminPassword) throws IOException {
		ArServer server = new ArServer(new ServerSocket(port), adminUser, adminPassword);
		Thread acceptor = new Thread(server::acceptLoop, "ar-stand-in-accept-" + server.getPort());
		acceptor.setDaemon(true);
		acceptor.start();
		return server;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Stops accepting and closes all connections; the data is dropped. */
	public void stop() {
		running = false;
		try {
			serverSocket.close();
		} catch (IOException e) {
			// closing anyway
		}
		for (Socket s : new ArrayList<Socket>(connections)) {
			try {
				s.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		String user = args.length > 1 ? args[1] : DEFAULT_USER;
		String password = args.length > 2 ? args[2] : DEFAULT_PASSWORD;
		ArServer server = start(port, user, password);
		System.out.println("AR stand-in server listening on port " + server.getPort() + " (administrator " + user
			+ ")");
		Thread.currentThread().join();
	}

	private void acceptLoop() {
		while (running) {
			try {
				Socket socket = serverSocket.accept();
				connections.add(socket);
				Thread t = new Thread(() -> serve(socket), "ar-stand-in-connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (running) {
					System.err.println("AR stand-in: accept failed: " + e);
				}
			}
		}
	}

	private void serve(Socket socket) {
		try {
			socket.setSoTimeout(IDLE_TIMEOUT_MILLIS);
			socket.setTcpNoDelay(true);
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			out.flush();
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
			while (running) {
				ArRequest request = (ArRequest) in.readObject();
				ArResponse response = handle(request);
				out.reset();
				out.writeObject(response);
				out.flush();
			}
		} catch (EOFException | SocketTimeoutException | SocketException e) {
			// client gone, idle or server stopped
		} catch (IOException | ClassNotFoundException e) {
			if (running) {
				System.err.println("AR stand-in: connection failed: " + e);
			}
		} finally {
			connections.remove(socket);
			try {
				socket.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
	}

	/** Runs one call under the store's lock. */
	ArResponse handle(ArRequest request) {
		ArResponse response = new ArResponse();
		response.status = new ArrayList<>();
		response.args = request.args;
		Object[] args = request.args == null ? new Object[0] : request.args;
		try {
			Method method = null;
			for (Method m : ApiHandler.class.getMethods()) {
				if (m.getName().equals(request.method) && m.getParameterCount() == args.length
					&& m.getDeclaringClass() == ApiHandler.class) {
					method = m;
				}
			}
			if (method == null) {
				throw Store.error(9999, "Unknown call", request.method + "/" + args.length);
			}
			// One lock for every connection, so calls run strictly one at a time, unlike an AR
			// System server, which serves several at once.
			synchronized (store) {
				ApiHandler handler = new ApiHandler(store, request);
				handler.authenticate();
				response.result = method.invoke(handler, args);
			}
		} catch (ARException e) {
			response.error = e;
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof ARException) {
				response.error = (ARException) cause;
			} else {
				System.err.println("AR stand-in: " + request.method + " failed");
				cause.printStackTrace();
				response.error = Store.error(9999, "Internal error of the AR stand-in server", String.valueOf(cause));
			}
		} catch (IllegalAccessException | IllegalArgumentException e) {
			response.error = Store.error(9999, "Bad call", request.method + ": " + e);
		}
		if (response.error != null) {
			response.result = null;
		}
		return response;
	}
}
