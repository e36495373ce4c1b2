/*
 * Parses command-line options with Apache Commons CLI, checks them, and hands the run to either a
 * REST sender or a Kafka sender that streams events from a file. The required format group forces
 * exactly one of CSV or JSON, and the required transport group forces exactly one of ZooKeeper,
 * broker or REST. Defaults are set first and then overwritten by any option present. Two checks, a
 * positive rate and a topic for Kafka, run before a caller is built. Any exception from parsing or
 * from the callers is caught, prints the usage text and the error, and exits with status 1.
 */
package com.oracle.osacs.feeder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.zookeeper.KeeperException;

public class ArgumentParser {

  public static void main(String[] args) throws FileNotFoundException,
                                                IOException,
                                                InterruptedException,
                                                ParseException,
                                                KeeperException,
                                                ExecutionException {

    // The short letters defined here are the same keys later read with hasOption and
    // getOptionValue, so renaming one means changing both places.
    final Option zookeeperOption =
      Option.builder("z").desc("Zookeeper URL").longOpt("zookeeper")
            .hasArg().build();

    final Option brokerOption =
      Option.builder("b").desc("Kafka broker URL").longOpt("kafka-broker")
            .hasArg().build();

    final Option restOption =
      Option.builder("r").hasArg().desc("REST URL").longOpt("rest-url")
            .build();

    final Option csvOption =
      Option.builder("c").desc("CSV file").longOpt("csv").hasArg().build();

    final Option jsonOption =
      Option.builder("j").desc("JSON file").longOpt("json").hasArg().build();

    final Option userOption =
      Option.builder("u").required(false).hasArg().desc("The user to authenticate with").longOpt("username").build();

    final Option passwordOption =
      Option.builder("p").hasArg().desc("The password to authenticate with").longOpt("password").build();

    final Option rateOption =
      Option.builder("q").hasArg().desc("The feed rate (lines per second)").longOpt("rate").build();

    final Option topicOption =
      Option.builder("t").hasArg().desc("The feed rate (lines per second)").longOpt("topic").build();

    final Option contentTypeOption =
      Option.builder("m").hasArg().desc("The contentType for REST)").longOpt("content-type").build();

    // Options added directly to this set are optional; only the two groups below are required.
    final Options options = new Options();
    options.addOption(userOption);
    options.addOption(passwordOption);
    options.addOption(rateOption);
    options.addOption(topicOption);
    options.addOption(contentTypeOption);

    // A required group makes the parser throw a ParseException when neither option or both options
    // are given, and that exception is handled by the catch below as a usage error.
    final OptionGroup format = new OptionGroup();
    format.addOption(csvOption);
    format.addOption(jsonOption);
    format.setRequired(true);
    options.addOptionGroup(format);

    // Same rule for transport: exactly one of -z, -b or -r must appear, so url is always assigned
    // in the branch chain further down.
    final OptionGroup transport = new OptionGroup();
    transport.addOption(zookeeperOption);
    transport.addOption(brokerOption);
    transport.addOption(restOption);
    transport.setRequired(true);
    options.addOptionGroup(transport);

    final CommandLineParser parser = new DefaultParser();

		try {

      // Parse options, initialize and call proper classes
			CommandLine cmd = parser.parse(options, args);

      // A null username, password or topic means the value was not given. The rate defaults to 2
      // events per second, and the content type only affects REST runs.
      String username = null, password = null, topic = null, file = null, url = null, contentType = "application/vnd.kafka.json.v1+json";
      boolean useCsv = false, hasBroker = false;
      int rate = 2;

      // Credentials are taken only as a pair. With just -u or just -p, both stay null and
      // RestCaller builds a client without authentication.
      if (cmd.hasOption("u") && cmd.hasOption("p")) {
        username = cmd.getOptionValue("u");
        password = cmd.getOptionValue("p");
      }

      if (cmd.hasOption("q")) {
        // A value that is not an integer throws NumberFormatException, which the catch below
        // reports like any other usage error.
        rate = Integer.parseInt(cmd.getOptionValue("q"));
      }

      if (cmd.hasOption("t")) {
        topic = cmd.getOptionValue("t");
      }

      if (cmd.hasOption("m")) {
        contentType = cmd.getOptionValue("m");
      }

      // Because the format group is required, one branch always assigns file, and useCsv tells the
      // callers which reader to use.
      if (cmd.hasOption("c")) {
        useCsv = true;
        file = cmd.getOptionValue("c");
      } else if (cmd.hasOption("j")) {
        file = cmd.getOptionValue("j");
      }

      // hasBroker is true only with -b, which tells KafkaCaller to use the URL directly as
      // bootstrap servers instead of asking ZooKeeper for them.
      if (cmd.hasOption("z")) {
        url = cmd.getOptionValue("z");
      } else if (cmd.hasOption("b")) {
        hasBroker = true;
        url = cmd.getOptionValue("b");
      } else if (cmd.hasOption("r")) {
        url = cmd.getOptionValue("r");
      }

      // Both callers sleep 1000/rate milliseconds between events, so a zero rate would divide by
      // zero; for example, -q 5 gives 200 ms per event.
      if (rate <= 0) {
        printUsage();
        System.out.println("Error: The \"rate\" option cannot be equal or below zero.");
        System.exit(1);
      }

      // A topic is needed only for the two Kafka transports; REST runs ignore -t.
      if ((cmd.hasOption("b") || cmd.hasOption("z")) && !cmd.hasOption("t")) {
        printUsage();
        System.out.println("Error: Please specify a topic for Kafka.");
        System.exit(1);
      }

      // Dispatch follows the transport. -r goes to RestCaller with credentials and content type,
      // while -b or -z goes to KafkaCaller with topic and hasBroker. Both pushData methods loop
      // over the file without end, so control returns here only through an exception.
      if (cmd.hasOption("r")) {
        RestCaller rc = new RestCaller(url, file, username, password, rate, useCsv, contentType);
        rc.pushData();
      } else if (cmd.hasOption("b") || cmd.hasOption("z")) {
        KafkaCaller kc = new KafkaCaller(url, file, topic, rate, useCsv, hasBroker);
        kc.pushData();
      }

		} catch (Exception e) {
      // Usage is printed first and the exception text after it, so the actual error stays at the
      // bottom of the output.
      printUsage();
      System.out.println("Error: " + e.toString());
      System.exit(1);
		}

  }

/**
 * The help text is written by hand and kept apart from the Options definitions, so any option
 * change must be mirrored here.
 */
private static void printUsage() {

  System.out.println("");
  System.out.println("Usage: java -jar OsacsEventFeeder.jar <OPTIONS>");
  System.out.println("");
  System.out.println("Options:");
  System.out.println("");
  System.out.println("-c, --csv : Use a CSV file to read events (one of \"-c\" or \"-j\" is required).");
  System.out.println("-j, --json : Use a JSON file to read events (one of \"-c\" or \"-j\" is required).");
  System.out.println("");
  System.out.println("-z, --zookeeper <URL> : Use a Zookeeper URL. E.g.: example.com:port (one of \"-z\" or \"-b\" or \"-r\" is required).");
  System.out.println("-b, --kafka-broker <URL> : Use a Kafka broker URL. E.g.: example.com:port (one of \"-z\" or \"-b\" or \"-r\" is required).");
  System.out.println("-r, --rest-url <URL> : Use a REST URL. E.g.: http://example.com/restendpoint (one of \"-z\" or \"-b\" or \"-r\" is required).");
  System.out.println("");
  System.out.println("-t, --topic <TOPIC> : The Kafka topic name to use. E.g.: -t mytopic (required for Kafka). ");
  System.out.println("");
  System.out.println("-u, --username <USERNAME> : The REST service username. Basic Auth is supported, SSL certificate errors are ignored. E.g.: -u admin (optional for REST).");
  System.out.println("-p, --password <PASSWORD> : The REST service password. Basic Auth is supported, SSL certificate errors are ignored. E.g.: -p welcome1 (optional for REST).");
  System.out.println("");
  System.out.println("-q, --rate <RATE> (default: 2) : The number of events per second to generate. E.g.: -q 5 (optional).");
  System.out.println("-m, --content-type <CONTENT-TYPE> (default: \"application/vnd.kafka.json.v1+json\") : The content-type header of the REST call. E.g.: -m \"application/json\" (optional).");
  System.out.println("");
  System.out.println("Examples:");
  System.out.println("");
  System.out.println("java -jar OsacsEventFeeder.jar -z localhost:2181 -j myFile.json -t mytopic -q 5");
  System.out.println("java -jar OsacsEventFeeder.jar -b localhost:9092 -c myFile.csv -t mytopic");
  System.out.println("java -jar OsacsEventFeeder.jar -r http://localhost:8080/restendpoint -j myFile.json");
  System.out.println("java -jar OsacsEventFeeder.jar -r http://localhost:8080/restendpoint -c myFile.csv -u admin -p welcome1");
  System.out.println("");

}

}
