package pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import aa.AttributeAuthority;

/**
 * Test del web service pubblicato da ContrailPIPserver.
 * I test girano in target/: l'AA e' cercato a aaIP di ../pip.properties (porta 8081)
 */
public class ContrailPIPsoapTest {

	/**
	 * Port 18080 keeps clear of the default 8080 and of the AA port 8081.
	 */
	private static String address="http://localhost:18080/pip";

	@BeforeClass
	public static void publish(){
		// Published once for all tests and never stopped.
		ContrailPIPserver.main(new String[]{address});
	}

	// nessuno ascolta a aaIP: l'errore torna come stringa
	@Test
	public void failureWithoutAA() throws Exception{
		// Passes only while nothing listens on 8081; the other tests free it in finally.
		String result=attrQuery("john");
		assertTrue(result, result.startsWith("PIP failure:java.net.ConnectException"));
	}

	// attributi del soggetto dallo stand-in dell'AA, seguiti da quelli di risorsa
	@Test
	public void attributesFromAA() throws Exception{
		// The path is relative to target/, where the tests run.
		HttpServer aa=AttributeAuthority.start(8081,"../stubs/aa/attributes.txt");
		try {
			// Expected values must match the mary lines of the data file; the issuer is the stub's
			// own name.
			assertEquals(attribute("role","string","Contrail-AA","User")+" "+attribute("max-vm","integer","Contrail-AA","2"),
					subjectOf(attrQuery("mary")));
		} finally {
			aa.stop(0);
		}
	}

	// l'AA risponde 501: si usa ../response_example.xml
	@Test
	public void exampleResponseOn501() throws Exception{
		HttpServer aa=HttpServer.create(new InetSocketAddress(8081),0);
		aa.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			// -1 sends the 501 with no body.
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_IMPLEMENTED,-1);
			exchange.close();
		});
		aa.start();
		try {
			assertEquals(attribute("role","string","Contrail-AA-example","Guest")+" "+attribute("max-vm","integer","Contrail-AA-example","1"),
					subjectOf(attrQuery("john")));
		} finally {
			aa.stop(0);
		}
	}

	// invia attrQuery al web service e restituisce il contenuto di <return>
	private String attrQuery(String subject) throws Exception{
		HttpURLConnection connection=(HttpURLConnection) new URL(address).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type","text/xml; charset=utf-8");
		connection.getOutputStream().write(("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"+
				"<p:attrQuery xmlns:p=\"http://pip/\"><subject>"+subject+"</subject><object>vm1</object></p:attrQuery>"+
				"</S:Body></S:Envelope>").getBytes("UTF-8"));
		// Throws if the reply holds no return element, as with a SOAP fault; an HTTP 500 already
		// throws in getInputStream.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(connection.getInputStream())
				.getElementsByTagName("return").item(0).getTextContent();
	}

	// controlla che al Subject segua la Resource con num-vm e num-vm-running e restituisce gli attributi del Subject
	private String subjectOf(String result){
		// (?s) lets the groups span lines; exactly one Subject then one Resource must follow the
		// XML declaration.
		Matcher xacml=Pattern.compile("(?s)<\\?xml[^>]*>\\s*<Subject[^>]*>(.*)</Subject>\\s*<Resource>(.*)</Resource>").matcher(result);
		assertTrue(result, xacml.matches());
		assertTrue(result, xacml.group(2).contains("cloud:num-vm\"") && xacml.group(2).contains("cloud:num-vm-running\""));
		// Collapsing whitespace makes the comparison with attribute() independent of indentation.
		return xacml.group(1).replaceAll("\\s+"," ").trim();
	}

	// attributo XACML atteso, spazi ridotti
	private String attribute(String name, String type, String issuer, String value){
		// The single spaces between tags match the whitespace collapsed by subjectOf.
		return "<Attribute AttributeId=\"urn:contrail:names:federation:subject:"+name+"\" DataType=\"http://www.w3.org/2001/XMLSchema#"+type+
				"\" Issuer=\""+issuer+"\"> <AttributeValue>"+value+"</AttributeValue> </Attribute>";
	}
}
