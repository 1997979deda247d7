package ru.galtatra.etp.hsmgui.impl.service.core.config;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Настройка HSM: провайдер JCA из hsm.provider
 */
@Configuration
public class HSMConfiguration {

	@Bean
	public Provider hsmProvider(@Value("${hsm.provider}") String name) {
		Security.addProvider(new BouncyCastleProvider());
		return Security.getProvider(name);
	}
}
