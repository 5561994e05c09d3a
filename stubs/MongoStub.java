// Stand-in for the MongoDB server, which Debian does not package: mongo-java-server with its
// in-memory backend, bound on localhost. Data lives as long as the process.
package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStub {

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("localhost", port);
		System.out.println("MongoDB stand-in listening on localhost:" + port);
	}
}
