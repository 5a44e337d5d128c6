package stubs;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.mail.internet.MimeMessage;

/**
 * STAND-INS launcher: starts, each on 127.0.0.1, the OpenStack stand-in on a data file,
 * mongo-java-server (an in-memory MongoDB) and GreenMail (an SMTP server), then prints the
 * settings a billing run needs. Every mail GreenMail receives is saved as an .eml file. Runs until
 * it is stopped.
 *
 * Arguments (all optional): data file, OpenStack port, MongoDB port, SMTP port, uploads folder,
 * mails folder; the defaults are stubs/cloud.json 5000 27017 3025 target/swift target/mails.
 */
public final class StandIns implements AutoCloseable {
	public final OpenStackStandIn openStack;
	public final MongoServer mongo;
	public final GreenMail mail;

	public StandIns(Path data, int osPort, int mongoPort, int smtpPort, Path uploads) throws IOException {
		openStack = new OpenStackStandIn(data, uploads, osPort);
		// The memory backend loses all data once the server stops, unlike a MongoDB server, which
		// keeps its data on disk.
		mongo = new MongoServer(new MemoryBackend());
		mongo.bind("127.0.0.1", mongoPort);
		mail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
	}

	public String mongoUri() {
		return "mongodb://127.0.0.1:" + mongo.getLocalAddress().getPort();
	}

	@Override
	public void close() {
		mail.stop();
		mongo.shutdownNow();
		openStack.close();
	}

	public static void main(String[] args) throws Exception {
		String[] a = { "stubs/cloud.json", "5000", "27017", "3025", "target/swift", "target/mails" };
		System.arraycopy(args, 0, a, 0, Math.min(args.length, a.length));
		StandIns s = new StandIns(Paths.get(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), Paths.get(a[4]));
		Runtime.getRuntime().addShutdownHook(new Thread(s::close));
		int port = s.openStack.getPort();
		System.out.println("OpenStack stand-in on http://127.0.0.1:" + port + " serving " + a[0] + ", uploads in " + a[4]);
		System.out.println("MongoDB (mongo-java-server) on " + s.mongoUri());
		System.out.println("SMTP (GreenMail) on 127.0.0.1:" + a[3] + ", mails saved in " + a[5]);
		System.out.println("export BILLS_HTTP_PROTOCOL=http");
		for (String v : new String[] { "IDENTITY", "COMPUTE", "CINDER", "OBJSTR" })
			System.out.println("export BILLS_" + v + "_PORT=" + port);
		System.out.println("export BILLS_DB_URI=" + s.mongoUri());
		System.out.println("billing.json mail.smtp: mail.smtp.host=127.0.0.1 mail.smtp.port=" + a[3]);
		Path mails = Paths.get(a[5]);
		Files.createDirectories(mails);
		// GreenMail lists the mails by mailbox, not by arrival, so the saved ones are told apart by
		// identity rather than by their place in the list.
		Set<MimeMessage> saved = Collections.newSetFromMap(new IdentityHashMap<>());
		for (;; Thread.sleep(1000)) {
			for (MimeMessage received : s.mail.getReceivedMessages()) {
				if (!saved.add(received))
					continue;
				try (OutputStream out = new FileOutputStream(mails.resolve(saved.size() + ".eml").toFile())) {
					received.writeTo(out);
				}
				System.out.println("Mail to " + String.join(",", received.getHeader("To")) + ": " + received.getSubject());
			}
		}
	}
}
