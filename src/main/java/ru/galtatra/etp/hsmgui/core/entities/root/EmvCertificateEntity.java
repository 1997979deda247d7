/*
 * JPA entity for one stored EMV certificate: the binary certificate data, its metadata, a parentId
 * link to the issuing certificate and optionally a wrapped private key. As the service builds
 * them, root entries keep a wrapped key and no parent, and sub entries keep a parent ID and no
 * key.
 */
package ru.galtatra.etp.hsmgui.core.entities.root;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;

/**
 * Сертификат ЕМВ
 */
@Entity
public class EmvCertificateEntity {

	public enum CertificateType { ROOT, SUB }

	@Id
	@GeneratedValue
	private Long id;
	private String name;
	private CertificateType certType;
	private String serialNumber;
	/**
	 * Holds MMYY text as the service formats it, e.g. 1230.
	 */
	private String expirationDate;
	private int keyLength;
	/**
	 * Null on roots, which is where the chain export stops.
	 */
	private Long parentId;
	@Lob
	private byte[] certData;
	@Lob
	@JsonIgnore
	private byte[] privateKey;

	protected EmvCertificateEntity() {
	}

	public EmvCertificateEntity(String name, CertificateType certType, String serialNumber, String expirationDate,
			int keyLength, Long parentId, byte[] certData, byte[] privateKey) {
		this.name = name;
		this.certType = certType;
		this.serialNumber = serialNumber;
		this.expirationDate = expirationDate;
		this.keyLength = keyLength;
		this.parentId = parentId;
		this.certData = certData;
		this.privateKey = privateKey;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public int getKeyLength() {
		return keyLength;
	}

	public Long getParentId() {
		return parentId;
	}

	public byte[] getCertData() {
		return certData;
	}

	public byte[] getPrivateKey() {
		return privateKey;
	}

	/**
	 * Before save the id is null, and %d then prints "null".
	 */
	public String getAuditMessage() {
		return String.format("Сертификат '%s' (ID=%d, S/N=%s)", name, id, serialNumber);
	}
}
