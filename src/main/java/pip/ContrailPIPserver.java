package pip;

import javax.xml.ws.Endpoint;

/**
 * Avvia il web service del PIP (ContrailPIPsoap)
 */
public class ContrailPIPserver {

	/*
	 * Pubblica il web service all'indirizzo passato come primo argomento,
	 * di default http://localhost:8080/pip
	 */
	public static void main(String[] args){
		String address="http://localhost:8080/pip";
		if(args.length>0){
			address=args[0];
		}
		// publish returns at once, so main ends while the endpoint keeps serving.
		Endpoint.publish(address, new ContrailPIPsoap());
		System.out.println("PIP in ascolto su "+address+" (WSDL: "+address+"?wsdl)");
	}
}
