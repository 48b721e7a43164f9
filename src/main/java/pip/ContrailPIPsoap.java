package pip;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Properties;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeQuery;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.ws.soap.soap11.Body;
import org.opensaml.ws.soap.soap11.Envelope;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Document;

// Indica che questa classe e' un web service
@WebService
public class ContrailPIPsoap {

	// Costanti per l'estrazione degli attributi dall'oggetto
	private String str="http://www.w3.org/2001/XMLSchema#string";
	private String integer="http://www.w3.org/2001/XMLSchema#integer";
	private String issuer="CNR-PIP";

	// // // Percorsi ai file usati // // //

	// percorso del file di configurazione
	private String settings="../pip.properties";
	// percorso del file con le regole di trasformazione da SAML a XACML
	private String xslFile="/srv/cloud/one/workspace/pip/SAMLtoXACML2.xsl";
	// percorso del file con la risposta di esempio (usata se l'AA risponde 501)
	private String responseFile="../response_example.xml";
	// regole di trasformazione da SAML a XACML, tenute in memoria
	private String stringXsl="<?xml version=\"1.0\" encoding=\"UTF-8\"?><xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:soap11=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xacml-context=\"urn:oasis:names:tc:xacml:2.0:context:schema:os\" xmlns:saml2p=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml2=\"urn:oasis:names:tc:SAML:2.0:assertion\"><xsl:output method=\"xml\" indent=\"yes\" /><xsl:param name=\"context\" /><xsl:template match=\"/\"><xsl:choose><xsl:when test=\"$context = 'Subject'\"><Subject><xsl:apply-templates select=\"//saml2:Attribute\" /></Subject></xsl:when><xsl:when test=\"$context = 'Resource'\"><Resource><xsl:apply-templates select=\"//saml2:Attribute\" /></Resource></xsl:when><xsl:otherwise>NOOOOOOOOOO</xsl:otherwise></xsl:choose></xsl:template><xsl:template match=\"//saml2:Attribute\"><Attribute><xsl:attribute name=\"AttributeId\"><xsl:value-of select=\"@Name\" /></xsl:attribute><xsl:attribute name=\"DataType\"><xsl:value-of select=\"@AttributeFormat\" /><xsl:if test=\"string-length(@AttributeFormat) = 0\">http://www.w3.org/2001/XMLSchema#string</xsl:if></xsl:attribute><xsl:attribute name=\"Issuer\"><xsl:value-of select=\"//saml2:Assertion/saml2:Issuer/text()\" /></xsl:attribute><AttributeValue><xsl:value-of select=\"saml2:AttributeValue/text()\" /></AttributeValue></Attribute></xsl:template></xsl:stylesheet>";

	/**
	 * metodo pubblico per il PAP
	 */
	// Indica che questo metodo e' un'operazione del web service
	@WebMethod(operationName = "attrQuery")
	public String attrQuery(@WebParam(name="subject")String subject, @WebParam(name="object")String object)
	{
		// This value is always overwritten by implWebMethod, which never throws.
		String result="valore default";
			System.out.println("inizio PIP");
			result=implWebMethod(subject,object);
			System.out.println("fine PIP");
		return result;
	}

	/**
	 * creo i 2 attributi di risorsa (objectID non viene utilizzato)
	 * <Attribute AttributeId="urn:contrail:names:provider:resource:cloud:num-vm" DataType="http://www.w3.org/2001/XMLSchema#integer" Issuer="CNR-PIP"><AttributeValue>0</AttributeValue></Attribute>
	 * <Attribute AttributeId="urn:contrail:names:provider:resource:cloud:num-vm-running" DataType="http://www.w3.org/2001/XMLSchema#integer" Issuer="CNR-PIP"><AttributeValue>0</AttributeValue></Attribute>
	 */
	private String getObjectAttribute(String objectID) {
		String result="";
		//  NUMERO DI VM ATTIVE
		// numero di VM attive dell'utente
		String cloud_num_vm="0";
		int num_vm_running=0;
		String num_vm_active=Integer.toString(num_vm_running);
		// Both resource attributes are always "0", typed as XMLSchema integer, with issuer
		// "CNR-PIP". objectID does not affect the result.
		result="<Resource>\n"+create_xacml_attribute("urn:contrail:names:provider:resource:cloud:num-vm",integer,cloud_num_vm,issuer)+
				create_xacml_attribute("urn:contrail:names:provider:resource:cloud:num-vm-running",integer,num_vm_active,issuer)+"\n</Resource>";
		return result;
	}

	/**
	 * funzione che crea gli attributi in formato xacml
	 */
	private String create_xacml_attribute(String attributeID,String type,String value,String issuer){
		// <Attribute AttributeId="..." DataType="..." Issuer="..."><AttributeValue>...</AttributeValue></Attribute>
		String attribute=
				"<Attribute\n"+
				"AttributeId=\""+ attributeID +"\"\n"+
				"DataType=\""+ type +"\"\n"+
				"Issuer=\""+ issuer +"\">\n"+
				"<AttributeValue>"+ value +"</AttributeValue>\n"+
				"</Attribute>";
		return attribute;
	}
	
	/*
	 * Metodo main per effettuare debug in locale
	 */	
	public static void main(String[] args){
		ContrailPIPsoap ws = new ContrailPIPsoap();
		// This runs one full request for the subject "john" with an empty object, using the same
		// relative files as the service.
		System.out.println(ws.implWebMethod("john", ""));
	}

	/**
	 * Effettua la richiesta all'AA e trasforma la risposta dal formato SAML in XACML.
	 * Se la richiesta per qualche motivo non va a buon fine, l'eccezione viene
	 * catturata e restituita come stringa.
	 * @param subject : utente di cui richiedere gli attributi
	 * @param object : passato a getObjectAttribute, che non lo utilizza
	 * @return L'attributo in formato XACML o, in caso di errore, una stringa contente l'eccezione.
	 */
	private String implWebMethod(String subject, String object) {

		System.out.println("******INIZIO******");

		System.out.println("(1) Make a request for subject "+subject);
		String result="";

		try {
			String msg="";
			// (1) creazione del messaggio per AA
			msg=prepareMessage(subject,"");

			// (2) invio della richiesta
			System.out.println("(2) Send the request to AA");
			Properties properties = new Properties();
			// The relative path resolves against the process working directory. If "aaIP" is
			// absent, the null URL string fails in sendRequestToServer and the error ends up in
			// the catch below.
			properties.load(new FileInputStream(settings));
			String aaUrl = properties.getProperty("aaIP");
			String response = sendRequestToServer(msg, aaUrl);
			System.out.println("Response from server:\n"+response);

			// (3) conversione risposta SAML-XACML
			System.out.println("(3) Converting SAML response to XACML");
			result = convertToXACML(xslFile, response,"Subject");
			System.out.println("Conversion result:\n"+result);

			System.out.println("\n******FINE******");
			// The reply is the Subject block converted from the AA, followed by the fixed Resource
			// block. The two are concatenated with no common root element.
			return result+getObjectAttribute(object);
		} catch (Exception e) {
			e.printStackTrace();
			// Failures are returned rather than thrown. The web method therefore always answers
			// with a string, and callers tell an error apart only by the "PIP failure:" prefix.
			return "PIP failure:"+e.toString();
		}
	}

	/**
	 * Costruisce il messaggio da inviare all'AA.
	 * Costruzione con OpenSAML
	 * @param name della persona di cui si vogliono gli attributi
	 * @param attributeName attributo che si vuole recuperare
	 * @return stringa contenente la richiesta
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private String prepareMessage(String name, String attributeName) 
			throws Exception {

		// Bootstrap preconfigurazione openSAML
		try {
			// This must run before getBuilderFactory, or the builders used below are not
			// registered. It runs again on every request.
			DefaultBootstrap.bootstrap();
		} catch (ConfigurationException e) {
			System.err.println("OpenSAML bootstrap error");
			e.printStackTrace();
			throw e;
		}
		XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
		System.out.println("(1.1) OpenSAML library initialized");


		// Creo la richiesta per l'AA
		// <samlp:AttributeQuery xmlns:samlp="urn:oasis:names:tc:SAML:2.0:protocol" xmlns:saml="urn:oasis:names:tc:SAML:2.0:assertion" ID="ID" Version="2.0">
		SAMLObjectBuilder<AttributeQuery> builderAttrQuery = (SAMLObjectBuilder<AttributeQuery>) 
				builderFactory.getBuilder(AttributeQuery.DEFAULT_ELEMENT_NAME);
		AttributeQuery attr_query = builderAttrQuery.buildObject();
		// id dell'xml (non fondamentale)
		attr_query.setID("AttrQuery12345789");
		// data e ora attuali
		attr_query.setIssueInstant(new DateTime()); 
		// versione della richiesta
		attr_query.setVersion(SAMLVersion.VERSION_20);
		// definisco chi invia la richiesta
		SAMLObjectBuilder<Issuer> builder_iss = (SAMLObjectBuilder<Issuer>) 
				builderFactory.getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
		Issuer issuerElement = builder_iss.buildObject();
		issuerElement.setValue("http://Attribute authority address");
		attr_query.setIssuer(issuerElement);
		// soggetto di cui richiedo gli attributi
		SAMLObjectBuilder<Subject> builder_sub = (SAMLObjectBuilder<Subject>) 
				builderFactory.getBuilder(Subject.DEFAULT_ELEMENT_NAME);
		Subject subject = builder_sub.buildObject();
		SAMLObjectBuilder<NameID> builder_nameID = (SAMLObjectBuilder<NameID>) 
				builderFactory.getBuilder(NameID.DEFAULT_ELEMENT_NAME);
		NameID nameID = builder_nameID.buildObject();
		nameID.setValue(name);
		subject.setNameID(nameID);
		attr_query.setSubject(subject);
		// attributo da richiedere (se vuoto si richiedono tutti gli attributi)
		if(attributeName!=""){
			SAMLObjectBuilder<Attribute> builder_attr = (SAMLObjectBuilder<Attribute>) 
					builderFactory.getBuilder(Attribute.DEFAULT_ELEMENT_NAME);
			Attribute attribute = builder_attr.buildObject();
			attribute.setName(attributeName);
			attr_query.getAttributes().add(attribute);
		}
		System.out.println("(1.2) SAML Attribute query created");

		// genero il messaggio SOAP col body avente all'interno AttributeQuery
		Body body = ((Body)Configuration.getBuilderFactory().
				getBuilder(Body.DEFAULT_ELEMENT_NAME).buildObject(Body.DEFAULT_ELEMENT_NAME));
		
		// The SOAP 1.1 Body has no typed child for SAML, so the query goes into its list of
		// generic children.
		body.getUnknownXMLObjects().add(attr_query);

		// envelope SOAP 1.1 che contiene il body
		Envelope env = ((Envelope)Configuration.getBuilderFactory().
				getBuilder(Envelope.DEFAULT_ELEMENT_NAME).buildObject(Envelope.DEFAULT_ELEMENT_NAME));
		env.setBody(body);

		System.out.println("(1.3) SOAP message created");

		Document document = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// OpenSAML marshals into namespaced DOM elements, so the document must be namespace
			// aware.
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.newDocument();
			Marshaller out = Configuration.getMarshallerFactory().getMarshaller(env);
			out.marshall(env, document); 
		} catch (ParserConfigurationException e) {
			System.err.println("Incapsulating SAML message in SOAP: problem creating document builder");
			e.printStackTrace();
			throw e;
		} catch (MarshallingException e) {
			System.err.println("Incapsulating SAML message in SOAP: problem while marshalling soap");
			e.printStackTrace();
			throw e;
		}
		System.out.println("(1.4) Attribute Query ready");

		// This serialises the whole marshalled Envelope, not just the AttributeQuery.
		return XMLHelper.prettyPrintXML(document);

	}

	/**
	 * E' il metodo che si occupa di inviare il messaggio all'AA
	 * @param xmlRequest : messaggio da inviare all'AA
	 * @param urlString : stringa con l'url del server
	 * @return una stringa contenente la risposta dell'AA
	 * @throws Exception
	 */
	private String sendRequestToServer(String xmlRequest, String urlString) throws Exception{
		String response="";
		try {
			URL url = new URL(urlString);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			System.out.println("(2.1) Connection opened");

			connection.setUseCaches(false);
			connection.setDoOutput(true);

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/soap+xml");

			DataOutputStream wr = new DataOutputStream( connection.getOutputStream());
			// writeBytes writes only the low eight bits of each char. The request ends with CRLF.
			wr.writeBytes(xmlRequest+"\r\n");
			wr.flush();
			wr.close();
			System.out.println("(2.2) Request sent");

			// Get Response	

			BufferedReader read;
			// getResponseCode waits for the reply. On 501 the body is read from responseFile,
			// resolved against the working directory. Any other error status makes getInputStream
			// throw IOException, which is rethrown.
			if(connection.getResponseCode()==HttpURLConnection.HTTP_NOT_IMPLEMENTED){ // se l'AA risponde 501 uso la risposta di esempio
				read = new BufferedReader(new FileReader(responseFile));
			}
			else{ // altrimenti la leggo normalmente
				read = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			}

			// Lines are rejoined with "\n", so the original line endings are replaced and the
			// result always ends with a newline.
			String line = read.readLine();
			while (line != null) {
				response=response+line+"\n";
				line = read.readLine(); 
			}
			read.close();
			System.out.println("(2.3) Response received"+"\n");

			// chiusura connessione
			connection.disconnect();

		} catch (MalformedURLException e) {
			System.err.println("URL string specifies an unknown protocol");
			e.printStackTrace();
			throw e;
		} catch (ProtocolException e) {
			System.err.println("The HTTP method POST isn't supported");
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

		return response;
	}

	/**Converte l'attributo nel formato XACML.
	 * Viene applicato il foglio xsl contenuto in stringXsl
	 * alla risposta dell'AA (formato SAML).
	 * @param fileXsl : non utilizzato, la trasformazione usa stringXsl
	 * @param source : risposta ottenuta dall'AA	
	 * @param context : riga xml che fa da contenitore all'attributo
	 * @return attributo/i in formato XACML
	 * @throws Exception 
	 */
	private String convertToXACML(String fileXsl, String source, String context) throws Exception
	{
		TransformerFactory transFact = TransformerFactory.newInstance();
		// la risposta arriva dalla rete: niente DTD esterne
		try {
			// This setting is best effort. A factory that does not know the attribute throws
			// IllegalArgumentException, and the transform then runs with its defaults.
			transFact.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		} catch (IllegalArgumentException e) {
			// attributo non supportato dall'implementazione
		}
		// The stylesheet always comes from stringXsl, never from fileXsl. Its "context" parameter
		// picks the wrapper: only "Subject" or "Resource" produce an element holding one XACML
		// Attribute per saml2:Attribute. An empty AttributeFormat falls back to the XMLSchema
		// string type.
		Transformer transf = transFact.newTransformer(new StreamSource(new StringReader(stringXsl)));

		StreamSource in = new StreamSource(new StringReader(source));
		StreamResult out = new StreamResult(new StringWriter());

		transf.setParameter("context", context);
		transf.transform(in,out);

		// The StringWriter holds the complete transform output once transform returns.
		return out.getWriter().toString();

	}

}
