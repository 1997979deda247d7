/*
 * Supplies the JCA provider and the AES key that wraps stored private keys. Bouncy Castle is
 * registered first, so hsm.provider may name it or any provider already installed.
 */
package ru.galtatra.etp.hsmgui.impl.service.core.config;

import java.io.File;
import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Настройка HSM: провайдер JCA и ключ хранения ключей
 */
@Configuration
public class HSMConfiguration {

	@Bean
	public Provider hsmProvider(@Value("${hsm.provider}") String name) {
		Security.addProvider(new BouncyCastleProvider());
		// For an unknown name getProvider returns null.
		return Security.getProvider(name);
	}

	@Bean
	public Key hsmKey(@Value("${hsm.keyFile}") File file) throws Exception {
		// On first start a 32-byte random key is written to hsm.keyFile and read back on later
		// starts. Replacing the file makes existing wrapped keys unusable.
		if (!file.exists()) {
			FileUtils.writeByteArrayToFile(file, new SecureRandom().generateSeed(32));
		}
		return new SecretKeySpec(FileUtils.readFileToByteArray(file), "AES");
	}
}
