import com.torsavik.communications.TorsavikStream;

/** Sends the numbers given on the command line from a client to a server as a count-prefixed double array,
 *  and prints what the server receives.
 *
 *  Run (after mvn -B compile):
 *  java -Djava.library.path=target/native -cp target/classes examples/Echo.java 1.5 -2 3e3
 */
public class Echo {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: java -Djava.library.path=target/native -cp target/classes examples/Echo.java NUMBER...");
            System.exit(2);
        }
        double[] values = new double[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = Double.parseDouble(args[i]);
        }

        String uri = "tcpip://localhost:18000";
        TorsavikStream server = new TorsavikStream();
        server.listen(uri, false);

        TorsavikStream client = new TorsavikStream();
        Thread sender = new Thread(() -> {
            try {
                client.connect(uri);
                client.sendArray(values);
                client.flush();
            } catch (Exception error) {
                error.printStackTrace();
            }
        });
        sender.start();

        TorsavikStream connection = server.accept();
        double[] received = new double[values.length];
        int count = connection.receiveArray(received);
        sender.join();

        System.out.println("received " + count + " values:");
        for (int i = 0; i < count; i++) {
            System.out.println("  " + received[i]);
        }

        connection.close();
        client.close();
        server.close();
    }
}

// [EOF]
