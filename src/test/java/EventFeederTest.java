import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.osacs.feeder.ArgumentParser;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs the feeder as a user does, in its own JVM, against the hosts of stubs/ on ports of their own. */
public class EventFeederTest {

  private static final String JSON = "stubs/events.json";
  private static final String CSV = "stubs/events.csv";
  /**
   * The expected rows include non-ASCII letters, a quoted field holding a comma and a negative
   * number. With the C locale set in feeder, these rows check that text survives when the platform
   * charset is not UTF-8.
   */
  private static final List<String> CSV_EVENTS =
    Arrays.asList("{\"id\":1,\"name\":\"\u0141\u00f3d\u017a\",\"temp\":20.5,\"day\":\"2024-01-05\"}",
                  "{\"id\":2,\"name\":\"beta, gamma\",\"temp\":-3.5,\"day\":\"2024-02-10\"}");

  /**
   * These ports are set once in startHosts and used by every test; nothing stops the hosts before
   * the JVM exits.
   */
  private static int zookeeperPort, kafkaPort, restPort, securedRestPort;
  private static List<String> jsonEvents;

  @BeforeAll
  static void startHosts() throws Exception {
    zookeeperPort = freePort();
    kafkaPort = freePort();
    restPort = freePort();
    securedRestPort = freePort();
    String brokers = LocalHosts.start(zookeeperPort, kafkaPort);
    RestProxy.start(restPort, brokers, null, null);
    RestProxy.start(securedRestPort, brokers, "admin", "welcome1");
    // Each line of the JSON file is one expected event, in file order.
    jsonEvents = Files.readAllLines(Paths.get(JSON));
  }

  @Test
  void commandLineErrorsPrintUsageAndOneErrorAndExitWithOne() throws Exception {
    // In each case the first element is the text expected after the single "Error: " line, and the
    // remaining elements are the feeder's arguments.
    String[][] cases = {
      {"MissingOptionException"},
      {"AlreadySelectedException", "-c", CSV, "-j", JSON, "-b", "localhost:1", "-t", "t"},
      {"\"rate\" option cannot be equal or below zero", "-q", "0", "-j", JSON, "-b", "localhost:1", "-t", "t"},
      {"NumberFormatException", "-q", "x", "-j", JSON, "-b", "localhost:1", "-t", "t"},
      {"Please specify a topic for Kafka.", "-b", "localhost:1", "-j", JSON},
      {"FileNotFoundException: nofile.json", "-r", "http://localhost:1/topics/t", "-j", "nofile.json"}
    };
    for (String[] c : cases) {
      File output = File.createTempFile("feeder", ".out");
      output.deleteOnExit();
      assertEquals(1, feeder(output, Arrays.copyOfRange(c, 1, c.length)).waitFor());
      String text = new String(Files.readAllBytes(output.toPath()), UTF_8);
      assertTrue(text.contains("Usage: java -jar OsacsEventFeeder.jar <OPTIONS>"), text);
      // The limit of -1 keeps a trailing empty piece, so a length of 2 means "\nError: " occurs
      // exactly once; for example, "Usage...\nError: X\n" splits into "Usage..." and "X\n".
      String[] errors = text.split("\nError: ", -1);
      assertEquals(2, errors.length, text);
      assertTrue(errors[1].contains(c[0]), text);
    }
  }

  @Test
  void feedsJsonLinesToBrokerAgainAndAgain() throws Exception {
    // The feeder restarts the file after its last line, so one full pass plus its first event
    // again proves it loops: n lines give n+1 expected records.
    List<String> expected = new ArrayList<String>(jsonEvents);
    expected.add(jsonEvents.get(0));
    assertEquals(expected, feed("json", expected.size(), "RESPONSE: Topic: json, Offset: 0",
                                "-b", "localhost:" + kafkaPort, "-j", JSON, "-t", "json", "-q", "20"));
  }

  @Test
  void feedsCsvRowsAsJsonObjects() throws Exception {
    // The second CSV row lands at offset 1 of the fresh topic, so the printed response must name
    // that offset.
    assertEquals(CSV_EVENTS, feed("csv", CSV_EVENTS.size(), "RESPONSE: Topic: csv, Offset: 1",
                                  "-b", "localhost:" + kafkaPort, "-c", CSV, "-t", "csv", "-q", "20"));
  }

  @Test
  void findsBrokersThroughZooKeeper() throws Exception {
    assertEquals(jsonEvents, feed("zookeeper", jsonEvents.size(), "RESPONSE: Topic: zookeeper, Offset: 0",
                                  "-z", "localhost:" + zookeeperPort, "-j", JSON, "-t", "zookeeper", "-q", "20"));
  }

  @Test
  void postsEventsToRestProxy() throws Exception {
    assertEquals(jsonEvents, feed("rest", jsonEvents.size(), "RESPONSE: {\"offsets\":[{\"partition\":0,\"offset\":0}]}",
                                  "-r", "http://localhost:" + restPort + "/topics/rest", "-j", JSON,
                                  "-m", "application/vnd.kafka.json.v1+json", "-q", "20"));
  }

  @Test
  void postsCsvRowsWithBasicAuth() throws Exception {
    assertEquals(CSV_EVENTS, feed("secured", CSV_EVENTS.size(), "RESPONSE: {\"offsets\":[{\"partition\":0,\"offset\":1}]}",
                                  "-r", "http://localhost:" + securedRestPort + "/topics/secured", "-c", CSV,
                                  "-u", "admin", "-p", "welcome1", "-q", "20"));
  }

  /** Runs the feeder until the topic holds count records, checks what it printed, and returns those records. */
  private static List<String> feed(String topic, int count, String printed, String... options) throws Exception {
    // The process starts before the consumer; the offset reset to earliest lets the consumer still
    // read records produced before its assignment takes effect.
    File output = File.createTempFile("feeder", ".out");
    output.deleteOnExit();
    Process process = feeder(output, options);
    List<String> values = new ArrayList<String>();
    Properties props = new Properties();
    props.put("bootstrap.servers", "localhost:" + kafkaPort);
    props.put("auto.offset.reset", "earliest");
    props.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
    props.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
    try (KafkaConsumer<String, String> consumer = new KafkaConsumer<String, String>(props)) {
      // assign rather than subscribe needs no consumer group and reads only partition 0, which
      // holds everything on topics the broker auto-creates with one partition.
      consumer.assign(Collections.singletonList(new TopicPartition(topic, 0)));
      long deadline = System.currentTimeMillis() + 60000;
      // The loop ends once count records arrive, when the feeder exits on its own (for example
      // after an error), or after 60 seconds, whichever comes first.
      while (values.size() < count && process.isAlive() && System.currentTimeMillis() < deadline) {
        for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(200))) {
          values.add(record.value());
        }
      }
    } finally {
      // The feeder loops with no end, so it is killed here even when the read fails; waitFor makes
      // sure the output file is complete before it is read.
      process.destroy();
      process.waitFor();
    }
    String text = new String(Files.readAllBytes(output.toPath()), UTF_8);
    assertTrue(text.contains("REQUEST: ") && text.contains(printed), text);
    // More than count records can arrive while the feeder keeps sending, so the list is cut to
    // count; if fewer arrived, a shorter list comes back and the caller's assertEquals fails.
    return values.subList(0, Math.min(count, values.size()));
  }

  private static Process feeder(File output, String... options) throws Exception {
    // The child uses the running JVM's java binary and classpath, so it loads the same feeder
    // classes as this test.
    List<String> command = new ArrayList<String>(Arrays.asList(
      Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
      "-cp", System.getProperty("java.class.path"), ArgumentParser.class.getName()));
    command.addAll(Arrays.asList(options));
    // stderr is merged into the same file, so usage and error text are captured whichever stream
    // the feeder writes them to.
    ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output);
    builder.environment().put("LC_ALL", "C"); // a plain locale, whose default charset is not UTF-8
    return builder.start();
  }

  private static int freePort() throws Exception {
    // Binding port 0 lets the OS pick a free port; it is released on return so a host can bind it.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

}
