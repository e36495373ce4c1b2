/*
 * Posts the lines of a CSV or JSON file to a REST endpoint one at a time, replaying the file from
 * the start with no end. pushData builds one HttpClient, adding Basic credentials when both
 * username and password are set, and one HttpPost that every call reuses with a new body. Each CSV
 * row or JSON line is wrapped by buildJson into a records envelope. callOnce then sets the content
 * type, executes the request, logs both sides, and sleeps to hold the rate.
 */
package com.oracle.osacs.feeder;

import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

public class RestCaller {

  private final String RESTURL;
  private final String FILE;
  private final String USERNAME;
  private final String PASSWORD;
  private final int RATE;
  private final boolean USECSV;
  private final String CONTENTTYPE;

  public RestCaller(String RESTURL,
                    String FILE,
                    String USERNAME,
                    String PASSWORD,
                    int RATE,
                    boolean USECSV,
                    String CONTENTTYPE) {
    this.RESTURL = RESTURL;
    this.FILE = FILE;
    this.USERNAME = USERNAME;
    this.PASSWORD = PASSWORD;
    this.RATE = RATE;
    this.USECSV = USECSV;
    this.CONTENTTYPE = CONTENTTYPE;
  }

  public void pushData() throws FileNotFoundException,
                                IOException,
                                InterruptedException,
                                NoSuchAlgorithmException,
                                KeyStoreException,
                                KeyManagementException {

    // HTTP client and POST method setup
    HttpClient httpClient;

    // Only when both credentials are set does the client get a credentials provider and an
    // explicit socket registry for http and https; otherwise the builder's defaults are used.
    if (USERNAME != null && PASSWORD != null) {

      CredentialsProvider provider = new BasicCredentialsProvider();
      UsernamePasswordCredentials credentials =
        new UsernamePasswordCredentials(USERNAME, PASSWORD);
      // AuthScope.ANY offers the credentials to any host, port and realm that sends a challenge.
      provider.setCredentials(AuthScope.ANY, credentials);

      SSLContext sslContext =
        new SSLContextBuilder().loadTrustMaterial(null, (x509CertChain,
                                                         authType) -> true).build();

      httpClient =
          HttpClientBuilder.create().setSSLContext(sslContext).setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create().register("http",
                                                                                                                                                                             PlainConnectionSocketFactory.INSTANCE).register("https",
                                                                                                                                                                                                                             new SSLConnectionSocketFactory(sslContext,
                                                                                                                                                                                                                                                            NoopHostnameVerifier.INSTANCE)).build())).setDefaultCredentialsProvider(provider).build();

    } else {
      httpClient = HttpClientBuilder.create().build();
    }

    // A single request object is reused, and callOnce replaces its entity before each execute, so
    // calls must stay sequential.
    HttpPost postRequest = new HttpPost(RESTURL);

    // CSV file handling
    if (USECSV == true) {

      // The file is reopened and the schema rebuilt on each pass, so edits to the file take effect
      // on the next replay.
      while (true) {

        File csvFile = new File(FILE);
        CsvSchema bootstrap =
          CsvSchema.emptySchema().withHeader().withQuoteChar('"');

        CsvMapper csvMapper = new CsvMapper();
        MappingIterator<Map<?, ?> > mappingIterator =
          csvMapper.reader(Map.class).with(bootstrap).readValues(csvFile);

        // readAll loads every row into memory before the first post, so memory use grows with the
        // file size.
        List<Map<?, ?> > data = mappingIterator.readAll();
        ObjectMapper mapper = new ObjectMapper();

        // Iterate over CSV and build the payload
        int counter = 0;
        while (counter < data.size()) {
          // Numeric-looking cell values lose their quotes when they follow a colon; for example,
          // "42" becomes 42, while "007" keeps its quotes.
          String line =
            mapper.writeValueAsString(data.get(counter)).replaceAll("(?<=:)\"(-?(0|[1-9][0-9]*)(\\.[0-9]+)?)\"",
                                                                    "$1");
          // The body is encoded as UTF-8 here, and its content type is set later in callOnce from
          // CONTENTTYPE.
          StringEntity input = new StringEntity(buildJson(line), "UTF-8");
          callOnce(input, httpClient, postRequest);
          counter += 1;
        }

      }

    } else { // JSON file handling

      while (true) {

        File jsonFile = new File(FILE);
        FileInputStream fis = new FileInputStream(jsonFile);
        BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));

        String line = null;
        // Each line is wrapped as-is without parsing, so every line must already be valid JSON for
        // the payload to be valid.
        while ((line = br.readLine()) != null) {
          StringEntity input = new StringEntity(buildJson(line), "UTF-8");
          callOnce(input, httpClient, postRequest);
        }

        br.close();

      }

    }

  }

  /**
	 * Helper method to call the REST service once
	 * @param input : JSON formatted payload
	 * @param httpClient : reusable HTTP client
	 * @param postRequest : reusable REST call
	 */
	private void callOnce(StringEntity input, HttpClient httpClient, HttpPost postRequest) throws IOException, InterruptedException {

    // Actual REST call
    input.setContentType(CONTENTTYPE);
		// The new entity replaces the previous call's body on the shared request.
		postRequest.setEntity(input);
		// execute blocks until the response arrives, so each post completes before the sleep and
		// the next line.
		HttpResponse response = httpClient.execute(postRequest);
    // The request body can still be read after execute because a StringEntity holds its bytes in
    // memory and is repeatable.
    System.out.println("REQUEST: " + EntityUtils.toString(postRequest.getEntity(), "UTF-8") + "\n");

		if (response.getEntity() != null) {
			// Reading the response entity to the end also releases the connection for the next
			// call.
			System.out.println("RESPONSE: " + EntityUtils.toString(response.getEntity(), "UTF-8") + "\n\n");
		}

    // To respect the RATE parameter
    Thread.sleep(1000/RATE);

	}

  /**
	 * Helper method to transform the passed-in string into a payload for Kafka REST Proxy.
	 * @param originalLine : CSV or JSON line to encapsulate
	 * @return The complete payload (JSON formatted string)
	 */
	private String buildJson(String originalLine){

		// Wraps the line as the value of one record keyed "input"; for example, {"a":1} becomes
		// {"records":[{"key": "input", "value":{"a":1}}]}. The line is inserted without escaping.
		StringBuilder sb = new StringBuilder();
		sb.append("{\"records\":[{\"key\": \"input\", \"value\":");
		sb.append(originalLine);
		sb.append("}]}");

		return sb.toString();

	}

}
