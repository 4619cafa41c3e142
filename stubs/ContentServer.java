/*
 * STAND-IN: replaces the viewer's content server, which can't be had here. A small HTTP server on
 * 127.0.0.1 that answers the routes the viewer calls from files in a data folder:
 *   java -cp <viewer classes and lib> ContentServer <port> <data folder>
 * Its licence calls (activate, sync) ALWAYS refuse: no key, file, setting or date lets anything
 * past them. Password reset and OAuth sign-in are plain stand-ins.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Objects;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ContentServer {
	static final String REFUSAL = "Licensing is not available: this content server stand-in refuses every activation and sync.";

	private File folder;
	private HttpServer server;

	public ContentServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		ContentServer server = new ContentServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Content server stand-in at http://127.0.0.1:" + server.getPort() + "/");
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
			String query = exchange.getRequestURI().getQuery();
			byte[] body = exchange.getRequestBody().readAllBytes();

			if (path.startsWith("public/api/content/")) {
				sendFile(exchange, new File(folder, path.substring(19) + "/manifest.xml"));
			} else if (path.startsWith("public/api/publishinfo/")) {
				sendFile(exchange, new File(folder, path.substring(23) + "/publish.xml"));
			} else if (path.equals("public/api/appinfo")) {
				sendFile(exchange, new File(folder, "appinfo.xml"));
			} else if (path.equals("public/api/view") || path.equals("public/api/endview")) {
				synchronized (this) {
					try (OutputStream log = new FileOutputStream(new File(folder, "views.log"), true)) {
						log.write(body);
						log.write('\n');
					}
				}
				send(exchange, 200, "text/xml", new byte[0]);
			} else if (path.equals("public/api/getcontentdownloadticket")) {
				DownloadTicketResponse ticket = new DownloadTicketResponse();
				ticket.Data = "ticket=" + UUID.randomUUID();
				sendXml(exchange, ticket);
			} else if (path.equals("public/api/activate")) {
				ActivationResponse refusal = new ActivationResponse();
				refusal.ErrorMessage = REFUSAL;
				sendXml(exchange, refusal);
			} else if (path.equals("public/api/sync")) {
				SyncResponse refusal = new SyncResponse();
				refusal.ErrorMessage = REFUSAL;
				sendXml(exchange, refusal);
			} else if (path.equals("public/api/forgotpassword")) {
				ForgotPasswordRequest request = XmlSerializer.deserialize(new java.io.ByteArrayInputStream(body), ForgotPasswordRequest.class);
				ForgotPasswordResponse response = new ForgotPasswordResponse();
				response.Message = "No mail can be sent from this stand-in server: the password for " + (request == null ? "" : request.Email) + " was not reset.";
				sendXml(exchange, response);
			} else if (path.equals("public/oauth/authorize")) {
				String page = "<html><body><p>Sign-in stand-in for client " + query + "</p><a id=\"signin\" href=\"/public/oauth/end?tokenid="
						+ UUID.randomUUID() + "\">Sign in</a></body></html>";
				send(exchange, 200, "text/html", page.getBytes("UTF-8"));
			} else if (path.equals("public/oauth/end")) {
				send(exchange, 200, "text/html", "<html><body>Signed in.</body></html>".getBytes("UTF-8"));
			} else {
				File file = new File(folder, path);
				if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath()))
					send(exchange, 404, "text/html", new byte[0]);
				else if (file.isDirectory())
					send(exchange, 200, "text/html", "<html><body>Content server stand-in</body></html>".getBytes("UTF-8"));
				else
					sendFile(exchange, file);
			}
		} finally {
			exchange.close();
		}
	}

	private void sendFile(HttpExchange exchange, File file) throws IOException {
		if (file.isFile())
			send(exchange, 200, Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(file.getName()), "application/octet-stream"),
					Files.readAllBytes(file.toPath()));
		else
			send(exchange, 404, "text/html", new byte[0]);
	}

	private void sendXml(HttpExchange exchange, Object value) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XmlSerializer.serialize(out, value);
		send(exchange, 200, "text/xml", out.toByteArray());
	}

	private void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
	}
}
