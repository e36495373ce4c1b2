/*
 * Streams the lines of a CSV or JSON file to a Kafka topic, replaying the file from the start each
 * time it runs out, with no end. pushData first resolves the bootstrap servers through getBrokers,
 * using either the given broker URL or hosts read from ZooKeeper. It then builds one producer that
 * is shared by every send. Each CSV row or JSON line becomes one record sent by callOnce, which
 * logs the request, logs the result asynchronously, and sleeps to hold the configured rate.
 */
package com.oracle.osacs.feeder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;

public class KafkaCaller {

  private final String URL;
  private final String FILE;
  private final String TOPIC;
  private final int RATE;
  private final boolean USECSV;
  private final boolean HASBROKER;

  public KafkaCaller(String URL, String FILE, String TOPIC, int RATE,
                     boolean USECSV, boolean HASBROKER) {

    this.URL = URL;
    this.FILE = FILE;
    this.TOPIC = TOPIC;
    this.RATE = RATE;
    this.USECSV = USECSV;
    this.HASBROKER = HASBROKER;

  }

  /**
   * Returns the bootstrap server list: the -b URL unchanged, or host:port pairs looked up through
   * ZooKeeper when -z was used.
   */
  private String getBrokers() throws IOException,
                                     KeeperException,
                                     InterruptedException {

    // Use the broker URL directly if the user specified one (i.e. used -b instead of -z)
    if (HASBROKER == true) {
      return URL;
    }

    // Query brokers from Zookeeper and build a comma-separated string (e.g. host1.example:port, host2.example:port)
    ZooKeeper zk = new ZooKeeper(URL, 10000, null);
    // Each child of /brokers/ids is one registered broker whose node data is a JSON document. With
    // no children, the loop adds nothing and the method returns an empty string.
    List<String> brokerIds = zk.getChildren("/brokers/ids", false);
    List<String> brokers = new ArrayList<String>();

    for (String brokerId : brokerIds) {
      byte data[] = zk.getData("/brokers/ids/" + brokerId, false, null);
      ObjectMapper objectMapper = new ObjectMapper();
      JsonNode rootNode = objectMapper.readTree(data);
      // path returns a missing node rather than null, so an absent field becomes empty text
      // instead of throwing.
      JsonNode host = rootNode.path("host");
      JsonNode port = rootNode.path("port");
      brokers.add(host.asText() + ":" + port.asText());
    }

    // List.toString separates items with a comma and a space, and stripping the brackets leaves a
    // plain list; for example, [h1:9092, h2:9092] becomes "h1:9092, h2:9092".
    return brokers.toString().replace("[", "").replace("]", "");

  }

  public void pushData() throws IOException,
                                InterruptedException,
                                KeeperException,
                                ExecutionException {

      // Kafka setup
      Properties props = new Properties();
      // getBrokers runs before the producer exists, so a ZooKeeper failure stops the run before
      // anything is sent.
      props.put("bootstrap.servers", getBrokers());
      // acks=1 waits only for the partition leader, and with retries at 0 a failed send is
      // reported once through the callback and not resent.
      props.put("acks", "1");
      props.put("retries", 0);
      props.put("batch.size", 10240);
      props.put("linger.ms", 1);
      props.put("buffer.memory", 33554432);
      props.put("key.serializer",
                "org.apache.kafka.common.serialization.StringSerializer");
      props.put("value.serializer",
                "org.apache.kafka.common.serialization.StringSerializer");

      // One producer with String keys and values serves every send in both branches; records are
      // sent without a key.
      Producer<String, String> producer = new KafkaProducer<String, String>(props);

      // CSV file handling
      if (USECSV == true) {

        // The file is reopened and the schema rebuilt on each pass, so edits to the file take
        // effect on the next replay.
        while (true) {

          File csvFile = new File(FILE);
          // withHeader takes column names from the first row, so each later row maps to a Map from
          // header to cell text.
          CsvSchema bootstrap =
            CsvSchema.emptySchema().withHeader().withQuoteChar('"');

          CsvMapper csvMapper = new CsvMapper();
          ObjectMapper mapper = new ObjectMapper();

          MappingIterator<Map<?, ?> > mappingIterator =
            csvMapper.reader(Map.class).with(bootstrap).readValues(csvFile);

          // Iterate over CSV lines and send to Kafka
          while (mappingIterator.hasNext()) {
            // Every CSV cell is read as text, so the regex strips quotes from values right after a
            // colon that look like numbers. For example, {"id":"42","t":"-1.5","n":"007"} becomes
            // {"id":42,"t":-1.5,"n":"007"}, and the leading-zero value stays quoted.
            String event =
              mapper.writeValueAsString(mappingIterator.next()).replaceAll("(?<=:)\"(-?(0|[1-9][0-9]*)(\\.[0-9]+)?)\"",
                                                                          "$1");
            callOnce(event, producer);
          }

        }

      } else { // JSON file handling

        // Each line is sent as-is with no parsing, so the file is expected to hold one JSON
        // document per line.
        while (true) {

          File jsonFile = new File(FILE);
          FileInputStream fis = new FileInputStream(jsonFile);
          BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));

          // Iterate over JSON lines and send to Kafka
          String event = null;
          while ((event = br.readLine()) != null) {
            callOnce(event, producer);
          }

          // Closing here releases the file handle before the next pass opens the file again.
          br.close();

        }

      }

  }

  /**
	 * Helper method to send one event to Kafka
	 * @param event : JSON formatted string
	 * @param producer : reusable Kafka producer
	 */
	private void callOnce(String event, Producer producer) throws InterruptedException {

    // Send the event to Kafka
    Callback cb = new Callback() {
        // The callback runs on the producer's own thread once the send completes, so RESPONSE
        // lines can interleave with later REQUEST lines.
        @Override
        public void onCompletion(RecordMetadata rm, Exception e) {
          if (e != null)
            e.printStackTrace();
          else
            System.out.println("RESPONSE: Topic: " + rm.topic() + ", Offset: " + rm.offset() + "\n\n");
        }
      };

    System.out.println("REQUEST: " + event + "\n");
    // send returns at once without waiting for the broker; with no key, the producer's partitioner
    // picks the partition.
    producer.send(new ProducerRecord<String, String>(TOPIC, event), cb);

    // To respect the RATE parameter
    Thread.sleep(1000/RATE);

	}

}
