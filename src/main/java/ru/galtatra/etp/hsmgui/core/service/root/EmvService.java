/*
 * Issues and exports EMV issuer public-key certificates. For a root, a fresh RSA pair is generated
 * through the configured provider, the private key is wrapped with the HSM key for storage, and
 * the root signs its own public key. A sub certificate takes its public key and issuer ID from a
 * signed PKCS#10 request and is signed with the parent's unwrapped private key. Both paths end in
 * save, which builds the record, signs it with raw RSA and persists the signature, modulus
 * remainder and exponent.
 */
package ru.galtatra.etp.hsmgui.core.service.root;

import java.io.OutputStream;
import java.io.StringReader;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.time.LocalDate;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.util.io.pem.PemReader;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import ru.galtatra.etp.hsmgui.core.EmvCertParams;
import ru.galtatra.etp.hsmgui.core.entities.root.EmvCertificateEntity;
import ru.galtatra.etp.hsmgui.core.entities.root.EmvCertificateEntity.CertificateType;
import ru.galtatra.etp.hsmgui.core.repository.root.EmvCertificateRepository;

/**
 * Сервис сертификатов ЕМВ
 */
@Service
public class EmvService {

	@Autowired
	private EmvCertificateRepository repository;
	@Autowired
	private Provider provider;
	@Autowired
	private Key hsmKey;
	@Value("${emv.root.keyLength}")
	private int rootKeyLength;
	@Value("${emv.root.id}")
	private String rootId;

	public List<EmvCertificateEntity> getCertificateList(Integer certType) {
		// certType is a position: 0 gives ROOT and 1 gives SUB. Any other value throws
		// ArrayIndexOutOfBoundsException, and null fails on unboxing.
		return repository.findByCertType(CertificateType.values()[certType]);
	}

	public EmvCertificateEntity getCertificate(Long certId) {
		// An unknown ID throws NoSuchElementException.
		return repository.findById(certId).orElseThrow();
	}

	public byte[] getCertificateEncoded(Long certId, Boolean base64, String user) {
		byte[] data = getCertificate(certId).getCertData();
		// The Base64 form is returned as ASCII bytes, not as a String.
		return base64 ? Base64.encode(data) : data;
	}

	public void writeCertificateChain(OutputStream out, Long certId, Boolean base64, String user) throws Exception {
		ZipOutputStream zip = new ZipOutputStream(out);
		// Walks from the requested certificate up through parentId until a root with a null
		// parent, one entry per certificate, leaf first. For example, certificate 2 with parent 1
		// gives 2-dep.emv, then 1-root.emv.
		for (Long id = certId; id != null;) {
			EmvCertificateEntity cert = getCertificate(id);
			zip.putNextEntry(new ZipEntry(id + "-" + cert.getName() + ".emv"));
			zip.write(getCertificateEncoded(id, base64, user));
			id = cert.getParentId();
		}
		// finish ends the archive without closing out, so the caller keeps the stream.
		zip.finish();
	}

	public EmvCertParams validateRequest(byte[] data) throws Exception {
		JcaPKCS10CertificationRequest csr = readRequest(data);
		RSAPublicKey key = (RSAPublicKey) csr.getPublicKey();
		// The exponent is given as lowercase hex, e.g. 65537 gives 10001; the key length is the
		// modulus bit count. A non-RSA key fails the cast.
		return new EmvCertParams(issuerId(csr), key.getModulus().bitLength(), key.getPublicExponent().toString(16));
	}

	public EmvCertificateEntity generateRootCertificate(String name, String expirationDate) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", provider);
		// The key size comes from emv.root.keyLength, and F0 sets the public exponent to 3.
		generator.initialize(new RSAKeyGenParameterSpec(rootKeyLength, RSAKeyGenParameterSpec.F0));
		var pair = generator.generateKeyPair();
		Cipher cipher = Cipher.getInstance("AESWrapPad", provider);
		// Only the wrapped form is stored; the unwrapped key signs the root itself.
		cipher.init(Cipher.WRAP_MODE, hsmKey);
		return save(name, CertificateType.ROOT, expirationDate, rootId, (RSAPublicKey) pair.getPublic(),
				pair.getPrivate(), rootKeyLength, null, cipher.wrap(pair.getPrivate()));
	}

	public EmvCertificateEntity generateSubCertificate(String name, String expirationDate, Long parentCertId,
			byte[] data) throws Exception {
		JcaPKCS10CertificationRequest csr = readRequest(data);
		EmvCertificateEntity parent = getCertificate(parentCertId);
		Cipher cipher = Cipher.getInstance("AESWrapPad", provider);
		cipher.init(Cipher.UNWRAP_MODE, hsmKey);
		// Only root entries store a wrapped key, so the parent is expected to be a root.
		PrivateKey signKey = (PrivateKey) cipher.unwrap(parent.getPrivateKey(), "RSA", Cipher.PRIVATE_KEY);
		// The signature length follows the parent's key, and the new entry keeps no private key.
		return save(name, CertificateType.SUB, expirationDate, issuerId(csr), (RSAPublicKey) csr.getPublicKey(),
				signKey, parent.getKeyLength(), parentCertId, null);
	}

	private JcaPKCS10CertificationRequest readRequest(byte[] data) throws Exception {
		// Accepts PEM or raw DER. When the text holds no PEM block, readPemObject returns null and
		// the raw bytes are parsed as DER.
		var pem = new PemReader(new StringReader(new String(data))).readPemObject();
		var csr = new JcaPKCS10CertificationRequest(pem != null ? pem.getContent() : data);
		// The request must verify under its own public key; otherwise issuing stops with
		// IllegalArgumentException.
		if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(provider)
				.build(csr.getSubjectPublicKeyInfo()))) {
			throw new IllegalArgumentException("Неверная подпись запроса");
		}
		return csr;
	}

	private String issuerId(JcaPKCS10CertificationRequest csr) {
		// Takes the first CN of the subject; a subject without a CN throws
		// ArrayIndexOutOfBoundsException.
		return csr.getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue().toString();
	}

	/** Сертификат открытого ключа по EMV Book 2 */
	private EmvCertificateEntity save(String name, CertificateType type, String expirationDate, String id,
			RSAPublicKey key, PrivateKey signKey, int signKeyLength, Long parentId, byte[] privateKey)
			throws Exception {
		// Needs ISO yyyy-MM-dd and yields MMYY, e.g. 2030-12-31 gives 1230; other input throws
		// DateTimeParseException.
		String expiry = String.format("%tm%<ty", LocalDate.parse(expirationDate));
		// A random 24-bit serial written as six uppercase hex digits.
		String serial = String.format("%06X", new SecureRandom().nextInt(0x1000000));
		byte[] modulus = BigIntegers.asUnsignedByteArray(key.getModulus());
		byte[] exponent = BigIntegers.asUnsignedByteArray(key.getPublicExponent());
		// The signed block is signKeyLength/8 bytes, and 36 of them are fixed: 6A, 14 header
		// bytes, a 20-byte hash and BC. A 176-byte key therefore leaves 140 bytes for the modulus.
		byte[] part = Arrays.copyOf(modulus, signKeyLength / 8 - 36);
		int fit = Math.min(modulus.length, part.length);
		// A shorter modulus is padded with 0xBB, e.g. 128 bytes leave 12 pad bytes and an empty
		// remainder. A longer one overflows into the remainder, which is stored unsigned after the
		// signature.
		Arrays.fill(part, fit, part.length, (byte) 0xBB);
		byte[] remainder = Arrays.copyOfRange(modulus, fit, modulus.length);
		// The issuer ID is padded with F to eight hex digits, e.g. 5678 gives 5678FFFF, and longer
		// IDs are cut. The last two bytes give the modulus and exponent lengths, e.g. 80 and 03.
		byte[] head = Arrays.concatenate(Hex.decode("02" + (id + "FFFFFFFF").substring(0, 8) + expiry + serial
				+ String.format("0101%02X%02X", modulus.length, exponent.length)), part);
		// The hash covers head, remainder and exponent, so a verifier recovers head from the
		// signature and appends the stored tail.
		byte[] hash = MessageDigest.getInstance("SHA-1").digest(Arrays.concatenate(head, remainder, exponent));
		Cipher cipher = Cipher.getInstance("RSA/NONE/NoPadding", provider);
		cipher.init(Cipher.ENCRYPT_MODE, signKey);
		// Raw RSA with no padding needs the block to match the key size exactly: 1 + 14 + 140 + 20
		// + 1 = 176.
		byte[] signature = cipher.doFinal(Arrays.concatenate(new byte[] { 0x6A }, head, hash, new byte[] { (byte) 0xBC }));
		// The stored data is signature, remainder, then exponent; keyLength records the certified
		// modulus, not the signer's.
		return repository.save(new EmvCertificateEntity(name, type, serial, expiry, modulus.length * 8, parentId,
				Arrays.concatenate(signature, remainder, exponent), privateKey));
	}
}
