/*
 * Calls a SOAP operation through Apache Axis, with the endpoint URL and namespace fixed at
 * construction; invokeCall builds a fresh Service and Call for every request.
 */
package personal.wuyi.client.webservice.soap.axis;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;

public class AbstractAxisClient {
	private String endPoint;
	private String NamespaceUri;

	public AbstractAxisClient(String endPoint, String NamespaceUri) {
		this.endPoint = endPoint;
		this.NamespaceUri = NamespaceUri;
	}

	// 根据方法名和参数调用W/S接口
	public Object invokeCall(String operationName, Object[] parameters) throws MalformedURLException, ServiceException,
			RemoteException {
		Service service = new Service();
		Call call = (Call) service.createCall();

		// The endpoint string is parsed here, so a malformed one fails on each call instead of in
		// the constructor.
		call.setTargetEndpointAddress(new URL(endPoint));

		call.setOperationName(new QName(NamespaceUri, operationName));

		return call.invoke(parameters);
	}
}
