/*
 * Stand-in dell'Attribute Authority (AA) SAML 2.0 di Contrail, server esterno
 * che qui non si puo' avere. Solo JDK: riceve la AttributeQuery SOAP 1.1 di
 * ContrailPIPsoap su POST /aa e risponde con gli attributi del soggetto
 * letti dal file dei dati (una riga per attributo: soggetto nome valore [tipo]).
 * Avvio dalla radice del repo: java stubs/aa/AttributeAuthority.java [porta] [file dei dati]
 */
package aa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AttributeAuthority {

	private static final String soap11="http://schemas.xmlsoap.org/soap/envelope/";
	private static final String saml2p="urn:oasis:names:tc:SAML:2.0:protocol";
	private static final String saml2="urn:oasis:names:tc:SAML:2.0:assertion";
	// nome dell'autorita' nelle asserzioni
	private static final String issuer="Contrail-AA";

	public static void main(String[] args) throws IOException{
		int port=args.length>0 ? Integer.parseInt(args[0]) : 8081;
		String dataFile=args.length>1 ? args[1] : "stubs/aa/attributes.txt";
		start(port,dataFile);
		System.out.println("AA in ascolto su http://localhost:"+port+"/aa (dati: "+dataFile+")");
	}

	/**
	 * Avvia l'AA sulla porta data; si ferma con stop(0) sul server restituito
	 */
	public static HttpServer start(int port, String dataFile) throws IOException{
		HttpServer server=HttpServer.create(new InetSocketAddress(port),0);
		server.createContext("/aa", exchange -> handle(exchange,dataFile));
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange, String dataFile) throws IOException{
		int code=200;
		byte[] answer;
		try (InputStream in=exchange.getRequestBody()) {
			answer=answer(in,dataFile);
		} catch (Exception e) {
			e.printStackTrace();
			code=500;
			answer=("AA failure:"+e).getBytes("UTF-8");
		}
		exchange.getResponseHeaders().set("Content-Type","text/xml; charset=utf-8");
		exchange.sendResponseHeaders(code,answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	/**
	 * Legge il soggetto dal NameID della AttributeQuery e costruisce la Response SAML
	 */
	private static byte[] answer(InputStream request, String dataFile) throws Exception{
		DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document query=factory.newDocumentBuilder().parse(request);
		Element attrQuery=(Element) query.getElementsByTagNameNS(saml2p,"AttributeQuery").item(0);
		String subject=attrQuery.getElementsByTagNameNS(saml2,"NameID").item(0).getTextContent().trim();
		System.out.println("AttributeQuery per "+subject);

		Document doc=factory.newDocumentBuilder().newDocument();
		String now=Instant.now().toString();
		Element env=add(doc,doc,soap11,"soap11:Envelope");
		Element response=add(doc,add(doc,env,soap11,"soap11:Body"),saml2p,"saml2p:Response");
		response.setAttribute("ID","AAResponse"+System.nanoTime());
		response.setAttribute("InResponseTo",attrQuery.getAttribute("ID"));
		response.setAttribute("IssueInstant",now);
		response.setAttribute("Version","2.0");
		add(doc,add(doc,response,saml2p,"saml2p:Status"),saml2p,"saml2p:StatusCode")
				.setAttribute("Value","urn:oasis:names:tc:SAML:2.0:status:Success");

		Element statement=null;
		for(String line : Files.readAllLines(Paths.get(dataFile))){
			String[] field=line.trim().split("\\s+");
			if(field.length<3 || !field[0].equals(subject)){
				continue;
			}
			if(statement==null){ // prima riga del soggetto: creo l'asserzione
				Element assertion=add(doc,response,saml2,"saml2:Assertion");
				assertion.setAttribute("ID","AAAssertion"+System.nanoTime());
				assertion.setAttribute("IssueInstant",now);
				assertion.setAttribute("Version","2.0");
				add(doc,assertion,saml2,"saml2:Issuer").setTextContent(issuer);
				add(doc,add(doc,assertion,saml2,"saml2:Subject"),saml2,"saml2:NameID").setTextContent(subject);
				statement=add(doc,assertion,saml2,"saml2:AttributeStatement");
			}
			Element attribute=add(doc,statement,saml2,"saml2:Attribute");
			attribute.setAttribute("Name",field[1]);
			if(field.length>3){
				attribute.setAttribute("AttributeFormat",field[3]);
			}
			add(doc,attribute,saml2,"saml2:AttributeValue").setTextContent(field[2]);
		}

		ByteArrayOutputStream out=new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc),new StreamResult(out));
		return out.toByteArray();
	}

	// aggiunge a parent un elemento nel namespace dato
	private static Element add(Document doc, Node parent, String namespace, String name){
		Element element=doc.createElementNS(namespace,name);
		parent.appendChild(element);
		return element;
	}
}
