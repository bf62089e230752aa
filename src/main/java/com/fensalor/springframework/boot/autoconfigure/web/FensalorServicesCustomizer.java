package com.fensalor.springframework.boot.autoconfigure.web;

import com.fensalor.service.ServiceManager;

/**
 * Callback interface for customizing the Fensalor servlet container.  This allows to get the
 * ServiceManager and modify the custom property that spring configration property not
 * supported.
 *
 */
public interface FensalorServicesCustomizer {

	/**
	 * Customize the ServiceManager.
	 * @param serviceManager the Fensalor {@link ServiceManager}
	 */
	void customize(ServiceManager serviceManager);

}
