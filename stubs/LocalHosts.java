// Test hosts for the OSACS Event Feeder, not part of the product: starts in one JVM a real ZooKeeper server,
// a real Kafka broker in ZooKeeper mode (it registers itself under /brokers/ids/0) and the Kafka REST Proxy
// stand-in (RestProxy), all on localhost, and runs until stopped.
// Arguments, all optional: <zookeeper port> <kafka port> <rest port> [<username> <password>]

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;
import org.apache.kafka.common.utils.Time;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import scala.Option;

public class LocalHosts {

  public static void main(String[] args) throws Exception {

    final int zookeeperPort = args.length > 0 ? Integer.parseInt(args[0]) : 2181;
    final int kafkaPort = args.length > 1 ? Integer.parseInt(args[1]) : 9092;
    final int restPort = args.length > 2 ? Integer.parseInt(args[2]) : 8082;

    String brokers = start(zookeeperPort, kafkaPort);
    RestProxy.start(restPort, brokers, args.length > 4 ? args[3] : null, args.length > 4 ? args[4] : null);

    System.out.println("ZooKeeper: localhost:" + zookeeperPort + ", Kafka: " + brokers
                       + ", REST Proxy: http://localhost:" + restPort + "/topics/<topic>");
    Thread.currentThread().join();

  }

  /**
   * Starts ZooKeeper, then a Kafka broker registered in it (logs in a temporary folder)
   * @return the broker's address
   */
  public static String start(int zookeeperPort, int kafkaPort) throws Exception {

    File dir = Files.createTempDirectory("osacs-hosts").toFile();
    File zookeeperDir = new File(dir, "zookeeper");
    ServerCnxnFactory factory =
      ServerCnxnFactory.createFactory(new InetSocketAddress("localhost", zookeeperPort), 100);
    factory.startup(new ZooKeeperServer(zookeeperDir, zookeeperDir, 2000));

    Properties props = new Properties();
    props.put("broker.id", "0");
    props.put("zookeeper.connect", "localhost:" + zookeeperPort);
    props.put("listeners", "PLAINTEXT://localhost:" + kafkaPort);
    props.put("log.dirs", new File(dir, "kafka").getPath());
    props.put("offsets.topic.replication.factor", "1");
    props.put("auto.create.topics.enable", "true");
    new KafkaServer(new KafkaConfig(props), Time.SYSTEM, Option.empty(), false).startup();

    return "localhost:" + kafkaPort;

  }

}
