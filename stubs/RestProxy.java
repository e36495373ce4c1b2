// Stand-in for the Kafka REST Proxy (served by no registry here), not part of the product.
// POST /topics/<topic> with {"records":[{"key":...,"value":...}, ...]} produces each record to <topic> on the
// Kafka broker and answers {"offsets":[{"partition":P,"offset":O}, ...]}. Given a username and a password,
// it asks for them with Basic auth.

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Future;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

public class RestProxy {

  public static HttpServer start(int port, String brokers, String username, String password) throws IOException {

    Properties props = new Properties();
    props.put("bootstrap.servers", brokers);
    props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
    props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
    final Producer<String, String> producer = new KafkaProducer<String, String>(props);
    final ObjectMapper mapper = new ObjectMapper();

    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    HttpContext context = server.createContext("/topics/", exchange -> {

      String topic = exchange.getRequestURI().getPath().substring("/topics/".length());
      List<Future<RecordMetadata>> sent = new ArrayList<Future<RecordMetadata>>();
      for (JsonNode record : mapper.readTree(exchange.getRequestBody()).path("records")) {
        // Each record goes to the partition the producer picks, and its value is sent as its JSON
        // text whatever the request's Content-Type. The Kafka REST Proxy instead honours a
        // record's partition field and decodes values by the embedded format that the Content-Type
        // names.
        sent.add(producer.send(new ProducerRecord<String, String>(topic, record.path("key").textValue(),
                                                                  record.path("value").toString())));
      }

      ArrayNode offsets = mapper.createArrayNode();
      try {
        for (Future<RecordMetadata> answer : sent) {
          RecordMetadata rm = answer.get();
          offsets.addObject().put("partition", rm.partition()).put("offset", rm.offset());
        }
      } catch (Exception e) {
        throw new IOException(e);
      }

      byte[] body = mapper.createObjectNode().set("offsets", offsets).toString().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/vnd.kafka.v1+json");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();

    });

    if (username != null && password != null) {
      context.setAuthenticator(new BasicAuthenticator("kafka-rest") {
        @Override
        public boolean checkCredentials(String user, String pass) {
          return username.equals(user) && password.equals(pass);
        }
      });
    }

    server.start();
    return server;

  }

}
