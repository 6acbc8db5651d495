/*
 * Makes one SOAP 1.1 call to Constant.URL, naming the operation by method in Constant.NAMESPACE
 * and sending jsonStr as the single property "jsonStr". It returns the first property of the
 * response body as a string, and turns any exception into the literal "error", which
 * dingadapter.bindlist checks for.
 */
package cn.pribetia.tcm.yaodian.webservice;

import cn.pribetia.tcm.yaodian.constants.Constant;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Webservice {
	/**
	 * 通过webservice 向服务端获取数据
	 * @param method 方法名
	 * @param jsonStr 请求参数
	 * @return 服务器返回的字符数据 error  ---获取失败
	 */
	public static String getRemoteInfo(String method,String jsonStr){
		// Both the success path and the catch assign this, so the empty string is never returned.
		String remoteInfo="";
		//1.创建SoapObject对象
		SoapObject rpc=new SoapObject(Constant.NAMESPACE, method);
		rpc.addProperty("jsonStr", jsonStr);
		//2.创建SoapSerializationEnvelope对象，并设置一些基本信息
		SoapSerializationEnvelope envelope=new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.bodyOut=rpc;
		envelope.dotNet=true;
		envelope.setOutputSoapObject(rpc);
		//3.创建一个HttpTransportSE对象，传递WebService的服务地址
		HttpTransportSE se=new HttpTransportSE(Constant.URL);
		
		try {
			//4.调用WebService
			se.call(null,envelope);
			//5.解析服务器产生的响应数据
			SoapObject soapObject = (SoapObject)envelope.bodyIn;  
			// A body with no properties throws here, which also yields "error".
			remoteInfo=soapObject.getProperty(0).toString();
			

		} catch (Exception e) {
			e.printStackTrace();
			remoteInfo="error";
		}
		return remoteInfo;
		
	}
}
