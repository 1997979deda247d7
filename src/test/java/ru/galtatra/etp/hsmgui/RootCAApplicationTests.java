/*
 * Runs the whole certificate flow through MockMvc against in-memory H2 with Basic credentials:
 * create a root, check a CSR, issue a sub certificate, verify both signatures with the root key,
 * and export. IDs 1 and 2 rely on a fresh database. The steps must run in this order, since later
 * ones read what earlier ones stored.
 */
package ru.galtatra.etp.hsmgui;

import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import ru.galtatra.etp.hsmgui.core.repository.root.EmvCertificateRepository;

@SpringBootTest(properties = "spring.datasource.url=jdbc:h2:mem:test")
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class RootCAApplicationTests {

	@Autowired
	private MockMvc mvc;

	@Autowired
	private EmvCertificateRepository repository;

	@Autowired
	private Key hsmKey;

	@Test
	void generatesAndExportsCertificates(CapturedOutput output) throws Exception {
		// Without credentials the request gets 401 before any handler runs.
		mvc.perform(get("/emv-cert/getOwnCerts")).andExpect(status().isUnauthorized());
		call("/generate-emv-cert/generateRoot?name=root&officers=a&expiration_date=2030-12-31");
		var generator = KeyPairGenerator.getInstance("RSA");
		// The 1024-bit key, with default exponent 65537, becomes the sub certificate's key under
		// CN 5678.
		generator.initialize(1024);
		var pair = generator.generateKeyPair();
		byte[] csr = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=5678"), pair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())).getEncoded();
		// PEM with a CSR label still parses. The JSON shows the CN as the issuer ID, the modulus
		// bits and the hex exponent.
		upload("validateRequest", ("-----BEGIN CSR-----\n" + Base64.toBase64String(csr) + "\n-----END CSR-----").getBytes())
				.andExpect(content().string(startsWith("{\"issuerId\":\"5678\",\"keyLength\":1024,\"exponent\":\"10001\"}")));
		// Input that is neither PEM nor DER yields the JSON null.
		upload("validateRequest", "no request".getBytes()).andExpect(content().string("null"));
		String dep = "generateDep?name=dep&officers=a&parentCertId=1&expiration_date=";
		// 31.06 is not an ISO date, so issuing fails, yet the audit line below still records the
		// parse message.
		assertThrows(Exception.class, () -> upload(dep + "31.06.2029", csr));
		upload(dep + "2029-06-30", csr);
		assertTrue(output.getOut().contains("EMV_DEP_CERTIFICATE_CREATE admin: Text '31.06.2029'"));

		var certs = repository.findAll();
		Cipher cipher = Cipher.getInstance("AESWrapPad");
		cipher.init(Cipher.UNWRAP_MODE, hsmKey);
		// The root is the first entry saved, so its unwrapped key holds the public parts that
		// check both certificates.
		var key = (RSAPrivateCrtKey) cipher.unwrap(certs.get(0).getPrivateKey(), "RSA", Cipher.PRIVATE_KEY);
		for (var cert : certs) {
			byte[] data = cert.getCertData();
			// Raising the first 176 bytes to the public exponent recovers the signed block, which
			// assumes a 176-byte root modulus. The leading 6A keeps toByteArray from adding a sign
			// byte.
			byte[] recovered = new BigInteger(1, Arrays.copyOf(data, 176)).modPow(key.getPublicExponent(), key.getModulus())
					.toByteArray();
			assertTrue(recovered[0] == 0x6A && recovered[175] == (byte) 0xBC);
			// Bytes 155 to 174 hold SHA-1 over bytes 1 to 154 plus the stored remainder and
			// exponent.
			assertArrayEquals(Arrays.copyOfRange(recovered, 155, 175), MessageDigest.getInstance("SHA-1")
					.digest(Arrays.concatenate(Arrays.copyOfRange(recovered, 1, 155), Arrays.copyOfRange(data, 176, data.length))));
		}

		byte[] sub = certs.get(1).getCertData();
		// The root list starts with ID 1, and the children of 1 start with ID 2.
		call("/emv-cert/getOwnCerts").andExpect(content().string(startsWith("[{\"id\":1,")));
		call("/emv-cert/getEmvCerts/1").andExpect(content().string(startsWith("[{\"id\":2,")));
		call("/emv-cert/viewCert/false/2").andExpect(content().bytes(sub));
		call("/emv-cert/viewCert/true/2").andExpect(content().bytes(Base64.encode(sub)));
		// The file name is the entity name plus .emv.
		call("/emv-cert/exportCert/false/2").andExpect(header().string("Content-Disposition", "attachment; filename = dep.emv"));
		var zip = new ZipInputStream(new ByteArrayInputStream(
				call("/emv-cert/exportCertChain/false/2").andReturn().getResponse().getContentAsByteArray()));
		// Chain export writes the leaf first, then its root.
		assertEquals("2-dep.emv", zip.getNextEntry().getName());
		assertArrayEquals(sub, zip.readAllBytes());
		assertEquals("1-root.emv", zip.getNextEntry().getName());
	}

	private ResultActions upload(String url, byte[] file) throws Exception {
		// Sends the same Basic header as call, with the file in part f; the server reads whichever
		// file comes first.
		return mvc.perform(multipart("/generate-emv-cert/" + url).file(new MockMultipartFile("f", file))
				.header("Authorization", "Basic YWRtaW46YWRtaW4="));
	}

	private ResultActions call(String url) throws Exception {
		return mvc.perform(get(url).header("Authorization", "Basic YWRtaW46YWRtaW4="));
	}
}
