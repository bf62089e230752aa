/*
 * Adapts a J2EEServer that the factory has already started to Spring Boot's WebServer lifecycle.
 * The factory leaves the network Muxer stopped after setup. start sets the connect-anytime system
 * property, reloads the VM options and starts the Muxer found in Config. stop shuts down the whole
 * server, and getPort reads the port from the same Muxer service.
 */
package com.fensalor.springframework.boot.context.embedded;

import com.fensalor.net.Muxer;
import com.fensalor.net.MuxerMBean;
import com.fensalor.server.Config;
import com.fensalor.server.J2EEServer;
import com.fensalor.server.VMOptions;

import org.springframework.boot.web.server.WebServer;
import org.springframework.boot.web.server.WebServerException;

public class FensalorEmbeddedServletContainer implements WebServer {

	private J2EEServer fensalorEmbedServer;
	private static String connectAnyTimeProperty = "fensalor.connect.anytime";	
	
	public FensalorEmbeddedServletContainer(J2EEServer server){		
		 fensalorEmbedServer = server;
	}
		
	@Override
	public void start() throws WebServerException {
		System.setProperty(connectAnyTimeProperty, "true");
		VMOptions.reload();
		MuxerMBean muxerMBean = (MuxerMBean) Config.getService(Muxer.OBJECT_NAME);
		// When no Muxer service is registered, start does nothing more and raises no error; only
		// an exception from the Muxer's own start is wrapped in WebServerException.
		if (muxerMBean != null) {
			try {
				muxerMBean.start();
			} catch (Exception e) {
				throw new WebServerException("Unable to start embedded Fensalor server", e);
			}
		}
	}

	@Override
	public void stop() throws WebServerException {
		fensalorEmbedServer.stop();
	}

	@Override
	public int getPort() {
		MuxerMBean muxerMBean = (MuxerMBean)Config.getService(Muxer.OBJECT_NAME);
		if (muxerMBean != null) {
			return muxerMBean.getPort();
		}
		// -1 is returned when no Muxer service exists, so no port can be reported.
		return -1;		
	}
	
}
